/*
 * Stand-in for the UPnP library's remote service (the library is served by no registry here):
 * a service type and the control URL its actions are posted to.
 */
package org.fourthline.cling.model.meta;

import java.net.URL;

import org.fourthline.cling.model.types.UDAServiceType;

public class RemoteService {

    private final UDAServiceType serviceType;
    private final URL controlURL;

    public RemoteService(UDAServiceType serviceType, URL controlURL) {
        this.serviceType = serviceType;
        this.controlURL = controlURL;
    }

    public UDAServiceType getServiceType() {
        return serviceType;
    }

    public URL getControlURL() {
        return controlURL;
    }
}
