/*
 * Stand-in for the UPnP library's device identity (the library is served by no registry here).
 */
package org.fourthline.cling.model.meta;

public class RemoteDeviceIdentity {

    private final String udn;

    public RemoteDeviceIdentity(String udn) {
        this.udn = udn;
    }

    /**
     * The unique device name, e.g. uuid:2fac1234-31f8-11b4-a222-08002b34c003.
     */
    public String getUdn() {
        return udn;
    }
}
