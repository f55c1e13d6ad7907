/*
 * Stand-in for the UPnP library's registry (the library is served by no registry here): the remote
 * devices known by UDN, and the listeners told of each one that comes, changes or goes.
 */
package org.fourthline.cling.registry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.model.meta.RemoteDevice;

public class Registry {

    private final CopyOnWriteArrayList<RegistryListener> listeners = new CopyOnWriteArrayList<RegistryListener>();
    private final Map<String, RemoteDevice> devices = new ConcurrentHashMap<String, RemoteDevice>();

    public void addListener(RegistryListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    /**
     * Adds the device, or replaces the one with its UDN; listeners hear remoteDeviceAdded or
     * remoteDeviceUpdated.
     */
    public void addDevice(RemoteDevice device) {
        boolean known = devices.put(device.getIdentity().getUdn(), device) != null;
        for (RegistryListener l : listeners) {
            if (known) {
                l.remoteDeviceUpdated(this, device);
            } else {
                l.remoteDeviceAdded(this, device);
            }
        }
    }

    public void removeDevice(String udn) {
        RemoteDevice device = devices.remove(udn);
        if (device != null) {
            for (RegistryListener l : listeners) {
                l.remoteDeviceRemoved(this, device);
            }
        }
    }
}
