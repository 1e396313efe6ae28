/*
 * Holds the fields of one media entry, each set and read through its own accessor with no checks,
 * so any value, including null, is kept as given. Size and duration stay 0 until set. toString
 * returns the title, so printing an item, as the click log in AudioFileFragment does, shows its
 * title.
 */
package com.selrinor.tcl.tv1link;

public class FileItem extends MediaItem {

	private String itemId;
	private String title;
	private String artist;
	private String path;
	private String uri;
	private String mimeType;
	private String album;
	private long size=0;
	private long duration=0;
	
	@Override
	public void setItemId(String id) {
		this.itemId = id;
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

	public void setAlbum(String album) {
		this.album = album;
	}

	@Override
	public void setSize(long size) {
		this.size = size;
	}

	public void setDuration(long duration) {
		this.duration = duration;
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

	public String getAlbum() {
		return album;
	}

	@Override
	public long getSize() {
		return size;
	}

	public long getDuration() {
		return duration;
	}

	@Override
	public String toString() {
		return this.getTitle();
	}
}
