/*
 * Declares the fields every media item exposes, so adapters and stores can handle image, file and
 * video items through one type; toString is abstract, so each subclass must choose its own text.
 */
package com.selrinor.tcl.tv1link;

public abstract class MediaItem {
	public abstract void setItemId(String itemId);

	public abstract void setTitle(String title);

	public abstract void setArtist(String artist);

	public abstract void setPath(String path);

	public abstract void setUri(String uri);

	public abstract void setMimeType(String mimeType);

	public abstract void setSize(long size);

	public abstract String getItemId();

	public abstract String getTitle();

	public abstract String getArtist();

	public abstract String getPath();

	public abstract String getUri();

	public abstract String getMimeType();

	public abstract long getSize();

	@Override
	public abstract String toString();

}
