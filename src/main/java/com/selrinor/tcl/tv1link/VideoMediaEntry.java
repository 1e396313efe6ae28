/*
 * Holds the data for one video, filled through setters. On top of the MediaItem fields it stores a
 * resolution and a duration, which UpnpRendererControl.setVideoUri puts into the renderer
 * metadata. The uri accessors store a thumbnail file path, which ThumbnailCreator writes to.
 * toString returns the title.
 */
package com.selrinor.tcl.tv1link;

public class VideoMediaEntry extends MediaItem{

	private String id;
	private String title;
	private String artist;
	private String path;
	private String thumbnailPath;
	private String mimeType;
	private String resolution;
	/**
	 * Passed on as the size of the DIDL resource.
	 */
	private long size;
	/**
	 * Read as milliseconds when setVideoUri formats it as H:M:S.
	 */
	private long duration;

	@Override
	public void setItemId(String id) {
		this.id = id;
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
		// The uri is kept as the thumbnail path, so getUri returns where ThumbnailCreator writes
		// this video's thumbnail.
		thumbnailPath = uri;
	}

	@Override
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}
	
	@Override
	public void setSize(long size){
		this.size = size;
	}
	
	public void setDuration(long duration){
		this.duration = duration;
	}

	@Override
	public String getItemId() {
		return id;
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
		return thumbnailPath;
	}

	@Override
	public String getMimeType() {
		return mimeType;
	}

	public String getResolution() {
		return resolution;
	}
	
	@Override
	public long getSize(){
		return this.size;
	}
	
	public long getDuration(){
		return this.duration;
	}

	@Override
	public String toString(){
		return getTitle();
	}
}
