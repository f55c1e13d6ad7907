/*
 * Stand-in for the UPnP library's device details (the library is served by no registry here).
 */
package org.fourthline.cling.model.meta;

public class DeviceDetails {

    private final String friendlyName;
    private final String manufacturer;
    private final String modelName;

    public DeviceDetails(String friendlyName, String manufacturer, String modelName) {
        this.friendlyName = friendlyName;
        this.manufacturer = manufacturer;
        this.modelName = modelName;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getModelName() {
        return modelName;
    }
}
