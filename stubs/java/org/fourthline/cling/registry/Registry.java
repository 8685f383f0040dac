/*
 * Stand-in for Cling's Registry (Cling is not served here): holds the devices the control
 * point has found and tells the listeners of each one added or removed. This stand-in hosts no
 * local devices of its own, so every device in it is a remote one.
 */
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.Device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Registry {
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<RegistryListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(RegistryListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RegistryListener listener) {
        listeners.remove(listener);
    }

    public synchronized Collection<Device> getDevices() {
        return new ArrayList<>(devices.values());
    }

    /**
     * A device already held under the same UDN is kept and nobody is told again.
     */
    public void addDevice(Device device) {
        synchronized (this) {
            if (devices.containsKey(device.getUdn())) {
                return;
            }
            devices.put(device.getUdn(), device);
        }
        for (RegistryListener listener : listeners) {
            listener.deviceAdded(this, device);
        }
    }

    public void removeDevice(Device device) {
        synchronized (this) {
            if (devices.remove(device.getUdn()) == null) {
                return;
            }
        }
        for (RegistryListener listener : listeners) {
            listener.deviceRemoved(this, device);
        }
    }

    public void removeAllLocalDevices() {
        // no local devices are ever hosted here
    }

    public void removeAllRemoteDevices() {
        for (Device device : getDevices()) {
            removeDevice(device);
        }
    }

    /**
     * Drops every device, telling the listeners, and then the listeners themselves.
     */
    public void shutdown() {
        removeAllRemoteDevices();
        listeners.clear();
    }
}
