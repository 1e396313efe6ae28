/*
 * Lets the user send a local video to a UPnP renderer and control it. On each resume it creates
 * the video, audio and image listers, a renderer control point and a DlnaServer on a fixed port.
 * These post MSG_UPDATE_* codes to handler, which refills the adapters on the main thread. Tapping
 * a video stores it and opens the renderer chooser. Choosing a renderer sends the video URL and
 * play command from a worker thread, then opens a control dialog with stop and volume buttons.
 * onPause clears the lists and stops the control point and server.
 */
package com.selrinor.tcl.tv1link;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaScannerConnection;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class DlnaActivity extends Activity {
    /**
     * These codes arrive on handler, which is passed to each lister and to the control point; the
     * switch below matches on them.
     */
    public static final int MSG_UPDATE_VIDEO_LIST = 1;
    public static final int MSG_UPDATE_AUDIO_LIST = 2;
    public static final int MSG_UPDATE_IMAGE_LIST = 3;
    public static final int MSG_UPDATE_RENDERER_LIST = 4;
    public static final int MSG_REMOVE_RENDERER_LIST = 5;


    private static final String TAG = "DlnaActivity";

    /**
     * Only videoAdapter is attached to this list. The audio and image adapters are handed to their
     * listers to fill.
     */
    private ListView fileList;

    private ArrayAdapter<VideoMediaEntry> videoAdapter;
    private ArrayAdapter<FileItem> audioAdapter;
    private ArrayAdapter<ImageItem2> imageAdapter;
    private ArrayAdapter<UpnpRendererControl> rendererAdapter;

    private LinearLayout rendererLayout;
    private ListView rendererListView;

    private AlertDialog rendererDialog;

    private VideoStore videoLister;
    private AudioLibrary audioLister;
    private ImageStore imageLister;
    private UpnpControlPoint rendererControlPoint;

    private Dialog controlDialog;

    /**
     * Shared between the click listeners, the control dialog buttons and the worker thread started
     * on a renderer tap.
     */
    private UpnpRendererControl selectedRenderer;
    private VideoMediaEntry selectedVideo;

    private DlnaServer mediaServer;
    private String baseUrl;
    /**
     * Static, and used both as the DlnaServer listening port and in baseUrl, so the URLs sent to
     * renderers point at this server.
     */
    private static int port = 8992;

    /**
     * Constructed without a Looper argument, so it is tied to the thread that creates the
     * activity, which is the main thread. Adapter fills posted from other threads therefore run on
     * the UI thread.
     */
    private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // onPause drops the listers, so an update delivered after it finds null.
                    case MSG_UPDATE_VIDEO_LIST:
                        if (videoLister != null)
                            videoLister.fillAdapter(videoAdapter);
                        break;
                    case MSG_UPDATE_AUDIO_LIST:
                        if (audioLister != null)
                            audioLister.fillAdapter(audioAdapter);
                        break;
                    case MSG_UPDATE_IMAGE_LIST:
                        if (imageLister != null)
                            imageLister.fillAdapter(imageAdapter);
                        break;
                    case MSG_UPDATE_RENDERER_LIST:
                        if (rendererControlPoint != null)
                            rendererControlPoint.fillAdapter(rendererAdapter);
                        else
                            Log.v(TAG, "COntrolPoint is null!");
                        break;
                    // After the control point is disconnected and dropped,
                    // MSG_UPDATE_RENDERER_LIST only logs until onResume creates a new one.
                    case MSG_REMOVE_RENDERER_LIST:
                        Log.v(TAG, "UPDATE_REMOVE_RENDERER_LIST -------!");
                        if(rendererControlPoint != null) {
                            rendererControlPoint.disconnect();
                        }
                        rendererControlPoint = null;
                        break;
                }
            }
        };
    private OnItemClickListener videoClickListener = new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the tapped row's index in videoAdapter.
                selectedVideo = videoAdapter.getItem(position);
                Log.v(TAG, "mSelectedVideo: "+ position);
                // Opening the renderer chooser is the only way selectedVideo is used; the renderer
                // listener takes it from there.
                rendererDialog.show();
            }
        };
    private OnItemClickListener rendererClickListener = new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                selectedRenderer = rendererAdapter.getItem(position);
                // The setVideoUri and play calls run on a worker thread, off the UI thread. Play
                // is sent 600 ms after the URI is set. Any exception from either call is printed
                // and the thread ends.
                new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (selectedVideo != null) {
                                    try {
                                        selectedRenderer.setVideoUri(selectedVideo, baseUrl);
                        Thread.sleep(600);
                                        selectedRenderer.play();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Cleared whether or not the send worked. A later renderer tap
                                // without a new video tap sends nothing but still opens the
                                // control dialog.
                                selectedVideo = null;
                            }
                        }).start();
                // The dialogs switch right away on the UI thread while the worker is still
                // running, so Stop can be pressed before play has been sent.
                rendererDialog.dismiss();
                controlDialog.show();

            }
        };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "DlnaActivity onCreate ");
        // A window flag may be added before setContentView. This one keeps the screen on while the
        // activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlan);
        
        fileList = (ListView) findViewById(R.id.fileList);
        videoAdapter = new ArrayAdapter<VideoMediaEntry>(this, android.R.layout.simple_list_item_1);
        fileList.setAdapter(videoAdapter);
        fileList.setOnItemClickListener(videoClickListener);

        audioAdapter = new ArrayAdapter<FileItem>(this, android.R.layout.simple_list_item_1);
        imageAdapter = new ArrayAdapter<ImageItem2>(this, android.R.layout.simple_list_item_1);

        rendererLayout = new LinearLayout(this);
        rendererLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                                                        LayoutParams.WRAP_CONTENT));                
        rendererListView = new ListView(this);
        rendererAdapter = new ArrayAdapter<UpnpRendererControl>(this,
                                                                android.R.layout.simple_list_item_1);
        rendererListView.setAdapter(rendererAdapter);

        rendererListView.setOnItemClickListener(rendererClickListener);
        rendererLayout.addView(rendererListView);

        // render choose dialog
        rendererDialog = new AlertDialog.Builder(this).setTitle("Choose Renderer")
            .setView(rendererLayout)
            .setNegativeButton(getString(R.string.str_cancel),
                               new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int whichButton) {
                                       rendererDialog.cancel();
                                   }
                               }).create();

        controlDialog = new Dialog(this);
        controlDialog.setContentView(R.layout.dlna_control_dialog);
        controlDialog.setTitle("Player Control");
        // Touching outside no longer closes the dialog; the Stop button dismisses it.
        controlDialog.setCanceledOnTouchOutside(false);
        Button btnStop = (Button) controlDialog.findViewById(R.id.dlna_stop);
        Button btnVolumeUp = (Button) controlDialog.findViewById(R.id.dlna_volume_up);
        Button btnVolumeDown = (Button) controlDialog.findViewById(R.id.dlna_volume_down);
        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stop clears selectedRenderer, so the volume buttons do nothing until a renderer
                // is chosen again.
                if (selectedRenderer != null) {
                    selectedRenderer.stop();

                    controlDialog.dismiss();
                    selectedRenderer = null;
                }
            }
        });

        btnVolumeUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedRenderer != null) {
                    selectedRenderer.volumeUp();
                }
            }
        });
        btnVolumeDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedRenderer != null) {
                    selectedRenderer.volumeDown();
                }
            }
        });

        // The storage scan is requested once per creation, not on every resume.
        scanExternalStorage();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listers are created fresh on every resume because onPause sets them to null; the
        // server below is built from these new instances.
        videoLister = new VideoStore(DlnaActivity.this, handler);
        audioLister = new AudioLibrary(DlnaActivity.this, handler);
        imageLister = new ImageStore(this, handler);
        rendererControlPoint = new UpnpControlPoint(DlnaActivity.this, handler);

        try {
            baseUrl = "http:/" + getLocalAddress() + ":" + port;
            // If the address lookup throws, the catch skips this line, so mediaServer stays null
            // and baseUrl keeps its earlier value.
            mediaServer = new DlnaServer(port, videoLister, audioLister, imageLister);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
	

    @Override
    protected void onPause() {
        super.onPause();
        // The listers, control point and server are released on every pause and rebuilt in
        // onResume. Update messages that arrive in between find null fields and are skipped.
        videoAdapter.clear();
        videoLister = null;
        audioLister = null;
        imageLister = null;
        if (rendererAdapter != null)
            rendererAdapter.clear();
        if (rendererControlPoint != null) {
            rendererControlPoint.disconnect();
        }
        rendererControlPoint = null;

        // Stopping the server here lets the next onResume open a new server on the same port.
        if (mediaServer != null) {
            mediaServer.stop();
        }
        mediaServer = null;
    }

    private InetAddress getLocalAddress() throws UnknownHostException {
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        int ipAddress = wifiManager.getConnectionInfo().getIpAddress();

        return InetAddress.getByName(String.format("%d.%d.%d.%d",
                                                   (ipAddress & 0xff), (ipAddress >> 8 & 0xff),
                                                   (ipAddress >> 16 & 0xff),
                                                   (ipAddress >> 24 & 0xff)));
    }


    private void scanExternalStorage() {
        // The scan is requested for the external storage root path, with no MIME types and no
        // completion callback.
        MediaScannerConnection.scanFile(this,
                                        new String[] {
                                            Environment.getExternalStorageDirectory().getPath()
                                        }, null, null);
    }
}
