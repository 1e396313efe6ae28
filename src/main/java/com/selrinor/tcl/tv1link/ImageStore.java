/*
 * Reads every image row from the external MediaStore once, at construction, into an
 * insertion-ordered map keyed by item id. Each item's uri is set to a thumbnail-directory path
 * named after its id, the filled map is passed to a ThumbnailCreator, and an UPDATE_IMAGE_WHAT
 * message is queued on the handler. fillAdapter, indexOf and getItemAt all walk the map in the
 * same order, so an adapter position matches indexOf and getItemAt.
 */
package com.selrinor.tcl.tv1link;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore.Images;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;

public class ImageStore {

	private static final String TAG = "ImageStore";

	public static final String ITEM_ID_PREFIX = "image-item-";

	private Context context;

	private Handler handler;

	/**
	 * LinkedHashMap keeps the order rows came from the query, which becomes the order the adapter
	 * shows.
	 */
	private LinkedHashMap<String, MediaItem> items;

	public ImageStore(Context context, Handler handler) {
		this.items = new LinkedHashMap<String, MediaItem>();
		this.context = context;
		this.handler = handler;
		// Loading runs inside the constructor, so the update message is queued before the
		// constructor returns.
		loadImages();
	}

	private void loadImages() {

		String thumbnailDir = ThumbnailCreator.getThumbnailDir();

		String[] projection = { Images.Media._ID, Images.Media.TITLE,
				Images.Media.DATA, Images.Media.MIME_TYPE, Images.Media.SIZE,
				Images.Media.WIDTH, Images.Media.HEIGHT };
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(Images.Media.EXTERNAL_CONTENT_URI, projection,
				null, null, null);
		if (cursor.moveToFirst()) {
			do {
				ImageItem2 item = new ImageItem2();
				// The id joins the prefix and the MediaStore _ID, so _ID 42 gives "image-item-42".
				item.setItemId(ITEM_ID_PREFIX
						+ cursor.getInt(cursor.getColumnIndex(Images.Media._ID)));
				item.setTitle(cursor.getString(cursor
						.getColumnIndexOrThrow(Images.Media.TITLE)));
				item.setArtist("unknown");
				item.setPath(cursor.getString(cursor
						.getColumnIndexOrThrow(Images.Media.DATA)));
				item.setMimeType(cursor.getString(cursor
						.getColumnIndexOrThrow(Images.Media.MIME_TYPE)));
				item.setSize(cursor.getLong(cursor
						.getColumnIndexOrThrow(Images.Media.SIZE)));
				item.setWidth(cursor.getLong(cursor
						.getColumnIndexOrThrow(Images.Media.WIDTH)));

				item.setHeight(cursor.getLong(cursor
						.getColumnIndexOrThrow(Images.Media.HEIGHT)));

				// The thumbnail directory string is joined directly to the id with no separator
				// added, and the adapters decode the result as a file path.
				item.setUri(thumbnailDir  + item.getItemId());
				// A repeated id replaces the earlier item but keeps its first position, as
				// LinkedHashMap does on reinsertion.
				this.putItem(item.getItemId(), item);
				Log.v(TAG, "added image item " + item.getTitle() + " from "
						+ item.getPath() + " ==> " + item.getItemId() + " "
						+ item.getUri());
			} while (cursor.moveToNext());
		}
		cursor.close();

		// The map is handed over only after all rows are read and the cursor is closed.
		new ThumbnailCreator(items).start();

		Message msg = new Message();
		msg.what = ImageFileFragment.UPDATE_IMAGE_WHAT;
		handler.sendMessage(msg);
	}

	public void fillAdapter(ArrayAdapter<ImageItem2> adapter) {
		Iterator<Entry<String, MediaItem>> it = items.entrySet().iterator();
		// Clearing first makes the adapter hold exactly the store's items, in map order; the cast
		// holds because loadImages stores only ImageItem2 values.
		adapter.clear();
		while (it.hasNext()) {
			Map.Entry<String, MediaItem> pair = it.next();
			ImageItem2 item = (ImageItem2) pair.getValue();
			adapter.add(item);
		}
	}

	/**
	 * Matches by item id rather than by object and counts positions in map order; an id not
	 * present gives -1, after a walk over every item.
	 */
	public int indexOf(ImageItem2 item) {
		int index = -1;
		Iterator<Entry<String, MediaItem>> it = items.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, MediaItem> pair = it.next();
			index++;
			if (pair.getValue().getItemId().equals(
					item.getItemId()))
				return index;
		}
		return -1;
	}

	public int size() {
		return items.size();
	}

	public ImageItem2 getItemById(String itemId) {
		if (items.containsKey(itemId)) {
			return (ImageItem2) items.get(itemId);
		} else {
			return null;
		}
	}

	/**
	 * Walks to the position in map order; a negative or too-large position returns null.
	 */
	public ImageItem2 getItemAt(int position) {
		int index = -1;
		Iterator<Entry<String, MediaItem>> it = items.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, MediaItem> pair = it.next();
			index++;
			if (index == position)
				return (ImageItem2) pair.getValue();
		}
		return null;
	}

	public boolean containsItemId(String itemId) {
		return items.containsKey(itemId);
	}

	private void putItem(String itemId, ImageItem2 item) {
		items.put(itemId, item);
	}

}
