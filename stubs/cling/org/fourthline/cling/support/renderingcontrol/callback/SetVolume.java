// Stands in for Cling's SetVolume callback: runs jUPnP's SetVolume (Master channel) and hands a failure on.
package org.fourthline.cling.support.renderingcontrol.callback;

import org.fourthline.cling.controlpoint.ActionCallback;
import org.fourthline.cling.model.meta.Service;

/**
 * Unlike Cling's SetVolume, this class has no success method to override.
 */
public abstract class SetVolume extends ActionCallback {

	public SetVolume(Service service, long newVolume) {
		delegate = new org.jupnp.support.renderingcontrol.callback.SetVolume(service.unwrap(), newVolume) {
			@Override
			public void failure(org.jupnp.model.action.ActionInvocation invocation,
					org.jupnp.model.message.UpnpResponse operation, String defaultMsg) {
				failed(operation, defaultMsg);
			}
		};
	}
}
