/*
 * Takes the request path after its leading slash as an item id and looks it up in the video store,
 * then the audio library, then the image store. The first match is streamed from its file path
 * with its mime type and file length. An id found nowhere, or a file that cannot be opened, gets a
 * plain-text 404.
 */
package com.selrinor.tcl.tv1link;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the media items of the three stores over HTTP: GET /<item id> streams that item's file
 * with its mime type and length. Any other path is 404. Serving starts in the constructor.
 */
public class DlnaServer extends NanoHTTPD {
	private static final String TAG = "DlnaServer";
	private VideoStore videoStore;
	private AudioLibrary audioLibrary;
	private ImageStore imageStore;

	public DlnaServer(int port, VideoStore videoStore, AudioLibrary audioLibrary, ImageStore imageStore)
			throws IOException {
		super(port);
		this.videoStore = videoStore;
		this.audioLibrary = audioLibrary;
		this.imageStore = imageStore;
		start();
	}

	@Override
	public Response serve(IHTTPSession session) {
		String itemId = session.getUri().substring(1);
		// The stores are tried in a fixed order and the first non-null result wins, so an id known
		// to two stores is served from the video store.
		MediaItem item = videoStore.findById(itemId);
		if (item == null)
			item = audioLibrary.getItemById(itemId);
		if (item == null)
			item = imageStore.getItemById(itemId);
		Log.v(TAG, "serve " + itemId + " => " + item);
		if (item != null) {
			File file = new File(item.getPath());
			try {
				return newFixedLengthResponse(Response.Status.OK, item.getMimeType(),
						new FileInputStream(file), file.length());
			} catch (IOException e) {
				Log.e(TAG, "serve " + file + ": " + e);
			}
		}
		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
	}
}
