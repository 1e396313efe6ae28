// Stands in for Cling's DeviceType: jUPnP's DeviceType under the old name (getDisplayString() gives the bare type, e.g. "MediaRenderer").
package org.fourthline.cling.model.types;

public class DeviceType extends org.jupnp.model.types.DeviceType {

	public DeviceType(String namespace, String type, int version) {
		super(namespace, type, version);
	}
}
