/*
 * Stand-in for the UPnP library's standard service type (the library is served by no registry
 * here): urn:schemas-upnp-org:service:TYPE:VERSION.
 */
package org.fourthline.cling.model.types;

public class UDAServiceType {

    public static final String PREFIX = "urn:schemas-upnp-org:service:";

    private final String type;
    private final int version;

    public UDAServiceType(String type) {
        this(type, 1);
    }

    public UDAServiceType(String type, int version) {
        this.type = type;
        this.version = version;
    }

    /**
     * Reads a service type URN as a device description gives it, e.g.
     * urn:schemas-upnp-org:service:AVTransport:1; null for one of another form.
     */
    public static UDAServiceType valueOf(String urn) {
        String[] parts = urn.trim().split(":");
        if (parts.length != 5 || !urn.trim().startsWith(PREFIX)) {
            return null;
        }
        try {
            return new UDAServiceType(parts[3], Integer.parseInt(parts[4]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return PREFIX + type + ":" + version;
    }
}
