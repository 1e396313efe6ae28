/*
 * Fills grid or list rows with an item's title and a picture, for item types that are MediaItems.
 * getView reuses rows through a ViewHolder stored as the row tag, then picks the picture from the
 * item's uri. A uri is read as an image file path and decoded through loadBitmap, which looks in
 * an LruCache keyed by that path. With no uri, a FileItem shows art embedded in its file and other
 * items show a built-in drawable; a failed decode also falls back to a drawable.
 */
package com.selrinor.tcl.tv1link;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class ImageAdapter<T> extends ArrayAdapter<T> {

	private static final String TAG = "ImageAdapter";
	private Activity activity;
	int layoutResId;

	private LruCache<String, Bitmap> bitmapCache;

	public ImageAdapter(Activity activity, int resource) {

		super(activity, resource);
		this.activity = activity;
		this.layoutResId = resource;
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// The cache budget is in bytes, because sizeOf below charges each entry its byte count; a
		// 64 MiB heap limit gives a cache of up to 4 MiB of bitmaps.
		int cacheSize = maxMemory / 16;
		bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Without this override LruCache counts each entry as 1, and the byte budget above
				// would be read as a number of bitmaps.
				return sizeOfBitmap(key, value);
			}

			protected int sizeOfBitmap(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast requires every item added to the adapter to be a MediaItem; any other type
		// throws ClassCastException here.
		MediaItem item = (MediaItem) getItem(position);
		final ViewHolder holder;
		// A new row is inflated and its views are looked up once; keeping the holder as the tag
		// spares later calls the findViewById lookups.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(layoutResId,
					null, true);

			holder = new ViewHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.imagetitle);
			holder.icon = (ImageView) convertView
					.findViewById(R.id.imageicon);
			

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			
			if (holder.bitmap != null) {
				holder.bitmap = null;
			}
		}
		
		holder.title.setText(item.getTitle());

		String uri = item.getUri();
		// Without a uri, FileItem rows get a picture taken from art embedded in the file, and
		// other rows the placeholder.
		if (uri == null) {

			if (item instanceof FileItem) {
				String filePath = item.getPath();
				// A fresh retriever is made for each row, and the finally block releases it
				// whether decoding succeeds or throws.
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();

				try {
					retriever.setDataSource(filePath);
					byte[] rawArt;
					Bitmap art = null;

					rawArt = retriever.getEmbeddedPicture();

					// getEmbeddedPicture returns null when the file carries no picture, and
					// decodeByteArray returns null for bytes it cannot decode; both cases show the
					// music drawable.
					if (null != rawArt) {
						art = BitmapFactory.decodeByteArray(rawArt, 0,
								rawArt.length);

						if (art != null) {
							holder.icon.setImageBitmap(art);
						} else {
							holder.icon.setImageDrawable(activity
									.getResources().getDrawable(
											R.drawable.music));
						}

					} else {
						holder.icon.setImageDrawable(activity.getResources()
								.getDrawable(R.drawable.music));
					}

				} catch (Exception error) {
					// setDataSource throws for a path it cannot open, which lands here.
					holder.icon.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.music));
				} finally {
					try { retriever.release(); } catch (Exception e) {}
				}
			} else {
				holder.icon.setImageDrawable(activity.getResources()
						.getDrawable(R.drawable.d_picture));
			}

		} else {

			try {

				bitmapCache.evictAll();
				// loadBitmap reads the uri as a file path; a null result shows the picture
				// drawable.
				holder.bitmap = loadBitmap(uri);
				if (holder.bitmap == null) {
					holder.icon.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.d_picture));
				} else {
					holder.icon.setImageBitmap(holder.bitmap );
				}
			} catch (Exception e) {
				e.printStackTrace();
				holder.icon.setImageDrawable(activity.getResources()
						.getDrawable(R.drawable.d_picture));
			}

		}
		return convertView;
	}

	/**
	 * Returns the cached bitmap for the path, or else decodes the file and caches the result;
	 * decodeFile returns null for a missing or unreadable file.
	 */
	private Bitmap loadBitmap(String uri) {
		Bitmap bitmap = getCachedBitmap(uri);
		if (bitmap == null) {
			bitmap = null;
			try {
				bitmap = BitmapFactory.decodeFile(uri);
			} catch (Exception e) {
				return bitmap;
			}
			// LruCache.put throws NullPointerException for a null bitmap, and getView's catch
			// turns that into the picture drawable.
			cacheBitmap(uri, bitmap);
		}
		return bitmap;
	}

	/**
	 * Stores only when the path has no entry yet, so an existing bitmap is never replaced.
	 */
	private void cacheBitmap(String uri, Bitmap bitmap) {
		if (getCachedBitmap(uri) == null) {
			bitmapCache.put(uri, bitmap);
		}
	}

	private Bitmap getCachedBitmap(String uri) {
		return bitmapCache.get(uri);
	}

	/**
	 * Per-row views kept in the row's tag, along with the decoded bitmap for that row.
	 */
	class ViewHolder {
		public TextView title;
		public ImageView icon;
		public Bitmap bitmap;
	}
}
