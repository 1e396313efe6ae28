// Stands in for Cling's ActionCallback: each subclass builds the matching jUPnP callback (the delegate), which
// reports back to the app's overrides with wrapped arguments.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.message.UpnpResponse;

public abstract class ActionCallback {
	/** The jUPnP callback that ControlPoint.execute runs. */
	protected org.jupnp.controlpoint.ActionCallback delegate;

	public abstract void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg);

	/** Called by the delegate: hands a jUPnP failure on to failure() (operation is null when there was no response). */
	protected void failed(org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
		// failure always gets a new, empty ActionInvocation, while Cling passes the invocation
		// that ran.
		failure(new ActionInvocation(), operation == null ? null : new UpnpResponse(operation), defaultMsg);
	}
}
