/*
 * Fills playlist rows with a title, a second text line, a thumbnail and a play-status icon, for
 * items that are MediaItems. The second line is an h:mm:ss duration for VideoMediaEntry and
 * FileItem, and a size in megabytes for ImageItem2. Thumbnails come from the uri, decoded through
 * a byte-sized LruCache, or from art embedded in a FileItem's file, with a drawable chosen by item
 * type when decoding fails. setPlayState records the playing position and its state, and getView
 * reads those fields to choose the status icon, so a change shows only once rows are redrawn.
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

public class PlayItemAdapter<T> extends ArrayAdapter<T> {

	private static final String TAG = "PlayItemAdapter";
	private Activity activity;
	int layoutResId;

	private LruCache<String, Bitmap> bitmapCache;

	/**
	 * -1 matches no position, so no row shows a status icon until
	 * setPlayState(position, state, playing) is called.
	 */
	private int selectedPosition = -1;
	/**
	 * Compared against 2 and 3 in getView for rows that are not images; any other value clears the
	 * icon.
	 */
	private int playState = 0;
	/**
	 * Drives the status icon only for ImageItem2 rows.
	 */
	private boolean playing = false;

	public PlayItemAdapter(Activity activity, int resource) {

		super(activity, resource);
		this.activity = activity;
		this.layoutResId = resource;
		int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// The budget is in bytes, since sizeOf charges each bitmap its byte count; a 128 MiB heap
		// limit gives 8 MiB.
		int cacheSize = maxMemory / 16;
		bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return sizeOfBitmap(key, value);
			}

			protected int sizeOfBitmap(String uri, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every item in the adapter must be a MediaItem, or this cast throws ClassCastException.
		MediaItem item = (MediaItem) getItem(position);
		final PlayItemViewHolder holder;
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(layoutResId,
					null, true);

			holder = new PlayItemViewHolder();
			holder.title = (TextView) convertView.findViewById(R.id.playtitle);
			holder.duration = (TextView) convertView
					.findViewById(R.id.playduration);
			holder.thumb = (ImageView) convertView.findViewById(R.id.playthumb);
			holder.statusIcon = (ImageView) convertView
					.findViewById(R.id.playstauts);

			convertView.setTag(holder);
		} else {
			holder = (PlayItemViewHolder) convertView.getTag();

			if (holder.bitmap != null) {
				holder.bitmap = null;
			}
		}

		holder.title.setText(item.getTitle());

		// Durations are read as milliseconds: 3,725,000 gives 1 hour, the 125,000 ms left give 2
		// minutes, and the last 5,000 ms give 5 seconds, shown as "1:02:05".
		if (item instanceof VideoMediaEntry) {
			long duration = ((VideoMediaEntry) item).getDuration();
			String value = String.format(
					"%01d:%02d:%02d",
					Long.valueOf(duration / 3600000L),
					Long.valueOf(duration % 3600000L / 60000L),
					Long.valueOf(duration % 60000L / 1000L));
			holder.duration.setText(value);
		} else if (item instanceof FileItem) {
			long duration = ((FileItem) item).getDuration();
			String value = String.format(
					"%01d:%02d:%02d",
					Long.valueOf(duration / 3600000L),
					Long.valueOf(duration % 3600000L / 60000L),
					Long.valueOf(duration % 60000L / 1000L));
			holder.duration.setText(value);
		} else if (item instanceof ImageItem2) {
			// The size is divided by 1,000,000, so 2,500,000 bytes shows as "2.500M".
			String value = String.format("%.3fM",
					((ImageItem2) item).getSize() / (float) 1000000);
			holder.duration.setText(value);
		}

		String uri = item.getUri();
		// Without a uri, only FileItem rows get a thumbnail set here, from the file's embedded art
		// or the music drawable.
		if (uri == null) {

			if (item instanceof FileItem) {
				String filePath = item.getPath();
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();

				try {
					retriever.setDataSource(filePath);
					byte[] rawArt;
					Bitmap art = null;

					rawArt = retriever.getEmbeddedPicture();

					if (null != rawArt) {
						art = BitmapFactory.decodeByteArray(rawArt, 0,
								rawArt.length);

						if (art != null) {
							holder.thumb.setImageBitmap(art);
						} else {
							holder.thumb.setImageDrawable(activity
									.getResources()
									.getDrawable(R.drawable.music));
						}

					} else {
						holder.thumb.setImageDrawable(activity.getResources()
								.getDrawable(R.drawable.music));
					}

				} catch (Exception error) {
					holder.thumb.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.music));
				} finally {
					try { retriever.release(); } catch (Exception e) {}
				}
			}

		} else {

			try {

				bitmapCache.evictAll();
				holder.bitmap = loadBitmap(uri);
				// A failed decode falls back to a drawable matching the item type, the same choice
				// the catch below makes.
				if (holder.bitmap == null) {
					if (item instanceof ImageItem2) {
						holder.thumb.setImageDrawable(activity.getResources()
								.getDrawable(R.drawable.d_picture));
					} else if (item instanceof VideoMediaEntry) {
						holder.thumb.setImageDrawable(activity.getResources()
								.getDrawable(R.drawable.d_video));
					} else {
						holder.thumb.setImageDrawable(activity.getResources()
								.getDrawable(R.drawable.music));
					}

				} else {
					holder.thumb.setImageBitmap(holder.bitmap);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if (item instanceof ImageItem2) {
					holder.thumb.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.d_picture));
				} else if (item instanceof VideoMediaEntry) {
					holder.thumb.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.d_video));
				} else {
					holder.thumb.setImageDrawable(activity.getResources()
							.getDrawable(R.drawable.music));
				}

			}

		}
		
		// Only the selected row gets a status icon; every other row is cleared because a recycled
		// view would otherwise keep the icon from its earlier position.
		if (position == selectedPosition) {

			// Images use the playing flag, while other items use playState, where 2 and 3 pick the
			// two icons.
			if (item instanceof ImageItem2) {
				if (playing) {
					holder.statusIcon.setImageResource(R.drawable.p6_4_1);
				} else {
					holder.statusIcon.setImageResource(R.drawable.p6_4_0);
				}
			} else {
				if (playState == 2) {
					holder.statusIcon.setImageResource(R.drawable.p6_4_1);
				} else if (playState == 3) {
					holder.statusIcon.setImageResource(R.drawable.p6_4_0);
				} else {
					holder.statusIcon.setImageBitmap(null);
				}
			}
			
		} else {
			holder.statusIcon.setImageBitmap(null);
		}
		
		return convertView;
	}
	
	/**
	 * Only stores the values; the caller must make the list redraw, for example with
	 * notifyDataSetChanged, before rows show the new state. A position of -1 clears the status
	 * icon from every row.
	 */
	public void setPlayState(int position, int state, boolean playing) {
		
		selectedPosition = position;
		
		if (state != playState) {
			playState = state;
		}
		
		this.playing = playing;
	}
	
	/**
	 * Keeps the current selectedPosition and updates only the state and the playing flag.
	 */
	public void setPlayState(int state, boolean playing) {
		if (state != playState) {
			playState = state;
		}

		this.playing = playing;
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Returns the cached bitmap for the path, or else decodes the file and caches it; decodeFile
	 * returns null for a missing or unreadable file.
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
			// A null bitmap makes LruCache.put throw NullPointerException, which getView's catch
			// turns into a type-matched drawable.
			cacheBitmap(uri, bitmap);
		}
		return bitmap;
	}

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
	class PlayItemViewHolder {
		public TextView title;
		public TextView duration;
		public ImageView thumb;
		public ImageView statusIcon;
		public Bitmap bitmap;
	}
}
