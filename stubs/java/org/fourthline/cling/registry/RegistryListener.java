/*
 * Stand-in for Cling's RegistryListener (Cling is not served here): told when a device enters
 * or leaves the registry.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;

public interface RegistryListener {

    void deviceAdded(Registry registry, Device device);

    void deviceRemoved(Registry registry, Device device);
}
