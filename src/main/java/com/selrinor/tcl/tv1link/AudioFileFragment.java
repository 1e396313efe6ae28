/*
 * Shows audio items in a three-column grid and hands the grid's adapter to the hosting
 * DlnaFileActivity's service, which fills it. While the fragment is resumed, UpdateReceiver turns
 * a broadcast with the updateaudio action into an UPDATE_MSG on updateHandler, which hands the
 * adapter over again. Tapping an item opens DlnaPlayerActivity at once. A worker thread meanwhile
 * waits for the service to have a renderer and then plays the item on the UI thread.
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

public class AudioFileFragment extends Fragment {

	private UpdateReceiver updateReceiver;
	private GridView fileGrid;
	
	private ImageAdapter<FileItem> mediaAdapter;
	
	private static final String TAG="AudioFileFragment";
	public static final int UPDATE_MSG = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// updateHandler is a field initializer, so it already exists here; the receiver only posts
		// messages to it and never touches the adapter itself.
		updateReceiver = new UpdateReceiver(updateHandler);
		mediaAdapter = new ImageAdapter<FileItem>(getActivity(), R.layout.media_row);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.image_list, container,
				false);
		fileGrid = (GridView) rootView.findViewById(R.id.fileList);
		fileGrid.setNumColumns(3);
		fileGrid.setAdapter(mediaAdapter);
		fileGrid.setOnItemClickListener(itemClickListener);
		
	    DlnaFileActivity activity = (DlnaFileActivity)this.getActivity();
	    // The cast requires the host to be a DlnaFileActivity. Its service may still be null here,
	    // so onResume and each update broadcast hand the adapter over again.
	    if(activity.service != null) activity.service.setAudioAdapter(mediaAdapter);
		
		return rootView;
	}


	@Override
	public void onPause()
	{
		super.onPause();
		// Pairs with the registration in onResume, so update broadcasts are received only while
		// the fragment is resumed.
		this.getActivity().unregisterReceiver(updateReceiver);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		IntentFilter updateFilter = new IntentFilter();
		updateFilter.addAction("com.selrinor.tcl.tvlink.updateaudio");
		this.getActivity().registerReceiver(updateReceiver, updateFilter);
		refreshAdapter();
	}

	
	private Handler updateHandler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {

			switch(msg.what)
			{
			case UPDATE_MSG:
				Log.v(TAG, "Handle UPDATE AUDIO");	
				refreshAdapter();
				break;
			}
		};
	};

	class UpdateReceiver extends BroadcastReceiver
	{
		private Handler mHandler = null;
		public UpdateReceiver(Handler h){mHandler = h;}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("com.selrinor.tcl.tvlink.updateaudio"))
			{
				Log.v(TAG, "get UPDATE AUDIO Broadcast");
				Message msg = new Message();
				msg.what = UPDATE_MSG;
				mHandler.sendMessage(msg);
			}

		}
	}
	private void refreshAdapter()
	{	
		DlnaFileActivity activity = (DlnaFileActivity)this.getActivity();
		if(activity.service != null) activity.service.setAudioAdapter(mediaAdapter);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
    	@Override
    	public void onItemClick(AdapterView<?> parent, View convertView, final int position, long id) {
    		final DlnaFileActivity activity = (DlnaFileActivity)getActivity();
  
			if(activity.service != null){

				// wait on its own thread, not the UI thread; play back on the UI thread
				new Thread(new Runnable() {
					public void run() {
						int waitCount=0;
						int waitMax = 8;
						// Polls every 300 ms for at most 8 rounds, about 2.4 s. It then waits 200
						// ms more and plays whether or not a renderer appeared.
						while(waitCount < waitMax && (activity.service.controlPoint== null || activity.service.controlPoint.getFirstRenderer() == null) ){ //wait upto waitmax x 300 ms
							Log.v(TAG, "[Audio fileItemClickListener] ="+ waitCount);
							try { Thread.sleep(300); }catch (Exception e) {}
							waitCount++;
						}

						try { Thread.sleep(200); }catch (Exception e) {}

						activity.runOnUiThread(new Runnable() {
							public void run() {
								// The item is looked up from the clicked position when playback
								// runs on the UI thread, not at click time.
								FileItem item = mediaAdapter.getItem(position);
								Log.v(TAG, "onItemClick: "+item);
								activity.service.playAudio(item);
							}
						});
					}
				}).start();
        	}

    		// The player opens on every tap, also when there is no service. TYPE 1 and ITEM pass
    		// the kind and the grid position to it.
    		Intent intent = new Intent(getActivity(), DlnaPlayerActivity.class);
    		intent.putExtra("TYPE", 1);
    		intent.putExtra("ITEM", position);
    		getActivity().startActivity(intent);

    	}
    };

}
