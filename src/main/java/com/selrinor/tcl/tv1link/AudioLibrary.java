/*
 * Loads the device's audio tracks from the external MediaStore once, inside the constructor,
 * turning each cursor row into a FileItem and keeping only playable, non-excluded entries. Items
 * are held in insertion order keyed by their prefixed id, so position-based lookups (indexOf,
 * getItemAt) and fillAdapter all see the same cursor order. When loading finishes, a
 * MSG_UPDATE_AUDIO message goes to the supplied handler, even if nothing was added. All lookups
 * read the map without copying it.
 */
package com.selrinor.tcl.tv1link;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class AudioLibrary {
	private static final String logTag = "AudioStore";
	
	//not show wma file
	private static final String excludedMimeType = "audio/x-ms-wma";
	
	// Prefix of the ids given to audio items
	public final static String itemIdPrefix = "audio-item-";
	
	/**
	 * LinkedHashMap keeps cursor order, so index N here is row N of the adapter that fillAdapter
	 * fills; a repeated id would replace the value but keep its first position.
	 */
	private LinkedHashMap<String, FileItem> items = new LinkedHashMap<String, FileItem>();
	private Context context;
	private Handler handler;

	public AudioLibrary(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		// Loading runs synchronously on the caller's thread, so the handler message is queued
		// before the constructor returns.
		loadItems();
	}
	
	private void loadItems() {
		String[] projection = {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.MIME_TYPE,
				MediaStore.Audio.Media.SIZE,
				MediaStore.Audio.Media.DURATION,
				MediaStore.Audio.Media.ALBUM
				};

		// Make the query.
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, // Uri
				projection, // Projection
				null, // Selection
				null, // Selection args (none).
				null // Sort order (none).
				);
		
		// An empty result skips the loop; the cursor is still closed and the update message still
		// sent.
		if (cursor.moveToFirst()) {
			// Loop through every match.
			do {
				FileItem item = new FileItem();
				// Ids join the prefix with the MediaStore row id, e.g. row 42 gives
				// "audio-item-42", which is the key used by getItemById and hasItem.
				item.setItemId(itemIdPrefix + cursor.getInt(
						cursor.getColumnIndex(
								MediaStore.Audio.Media._ID)));
				item.setTitle(cursor.getString(
						cursor.getColumnIndexOrThrow(
								MediaStore.Audio.Media.TITLE)));
				item.setArtist(cursor.getString(
						cursor.getColumnIndexOrThrow(
								MediaStore.Audio.Media.ARTIST)));
				item.setPath(cursor.getString(
						cursor.getColumnIndexOrThrow(
								MediaStore.Audio.Media.DATA)));
				item.setMimeType(cursor.getString(
						cursor.getColumnIndexOrThrow(
								MediaStore.Audio.Media.MIME_TYPE)));
				item.setAlbum(cursor.getString(
						cursor.getColumnIndexOrThrow(
								MediaStore.Audio.Media.ALBUM)));
				item.setSize(cursor.getLong(
						cursor.getColumnIndexOrThrow(
								MediaStore.Audio.Media.SIZE)));
				item.setDuration(cursor.getLong(
						cursor.getColumnIndexOrThrow(
								MediaStore.Audio.Media.DURATION)));					
				// A row is kept only if its MIME type is present, differs from the excluded type
				// ignoring case, and its duration is above 1, so rows reporting 0 or 1 are
				// dropped.
				if (item.getMimeType()!=null && 
					!item.getMimeType().equalsIgnoreCase(excludedMimeType)) {
					//if really existed
					if (item.getDuration()>1) {
						addItem(item.getItemId(),item);
						Log.v(logTag, "added audio item " + item.getTitle() +
							" from " + item.getPath()+ " ==> " + item.getItemId());
					}
				}	
			} while (cursor.moveToNext());
		}
		cursor.close();
		// Notify that the audio list is loaded
		Message msg = new Message();
		msg.what = DlnaService.MSG_UPDATE_AUDIO;
		handler.sendMessage(msg);			
	}

	/**
	 * The adapter is cleared first, so it always ends up mirroring the whole map in insertion
	 * order.
	 */
	public void fillAdapter(ArrayAdapter<FileItem> adapter) {
		Iterator<Map.Entry<String, FileItem>> iter = items.entrySet().iterator();
		Map.Entry<String, FileItem> entry;
		adapter.clear();
		while (iter.hasNext()) {
			entry = iter.next();
			adapter.add(entry.getValue());
		}
	}

	/**
	 * Matches on item id, not object identity, with a linear scan; e.g. an item equal by id to the
	 * third entry gives 2, and an unknown id gives -1.
	 */
	public int indexOf(FileItem item) {
		int idx = -1;
		for(Map.Entry<String, FileItem> entry : items.entrySet()) {
			idx++;
			if (entry.getValue().getItemId().equals(item.getItemId())) {
				return idx;
			}
		}
		return -1;
	}
	
	public int size() {
		return items.size();
	}

	public FileItem getItemById(String itemId) {
		if (items.containsKey(itemId)) {
			return items.get(itemId);
		}
		return null;
	}

	/**
	 * Walks the map counting entries; any index outside 0..size()-1, negative included, returns
	 * null.
	 */
	public FileItem getItemAt(int index) {
		int idx = -1;
		for(Map.Entry<String, FileItem> entry : items.entrySet()) {
			idx++;
			if (idx == index) {
				return entry.getValue();
			}
		}
		return null;
	}

	public boolean hasItem(String itemId) {
		return items.containsKey(itemId);
	}

	private void addItem(String itemId, FileItem item) {
		items.put(itemId, item);
	}
}
