/*
 * Shows device images in a three-column grid and sends a tapped image to playback. The
 * ImageAdapter made in onCreate is handed to the host DlnaFileActivity's service in onCreateView,
 * on every onResume, and whenever an update broadcast arrives. UpdateReceiver forwards that
 * broadcast to the handler, so refreshImages runs on the handler's thread. A click starts a
 * background wait for a renderer and then calls the service's playImage on the UI thread, while
 * DlnaPlayerActivity is opened at once.
 */
package com.selrinor.tcl.tv1link;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

public class ImageFileFragment extends Fragment {

	private static final String TAG = "ImageFileFragment";
	public static final int UPDATE_IMAGE_WHAT = 3;

	private GridView gridView;
	private ImageAdapter<ImageItem2> adapter;
	private UpdateReceiver receiver;

	/**
	 * Built without a Looper, this handler runs messages on the thread that constructs the
	 * fragment; UPDATE_IMAGE_WHAT is the only what it acts on, and others are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			
			case UPDATE_IMAGE_WHAT:
				Log.v(TAG, "Handle UPDATE IMAGE");
				refreshImages();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver and adapter are made once per fragment instance, before any view exists, so
		// onCreateView and onResume can rely on them.
		receiver = new UpdateReceiver(handler);
		adapter = new ImageAdapter<ImageItem2>(getActivity(),
				R.layout.image_row);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.image_list, container, false);
		gridView = (GridView) view.findViewById(R.id.fileList);
		gridView.setNumColumns(3);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemClickListener);
		// The host must be a DlnaFileActivity or this cast throws; its service may still be null
		// here, in which case onResume's refreshImages hands the adapter over later.
		DlnaFileActivity activity = (DlnaFileActivity) getActivity();
		if (activity.service != null) {
			activity.service.setImageAdapter(adapter);
		}

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregistering here pairs with registering in onResume, so the receiver is registered
		// only while the fragment is resumed and the two calls stay balanced.
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		IntentFilter filter = new IntentFilter();
		// This action string must match the one UpdateReceiver.onReceive checks, or broadcasts are
		// received and ignored.
		filter.addAction("com.selrinor.tcl.tvlink.updateimage");
		getActivity().registerReceiver(receiver, filter);

		refreshImages();
	}

	private void refreshImages() {
		DlnaFileActivity activity = (DlnaFileActivity) getActivity();
		if (activity.service != null) {
			activity.service.setImageAdapter(adapter);
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int position,
				long id) {
			final DlnaFileActivity activity = (DlnaFileActivity) getActivity();
			if (activity.service != null) {

				// Waits up to 8 × 300 ms = 2.4 s for a renderer, then 200 ms
				// more, 2.6 s at most. Playback is still attempted if no device appears.
				// The wait runs on its own thread and the play call on the UI thread.
				new Thread(new Runnable() {
					public void run() {
						for (int i = 0; i < 8; i++) {
							if (activity.service.controlPoint != null
									&& activity.service.controlPoint.getFirstRenderer() != null) {
								break;
							}
							Log.v(TAG, "[Image fileItemClickListener] =" + i);
							try {
								Thread.sleep(300);
							} catch (Exception e) {
							}
						}

						try {
							Thread.sleep(200);
						} catch (Exception e) {
						}

						activity.runOnUiThread(new Runnable() {
							public void run() {
								// The position is read from the adapter only when the wait ends,
								// so it refers to whatever item holds that position then.
								ImageItem2 item = adapter.getItem(position);
								Log.v(TAG, "onItemClick: " + item);

								activity.service.playImage(item);
							}
						});
					}
				}).start();
			}

			// The player screen opens right away, before the delayed playImage call; the type
			// value 2 and the grid position go along as extras.
			Intent playerIntent = new Intent(getActivity(),
					DlnaPlayerActivity.class);
			playerIntent.putExtra("TYPE", 2);
			playerIntent.putExtra("ITEM", position);
			getActivity().startActivity(playerIntent);
		}
	};

	/**
	 * Turns the image-update broadcast into an UPDATE_IMAGE_WHAT message, so refreshImages runs on
	 * the handler's thread rather than inside the receiver callback.
	 */
	class UpdateReceiver extends BroadcastReceiver {

		private Handler handler;

		public UpdateReceiver(Handler handler) {
			this.handler = handler;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.selrinor.tcl.tvlink.updateimage")) {
				Log.v(TAG, "get UPDATE IMAGE Broadcast");
				Message msg = new Message();
				msg.what = UPDATE_IMAGE_WHAT;
				handler.sendMessage(msg);
			}
		}

	}
}
