// Stands in for Cling's AVTransport Pause callback: runs jUPnP's Pause and hands success/failure on.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;

public abstract class Pause extends ActionCallback {

	public Pause(Service service) {
		delegate = new org.jupnp.support.avtransport.callback.Pause(service.unwrap()) {
			@Override
			public void success(org.jupnp.model.action.ActionInvocation invocation) {
				// success always gets a new, empty ActionInvocation, while Cling passes the
				// invocation that ran.
				Pause.this.success(new ActionInvocation());
			}

			@Override
			public void failure(org.jupnp.model.action.ActionInvocation invocation,
					org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
				failed(operation, defaultMsg);
			}
		};
	}

	/** Does nothing; overrides may call it. */
	public void success(ActionInvocation invocation) {
	}
}
