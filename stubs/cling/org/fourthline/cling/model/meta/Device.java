// Stands in for Cling's Device: wraps a jUPnP device.
package org.fourthline.cling.model.meta;

import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDAServiceId;

public class Device {
	protected final org.jupnp.model.meta.Device<?, ?, ?> device;

	protected Device(org.jupnp.model.meta.Device<?, ?, ?> device) {
		this.device = device;
	}

	/** The service with this id, or null. */
	public Service findService(UDAServiceId serviceId) {
		// Each call builds a new wrapper, while Cling returns the device's own Service object.
		org.jupnp.model.meta.Service<?, ?> service = device.findService(serviceId);
		return service == null ? null : new Service(service);
	}

	public String getDisplayString() {
		return device.getDisplayString();
	}

	public DeviceType getType() {
		org.jupnp.model.types.DeviceType type = device.getType();
		return new DeviceType(type.getNamespace(), type.getType(), type.getVersion());
	}
}
