// Stands in for Cling's Seek callback: runs jUPnP's Seek and hands a failure on.
package org.fourthline.cling.support.avtransport.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.support.model.SeekMode;

/**
 * Unlike Cling's Seek, this class has no success method to override.
 */
public abstract class Seek extends ActionCallback {

	public Seek(Service service, SeekMode mode, String target) {
		delegate = new org.jupnp.support.avtransport.callback.Seek(service.unwrap(),
				org.jupnp.support.model.SeekMode.valueOf(mode.name()), target) {
			@Override
			public void failure(org.jupnp.model.action.ActionInvocation invocation,
					org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
				failed(operation, defaultMsg);
			}
		};
	}
}
