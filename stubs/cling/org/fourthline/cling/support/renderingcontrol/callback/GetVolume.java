// Stands in for Cling's GetVolume callback: runs jUPnP's GetVolume (Master channel) and hands received/failure on.
package org.fourthline.cling.support.renderingcontrol.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class GetVolume extends ActionCallback {

	public GetVolume(Service service) {
		delegate = new org.jupnp.support.renderingcontrol.callback.GetVolume(service.unwrap()) {
			@Override
			public void received(org.jupnp.model.action.ActionInvocation<?> invocation, int currentVolume) {
				// received always gets a new, empty ActionInvocation, while Cling passes the
				// invocation that ran.
				GetVolume.this.received(new ActionInvocation(), currentVolume);
			}

			@Override
			public void failure(org.jupnp.model.action.ActionInvocation invocation,
					org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
				failed(operation, defaultMsg);
			}
		};
	}

	public abstract void received(ActionInvocation invocation, int currentVolume);
}
