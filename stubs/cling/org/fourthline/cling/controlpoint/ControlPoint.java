// Stands in for Cling's ControlPoint: searches and runs actions through jUPnP's control point.
package org.fourthline.cling.controlpoint;

import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ControlPoint {
	private static final Logger logger = LoggerFactory.getLogger(ControlPoint.class);
	private final org.jupnp.controlpoint.ControlPoint controlPoint;

	public ControlPoint(org.jupnp.controlpoint.ControlPoint controlPoint) {
		this.controlPoint = controlPoint;
	}

	/** Sends an M-SEARCH for this device type. */
	public void search(UDADeviceTypeHeader header) {
		controlPoint.search(header);
	}

	/**
	 * Runs the action on jUPnP's executor, as jUPnP's own execute() does; an exception thrown by the callback's
	 * success/received/failure code is logged and dropped.
	 */
	public void execute(ActionCallback callback) {
		final org.jupnp.controlpoint.ActionCallback action = callback.delegate;
		action.setControlPoint(controlPoint);
		controlPoint.getConfiguration().getSyncProtocolExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				try {
					action.run();
				} catch (RuntimeException e) {
					logger.warn("Action callback threw: {}", action, e);
				}
			}
		});
	}
}
