// Stands in for Cling's RemoteDevice: a device found on the network, as jUPnP reports it.
package org.fourthline.cling.model.meta;

public class RemoteDevice extends Device {

	public RemoteDevice(org.jupnp.model.meta.RemoteDevice device) {
		super(device);
	}
}
