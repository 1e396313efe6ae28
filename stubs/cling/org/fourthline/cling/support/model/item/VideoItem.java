// Stands in for Cling's VideoItem: jUPnP's VideoItem (a DIDL-Lite item with its class) under the old name.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.Res;

public class VideoItem extends org.jupnp.support.model.item.VideoItem {

	public VideoItem(String id, String parentID, String title, String creator, Res... resources) {
		super(id, parentID, title, creator, resources);
	}
}
