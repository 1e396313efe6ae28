// Stands in for Cling's Registry: wraps jUPnP's registry and bridges its remote-device events to Cling-style listeners.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.RemoteDevice;

public class Registry {
	private final org.jupnp.registry.Registry registry;

	public Registry(org.jupnp.registry.Registry registry) {
		this.registry = registry;
	}

	/** jUPnP calls the listener (on its own threads) once a remote device is fully described, and when it goes. */
	public void addListener(final DefaultRegistryListener listener) {
		// Each event wraps the device in a new RemoteDevice, and nothing here removes a listener;
		// both differ from Cling's Registry.
		registry.addListener(new org.jupnp.registry.DefaultRegistryListener() {
			@Override
			public void remoteDeviceAdded(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice device) {
				listener.remoteDeviceAdded(Registry.this, new RemoteDevice(device));
			}

			@Override
			public void remoteDeviceRemoved(org.jupnp.registry.Registry r, org.jupnp.model.meta.RemoteDevice device) {
				listener.remoteDeviceRemoved(Registry.this, new RemoteDevice(device));
			}
		});
	}
}
