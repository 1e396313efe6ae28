// Stands in for Cling's AudioItem: jUPnP's AudioItem (a DIDL-Lite item with its class) under the old name.
package org.fourthline.cling.support.model.item;

import org.fourthline.cling.support.model.Res;

public class AudioItem extends org.jupnp.support.model.item.AudioItem {

	public AudioItem(String id, String parentID, String title, String creator, Res... resources) {
		super(id, parentID, title, creator, resources);
	}
}
