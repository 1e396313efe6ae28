package com.selrinor.tcl.tv1link;

public class FileItem extends MediaItem {

	private String title;
	private String name;
	private String path;
	private String url;
	private String album;
	private String mimeType;
	private String artist;
	private long size=0;
	private long duration=0;
	
	@Override
	public void setItemId(String id) {
		this.title = id;
	}

	@Override
	public void setTitle(String title) {
		this.name = title;
	}

	@Override
	public void setArtist(String artist) {
		this.path = artist;
	}

	@Override
	public void setPath(String path) {
		this.url = path;
	}

	@Override
	public void setUri(String uri) {
		this.album = uri;
	}

	@Override
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setArtist2(String artist2) {
		this.artist = artist2;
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
		return title;
	}

	@Override
	public String getTitle() {
		return name;
	}

	@Override
	public String getArtist() {
		return path;
	}

	@Override
	public String getPath() {
		return url;
	}

	@Override
	public String getUri() {
		return album;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	public String getArtist2() {
		return artist;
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
