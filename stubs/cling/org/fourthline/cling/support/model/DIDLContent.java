// Stands in for Cling's DIDLContent: jUPnP's DIDLContent, with addItem returning this type.
package org.fourthline.cling.support.model;

import org.jupnp.support.model.item.Item;

public class DIDLContent extends org.jupnp.support.model.DIDLContent {

	@Override
	public DIDLContent addItem(Item item) {
		super.addItem(item);
		return this;
	}
}
