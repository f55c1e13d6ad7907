/*
 * Stand-in for the UPnP library's remote device (the library is served by no registry here):
 * what a device description tells of a device found on the network.
 */
package org.fourthline.cling.model.meta;

public class RemoteDevice {

    private final RemoteDeviceIdentity identity;
    private final DeviceDetails details;
    private final RemoteService[] services;

    public RemoteDevice(RemoteDeviceIdentity identity, DeviceDetails details, RemoteService[] services) {
        this.identity = identity;
        this.details = details;
        this.services = services;
    }

    public RemoteDeviceIdentity getIdentity() {
        return identity;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    public RemoteService[] getServices() {
        return services;
    }

    /**
     * Manufacturer and model name, or the UDN where the description gives neither.
     */
    public String getDisplayString() {
        String s = (details.getManufacturer() + " " + details.getModelName()).trim();
        return s.length() > 0 ? s : identity.getUdn();
    }
}
