// Stands in for Cling's DefaultRegistryListener: override the events you want; Registry.addListener hands jUPnP's on.
package org.fourthline.cling.registry;

import org.fourthline.cling.model.meta.RemoteDevice;

/**
 * Only these two events exist here, while Cling's listener also has others, such as
 * remoteDeviceUpdated and the local-device events.
 */
public class DefaultRegistryListener {

	public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
	}

	public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
	}
}
