// Stands in for Cling's ActionInvocation: wraps the jUPnP invocation handed to the callbacks.
package org.fourthline.cling.model.action;

public class ActionInvocation {
	private final org.jupnp.model.action.ActionInvocation<?> invocation;

	public ActionInvocation(org.jupnp.model.action.ActionInvocation<?> invocation) {
		this.invocation = invocation;
	}

	@Override
	public String toString() {
		return invocation.toString();
	}
}
