// Stands in for Cling's GetPositionInfo callback: runs jUPnP's GetPositionInfo and hands received/failure on.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.action.ActionInvocation;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.PositionInfo;

public abstract class GetPositionInfo extends ActionCallback {

	public GetPositionInfo(Service service) {
		delegate = new org.jupnp.support.avtransport.callback.GetPositionInfo(service.unwrap()) {
			@Override
			public void received(org.jupnp.model.action.ActionInvocation<?> invocation,
					org.jupnp.support.model.PositionInfo positionInfo) {
				// received always gets a new, empty ActionInvocation, while Cling passes the
				// invocation that ran.
				GetPositionInfo.this.received(new ActionInvocation(), new PositionInfo(positionInfo));
			}

			@Override
			public void failure(org.jupnp.model.action.ActionInvocation invocation,
					org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
				failed(operation, defaultMsg);
			}
		};
	}

	public abstract void received(ActionInvocation invocation, PositionInfo positionInfo);
}
