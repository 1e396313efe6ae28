// Stands in for Cling's ImageItem: jUPnP's ImageItem (a DIDL-Lite item with its class) under the old name.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.Res;

public class ImageItem extends org.jupnp.support.model.item.ImageItem {

	public ImageItem(String id, String parentID, String title, String creator, Res... resources) {
		super(id, parentID, title, creator, resources);
	}
}
