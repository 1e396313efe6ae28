// Stands in for Cling's ControlPoint: searches and runs actions through jUPnP's control point.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;

public class ControlPoint {
	private final org.jupnp.controlpoint.ControlPoint controlPoint;

	public ControlPoint(org.jupnp.controlpoint.ControlPoint controlPoint) {
		this.controlPoint = controlPoint;
	}

	/** Sends an M-SEARCH for this device type. */
	public void search(UDADeviceTypeHeader header) {
		controlPoint.search(header);
	}

	/** Runs the action on jUPnP's executor. */
	public void execute(ActionCallback callback) {
		// This returns nothing, while Cling's execute returns a Future.
		controlPoint.execute(callback.delegate);
	}
}
