// Stands in for Cling's PositionInfo: a copy of the jUPnP GetPositionInfo result (getRelTime, getTrackDuration, ...).
package org.fourthline.cling.support.model;

public class PositionInfo extends org.jupnp.support.model.PositionInfo {

	public PositionInfo(org.jupnp.support.model.PositionInfo info) {
		super(info, info.getRelTime(), info.getAbsTime());
	}
}
