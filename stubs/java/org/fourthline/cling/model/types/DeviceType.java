/*
 * Stand-in for Cling's DeviceType (Cling is not served here): a UPnP device type URN such as
 * urn:schemas-upnp-org:device:MediaRenderer:1, split into namespace, type and version.
 */
package org.fourthline.cling.model.types;

public class DeviceType {
    private final String namespace;
    private final String type;
    private final int version;

    public DeviceType(String namespace, String type, int version) {
        this.namespace = namespace;
        this.type = type;
        this.version = version;
    }

    /**
     * Parses "urn:NAMESPACE:device:TYPE:VERSION"; anything else is kept whole as the type.
     */
    public static DeviceType valueOf(String urn) {
        String[] parts = urn.trim().split(":");
        if (parts.length == 5 && "urn".equals(parts[0]) && "device".equals(parts[2])) {
            try {
                return new DeviceType(parts[1], parts[3], Integer.parseInt(parts[4]));
            } catch (NumberFormatException ignored) {
                // falls through to the whole string
            }
        }
        return new DeviceType(null, urn.trim(), 1);
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return namespace == null ? type : "urn:" + namespace + ":device:" + type + ":" + version;
    }
}
