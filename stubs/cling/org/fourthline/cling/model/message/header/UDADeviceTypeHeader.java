// Stands in for Cling's UDADeviceTypeHeader: the search target "urn:schemas-upnp-org:device:TYPE:VERSION", as jUPnP's header.
package org.fourthline.cling.model.message.header;

import org.fourthline.cling.model.types.UDADeviceType;

public class UDADeviceTypeHeader extends org.jupnp.model.message.header.UDADeviceTypeHeader {

	public UDADeviceTypeHeader(UDADeviceType type) {
		super(type);
	}
}
