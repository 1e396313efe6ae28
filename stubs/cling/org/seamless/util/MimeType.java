// Stands in for seamless-util's MimeType (used by the Cling UPnP library): jUPnP's MimeType under the old name.
package org.seamless.util;

public class MimeType extends org.jupnp.util.MimeType {

	public MimeType(String type, String subtype) {
		super(type, subtype);
	}
}
