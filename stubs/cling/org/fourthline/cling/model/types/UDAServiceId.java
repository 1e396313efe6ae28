// Stands in for Cling's UDAServiceId: jUPnP's UDAServiceId under the old name.
package org.fourthline.cling.model.types;

public class UDAServiceId extends org.jupnp.model.types.UDAServiceId {

	public UDAServiceId(String id) {
		super(id);
	}
}
