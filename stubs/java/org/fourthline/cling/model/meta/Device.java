/*
 * Stand-in for Cling's Device (Cling is not served here): a UPnP device found on the network,
 * identified by its UDN, with its type, details and services. Two devices are equal when their
 * UDNs are.
 */
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;

import java.util.Arrays;
import java.util.List;

public class Device {
    private final String udn;
    private final DeviceType type;
    private final DeviceDetails details;
    private final List<Service> services;

    public Device(String udn, DeviceType type, DeviceDetails details, Service... services) {
        this.udn = udn;
        this.type = type;
        this.details = details;
        this.services = Arrays.asList(services);
    }

    public String getUdn() {
        return udn;
    }

    public DeviceType getType() {
        return type;
    }

    public DeviceDetails getDetails() {
        return details;
    }

    /**
     * The first service whose type name (e.g. "AVTransport") matches, or null.
     */
    public Service findService(String serviceTypeName) {
        for (Service service : services) {
            if (service.isType(serviceTypeName)) {
                return service;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Device && udn.equals(((Device) o).udn);
    }

    @Override
    public int hashCode() {
        return udn.hashCode();
    }

    @Override
    public String toString() {
        return "(" + getClass().getSimpleName() + ") " + udn + " " + type;
    }
}
