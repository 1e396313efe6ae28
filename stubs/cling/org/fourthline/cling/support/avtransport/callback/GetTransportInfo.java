// Stands in for Cling's GetTransportInfo callback: runs jUPnP's GetTransportInfo and hands received/failure on.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.TransportInfo;

public abstract class GetTransportInfo extends ActionCallback {

	public GetTransportInfo(Service service) {
		delegate = new org.jupnp.support.avtransport.callback.GetTransportInfo(service.unwrap()) {
			@Override
			public void received(org.jupnp.model.action.ActionInvocation<?> invocation,
					org.jupnp.support.model.TransportInfo transportInfo) {
				// received always gets a new, empty ActionInvocation, while Cling passes the
				// invocation that ran.
				GetTransportInfo.this.received(new ActionInvocation(), new TransportInfo(transportInfo));
			}

			@Override
			public void failure(org.jupnp.model.action.ActionInvocation invocation,
					org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
				failed(operation, defaultMsg);
			}
		};
	}

	public abstract void received(ActionInvocation invocation, TransportInfo transportInfo);
}
