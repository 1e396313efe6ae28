// Stands in for Cling's TransportInfo: a copy of the jUPnP GetTransportInfo result; its state and status print as
// their names ("PLAYING", "STOPPED", "PAUSED_PLAYBACK", "OK").
package org.fourthline.cling.support.model;

public class TransportInfo extends org.jupnp.support.model.TransportInfo {

	public TransportInfo(org.jupnp.support.model.TransportInfo info) {
		super(info.getCurrentTransportState(), info.getCurrentTransportStatus(), info.getCurrentSpeed());
	}
}
