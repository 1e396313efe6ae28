/*
 * Stands in for the phone's media store (authority "media"). Robolectric's own fake media provider
 * answers every media table with all rows, so this one keeps one table per collection path
 * (external/video/media, external/audio/media, external/images/media). Rows get store-wide ids
 * in insertion order; query returns the requested columns and ignores selection and order.
 */
package com.selrinor.tcl.tv1link.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FakeMediaStoreProvider extends ContentProvider {
	private final Map<String, List<ContentValues>> tables = new HashMap<String, List<ContentValues>>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		row.put("_id", nextId);
		table(uri).add(row);
		return ContentUris.withAppendedId(uri, nextId++);
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<ContentValues> rows = table(uri);
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : rows) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				values[i] = row.get(projection[i]);
			cursor.addRow(values);
		}
		return cursor;
	}

	private List<ContentValues> table(Uri uri) {
		List<ContentValues> rows = tables.get(uri.getPath());
		if (rows == null) {
			rows = new ArrayList<ContentValues>();
			tables.put(uri.getPath(), rows);
		}
		return rows;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
