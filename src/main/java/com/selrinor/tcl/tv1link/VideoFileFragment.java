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

/**
 * Holds the video grid, refreshes it from the host activity's service, and turns update-video
 * broadcasts into handler messages.
 */
public class VideoFileFragment extends Fragment {
    private static final String LOG_TAG = "VideoFileFragment";
    private GridView fileGrid;
    private ImageAdapter<VideoMediaEntry> videoAdapter;
    private UpdateReceiver updateReceiver;
    public static final int MSG_UPDATE_VIDEO = 1;

    /**
     * Only MSG_UPDATE_VIDEO triggers a refresh; any other message code is ignored.
     */
    private Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_VIDEO:
                    Log.v(LOG_TAG, "Handle UPDATE VIDEO");
                    refreshVideoList();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same receiver instance is registered in onResume() and unregistered in onPause(), so
        // it must be created once here.
        updateReceiver = new UpdateReceiver(updateHandler);
        videoAdapter = new ImageAdapter<VideoMediaEntry> (getActivity(), R.layout.media_row);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View ret = inflater.inflate(R.layout.image_list, container, false);
        fileGrid = (GridView) ret.findViewById(R.id.fileList);
        fileGrid.setNumColumns(3);
        fileGrid.setAdapter(videoAdapter);
        fileGrid.setOnItemClickListener(itemClickListener);
        // The host must be a DlnaFileActivity. If its service is null, the grid stays empty until
        // a later refresh finds one.
        DlnaFileActivity activity = (DlnaFileActivity) getActivity();
        if (activity.service != null) {
            activity.service.setVideoAdapter(videoAdapter);
        }
        return ret;
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.selrinor.tcl.tvlink.updatevideo");
        // Registering before the refresh means an update broadcast that arrives during the refresh
        // still triggers another refresh.
        getActivity().registerReceiver(updateReceiver, intentFilter);
        refreshVideoList();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view,
                                final int position, long id) {
            final DlnaFileActivity activity = (DlnaFileActivity) getActivity();
            if (activity.service != null) {
                // The wait runs on its own thread, so the UI stays responsive; play is called back
                // on the UI thread.
                new Thread(new Runnable() {
                    public void run() {
                        // wait briefly for the service to become ready
                        int retryCount = 0;
                        // Polls up to 8 times at 300 ms, about 2.4 s, for the control point and its
                        // renderer. If they are still missing, it goes on anyway.
                        final int MAX_RETRY = 8;
                        while (retryCount < MAX_RETRY && (activity.service.controlPoint == null || activity.service.controlPoint.getFirstRenderer() == null)) {
                            Log.v(LOG_TAG, "[Video fileItemClickListener] =" + retryCount);
                            try {
                                Thread.sleep(300);
                            } catch (Exception e) {
                            }
                            retryCount ++;
                        }

                        try {
                            // This extra fixed pause brings the worst case to about 2.6 s before
                            // playing.
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                VideoMediaEntry entry = videoAdapter.getItem(position);
                                Log.v(LOG_TAG, "onItemClick: " + entry);
                                activity.service.playVideo(entry);
                            }
                        });
                    }
                }).start();
            }

            // send intent
            Intent intent = new Intent(getActivity(), DlnaPlayerActivity.class);
            // The player starts even if there is no service or no renderer. ITEM is the
            // grid position, which follows the store's insertion order.
            intent.putExtra("TYPE", 0);
            intent.putExtra("ITEM", position);
            getActivity().startActivity(intent);
        }
    };

    public void refreshVideoList() {
        DlnaFileActivity activity = (DlnaFileActivity) getActivity();
        if (activity.service != null) {
            activity.service.setVideoAdapter(videoAdapter);
        }
    }

    class UpdateReceiver extends BroadcastReceiver {
        private Handler handler;

        public UpdateReceiver(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The action string must match the one registered in onResume(), or no refresh happens.
            if (action.equals("com.selrinor.tcl.tvlink.updatevideo")) {
                Log.v(LOG_TAG, "get UPDATE VIDEO Broadcast");
                // Uses the code the update handler checks.
                Message message = new Message();
                message.what = MSG_UPDATE_VIDEO;
                handler.sendMessage(message);
            }
        }
    }
}
