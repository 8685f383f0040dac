/*
 * Stand-in for Cling's Service (Cling is not served here): one service of a device, with the
 * full service type URN (e.g. urn:schemas-upnp-org:service:AVTransport:1) and the absolute URL
 * its SOAP actions are posted to.
 */
package org.fourthline.cling.model.meta;

import java.net.URL;

public class Service {
    private final String serviceType;
    private final URL controlURL;

    public Service(String serviceType, URL controlURL) {
        this.serviceType = serviceType;
        this.controlURL = controlURL;
    }

    public String getServiceType() {
        return serviceType;
    }

    public URL getControlURL() {
        return controlURL;
    }

    /**
     * True when the URN's type part is the given name, e.g. "AVTransport".
     */
    public boolean isType(String name) {
        String[] parts = serviceType.split(":");
        return parts.length >= 2 && name.equals(parts[parts.length - 2]);
    }
}
