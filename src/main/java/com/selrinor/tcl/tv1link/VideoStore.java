/*
 * Builds an ordered in-memory list of the device's videos from the media provider at construction,
 * then lets callers fill adapters, look entries up by id and convert between entries and
 * positions. Loading keeps only rows whose MIME type is known, is neither WMV nor Matroska, and
 * whose duration is at least 1. Each kept row is keyed by a prefixed media id. After loading, a
 * thumbnail thread is started over the same map and one update message is posted to the caller's
 * handler. The map's insertion order defines the positions used by fillAdapter, indexOf and
 * getItemAt.
 */
package com.selrinor.tcl.tv1link;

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

public class VideoStore {
    private static final String LOG_TAG = "VideoStore";
    public static final String ITEM_ID_PREFIX = "video-item-";
    private static final String WMV_MIME_TYPE = "video/x-ms-wmv";
    private static final String MKV_MIME_TYPE = "video/x-matroska";

    /**
     * Keyed by item id; putting an existing id again replaces its value but keeps its first
     * position.
     */
    private LinkedHashMap<String, MediaItem> itemMap = new LinkedHashMap<String, MediaItem>();

    private Context context;
    private Handler updateHandler;

    public VideoStore(Context context, Handler updateHandler) {
        this.context = context;
        this.updateHandler = updateHandler;
        loadVideos();
    }

    private void loadVideos() {
        // Each entry's URI is this directory string followed by its item id, e.g. media id 42
        // gives the directory plus "video-item-42".
        String prefix = ThumbnailCreator.getThumbnailDir();

        String[] proj = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.ARTIST,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.RESOLUTION};
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
        // An empty result skips the loop, but the thumbnail thread still starts and the update
        // message is still sent.
        if (cursor.moveToFirst()) {
            do {
                VideoMediaEntry entry = new VideoMediaEntry();
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
                entry.setItemId(ITEM_ID_PREFIX + id);
                entry.setTitle(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)));
                entry.setArtist(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST)));
                entry.setPath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)));
                entry.setMimeType(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)));
                entry.setResolution(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.RESOLUTION)));
                entry.setSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)));
                entry.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
                entry.setUri(prefix+entry.getItemId());
                // For example, a row with duration 0 or MIME type video/x-matroska is dropped,
                // while a video/mp4 row with duration 5000 is kept.
                if (entry.getMimeType() != null &&
                    (!entry.getMimeType().equalsIgnoreCase(WMV_MIME_TYPE)) &&
                    (!entry.getMimeType().equalsIgnoreCase(MKV_MIME_TYPE)) &&
                        entry.getDuration() >= 1) {
                    putItem(entry.getItemId(), entry);
                    Log.v(LOG_TAG, "added video item " + entry.getTitle() + " from " + entry.getPath() + " ==> " + entry.getItemId());
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        new ThumbnailCreator(this.itemMap).start();
        Message message = new Message();
        // The receiving handler must recognise DlnaService.MSG_UPDATE_VIDEO; this message is sent
        // once per load.
        message.what = DlnaService.MSG_UPDATE_VIDEO;
        updateHandler.sendMessage(message);
    }

    public void fillAdapter(ArrayAdapter<VideoMediaEntry> adapter) {
        Iterator<Map.Entry<String, MediaItem>> it = this.itemMap.entrySet().iterator();
        // Clearing first makes repeated calls replace the rows rather than append to them. The
        // cast holds because putItem only ever stores VideoMediaEntry values.
        adapter.clear();
        while(it.hasNext()) {
            adapter.add((VideoMediaEntry)it.next().getValue());
        }
    }

    public int indexOf(VideoMediaEntry x) {
        Iterator<Map.Entry<String, MediaItem>> it = this.itemMap.entrySet().iterator();
        // Starts at -1 and is raised before each comparison, so the first entry has index 0;
        // entries are matched by item id, not by object identity.
        int i = -1;
        while (it.hasNext ()) {
            i += 1;
            VideoMediaEntry item = (VideoMediaEntry) it.next().getValue();
            if (item.getItemId().equals(x.getItemId())) {
                return i;
            }
        }
        // Reached when no stored entry has that id.
        return -1;
    }

    public int size() {
        return this.itemMap.size();
    }

    public VideoMediaEntry findById(String itemId) {
        // Unknown ids give null.
        if (this.itemMap.containsKey(itemId)) {
            return (VideoMediaEntry)this.itemMap.get(itemId);
        }
        return null;
    }

    /**
     * Walks the map from the start on each call; a negative or too-large index returns null.
     */
    public VideoMediaEntry getItemAt(int index) {
        Iterator<Map.Entry<String, MediaItem>> it = this.itemMap.entrySet().iterator();
        int i = -1;
        while (it.hasNext ()) {
            i += 1;
            MediaItem value = it.next().getValue();
            if (i == index) {
                return (VideoMediaEntry)value;
            }
        }
        return null;
    }

    public boolean containsId(String id) {
        return this.itemMap.containsKey(id);
    }

    private void putItem(String itemId, VideoMediaEntry entry) {
        this.itemMap.put(itemId, entry);
    }

}
