/*
 * Holds one image's fields as plain values: the MediaItem getters and setters, plus a width and
 * height that MediaItem does not declare. Each getter returns what its matching setter stored, and
 * toString returns the title, which is what the fragment's click log prints.
 */
package com.selrinor.tcl.tv1link;

public class ImageItem2 extends MediaItem {

	private String itemId;
	private String title;
	private String artist;
	private String path;
	private String uri;
	private String mimeType;
	private long size;
	private long width;
	private long height;
	
	@Override
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	@Override
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void setArtist(String artist) {
		this.artist = artist;
	}

	@Override
	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	@Override
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * Width and height are reached only through ImageItem2, so code holding a MediaItem must cast
	 * before using them.
	 */
	public void setWidth(long width) {
		this.width = width;
	}
	
	public void setHeight(long height) {
		this.height = height;
	}
	
	@Override
	public String getItemId() {
		return itemId;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getArtist() {
		return artist;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public String getUri() {
		return uri;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	@Override
	public long getSize() {
		return size;
	}
	
	public long getWidth() {
		return width;
	}
	

	public long getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return getTitle();
	}
}
