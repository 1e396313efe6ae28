// Stands in for Cling's Res (a DIDL-Lite resource): jUPnP's Res, protocolInfo "http-get:*:MIME:*".
package org.fourthline.cling.support.model;

import org.seamless.util.MimeType;

public class Res extends org.jupnp.support.model.Res {

	public Res(MimeType mimeType, Long size, String uri) {
		super(mimeType, size, uri);
	}
}
