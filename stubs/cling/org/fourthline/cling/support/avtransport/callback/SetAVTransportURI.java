// Stands in for Cling's SetAVTransportURI callback: runs jUPnP's SetAVTransportURI and hands a failure on.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.meta.Service;

/**
 * Unlike Cling's SetAVTransportURI, this class has no success method to override.
 */
public abstract class SetAVTransportURI extends ActionCallback {

	public SetAVTransportURI(Service service, String uri, String metadata) {
		delegate = new org.jupnp.support.avtransport.callback.SetAVTransportURI(service.unwrap(), uri, metadata) {
			@Override
			public void failure(org.jupnp.model.action.ActionInvocation invocation,
					org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
				failed(operation, defaultMsg);
			}
		};
	}
}
