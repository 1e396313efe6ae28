// Stands in for Cling's Service: wraps a jUPnP service of a discovered device; the action callbacks unwrap it.
package org.fourthline.cling.model.meta;

public class Service {
	private final org.jupnp.model.meta.Service<?, ?> service;

	public Service(org.jupnp.model.meta.Service<?, ?> service) {
		this.service = service;
	}

	/**
	 * unwrap is not part of Cling's Service; the action callbacks use it to reach the jUPnP
	 * service.
	 */
	public org.jupnp.model.meta.Service<?, ?> unwrap() {
		return service;
	}
}
