/*
 * Shows tabbed lists of videos, music and pictures backed by DlnaService. onCreate reads the
 * starting tab from the launch extras, starts and binds the service, builds the three tabs and
 * selects one. When binding completes, three update broadcasts are sent. onResume can post the
 * ongoing disconnect notification and the connected notification. onPause unbinds and finishes, so
 * an instance is used for only one foreground visit. Back stops the service before closing.
 */
package com.selrinor.tcl.tv1link;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Window;
import android.widget.RemoteViews;
import android.widget.TabHost;

public class DlnaFileActivity extends FragmentActivity {
    private static final String TAG = "TVLinkDlnaFileActivity";

    private static final int NOTIFICATION_PLAY = 1;
    private static final int NOTIFICATION_CONNECTED = 2;
    private static final int NOTIFICATION_DISCONNECT = 3;

    private TabHost                 tabHost;
    private TabFragmentManager      tabManager;
    private NotificationManager notificationManager;

    private int tabIndex = 0;
    private int resumeFlag = 0;
    private Intent launchIntent;
    private Bundle launchExtras;

    /**
     * Static; refreshed from TVLinkActivity.deviceIp on each resume.
     */
    private static String deviceIp = null;
    private static String otherDeviceIp = null;

    public DlnaService service;
    final int initialValue = 0;
    final int secondValue = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "[onCreate] =>");
        Log.v(TAG, "Parent Activity : " + getCallingActivity());

        launchIntent = getIntent();
        launchExtras = launchIntent.getExtras();
        // The launch intent must carry extras. TAB picks the starting tab in addTab order: 0 is
        // video, 1 is music, 2 is pictures, and 0 is used when TAB is absent.
        tabIndex = launchExtras.getInt("TAB", 0);
        Log.v(TAG, "[onCreate] tabIndex : " + tabIndex);

        try{
            Thread.sleep(100);
        } catch(Exception e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(DlnaFileActivity.this, DlnaService.class);
        // Because the service is started as well as bound, it keeps running after the unbind in
        // onPause until stopService is called, as onBackPressed and DisconnCfmActivity do.
        startService(intent);

        try{
            Thread.sleep(150);
        } catch(Exception e) {
            e.printStackTrace();
        }
        
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        // requestFeature must come before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
        setContentView(R.layout.activity_dlna_file);
        
        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        tabHost.setup();

        tabManager = new TabFragmentManager(this, tabHost, android.R.attr.theme);

        tabManager.addTab(tabHost.newTabSpec("VideoFrament").setIndicator(getString(R.string.str_video)),
                                   VideoFileFragment.class, null);
        tabManager.addTab(tabHost.newTabSpec("AudioFrament").setIndicator(getString(R.string.str_music)),
                          AudioFileFragment.class, null);
        tabManager.addTab(tabHost.newTabSpec("ImageFrament").setIndicator(getString(R.string.str_picture)),
                          ImageFileFragment.class, null);

        // Runs after all three tabs are added, so indexes 0 to 2 refer to existing tabs.
        tabHost.setCurrentTab(tabIndex);
        Log.v(TAG, "[onCreate] <=");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "[onPause] =>");

        // Pairs with the bind in onCreate. The finish() that follows keeps this instance from
        // resuming, so each bind is unbound once.
        unbindService(serviceConnection);

        Log.d(TAG, "onPause() cancel NF");
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "[onResume] =>");
        // Read from the extras saved in onCreate. "DoNothing" is used when NFACTION is absent, so
        // no notification is posted.
        String nfAction = launchExtras.getString("NFACTION", "DoNothing");
        Log.v(TAG, "[onResume] NFACTION : " + nfAction);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        handleNotifyAction(nfAction);

        deviceIp = TVLinkActivity.deviceIp;
        Log.d(TAG, "V102 IP = " + deviceIp);

        resumeFlag = 0;

        try{
            Thread.sleep(300);
        } catch(Exception e) {
        }
        Log.v(TAG, "[onResume] <=");
    }

    @Override
    public void onBackPressed() {
        Log.v(TAG, "[onBackPressed]");

        // Stops the service before the activity closes. The unbind then happens in onPause as the
        // activity finishes.
        if(service != null) {
            Log.v(TAG, "[onBackPressed] Call service stop");
            service.stopService();
        }

        super.onBackPressed();

        finish();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
    }

    private boolean handleNotifyAction(String action) {
        Log.v(TAG, "[handleNFAction] action : " + action);
            // compareTo returning 0 means an exact, case-sensitive match with "ShowNF". Any other
            // action posts nothing, and the method returns false either way.
            if(action.compareTo("ShowNF") == 0) {
                Log.v(TAG, "[handleNFAction] ShowNF");
                showDisconnectNotification();
                showConnectedNotification();
            } else {
                Log.v(TAG, "[handleNFAction] Invalid action string.");
            }

            return false;
    }

    @SuppressLint("NewApi")
    private void showConnectedNotification() {
        Log.v(TAG, "[connectedNotify] =>");

        Intent i = new Intent();
        Notification.Builder builder = new Notification.Builder(this);
        
        builder.setSmallIcon(R.drawable.notification_tv_link);   
        builder.setContentTitle(getString(R.string.nf_media_share_connected));
        builder.setContentText(getString(R.string.nf_screen_shown_another));

        Notification notification = builder.build(); 
        
        // Wraps an empty Intent with request code 1 and FLAG_IMMUTABLE; the notification's
        // contentIntent points to it.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 1, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notification.contentIntent = pendingIntent;

        // Id 2 is what DisconnCfmActivity cancels as NOTIFICATION_CONNECTED.
        notificationManager.notify(NOTIFICATION_CONNECTED,notification);
        Log.v(TAG, "[connectedNotify] <=");

    }

    private void showDisconnectNotification() {
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_disconn);
        Intent cancelInt = new Intent(DlnaFileActivity.this, DisconnCfmActivity.class);
        // Request code 1000 keeps this PendingIntent apart from the connected notification's code
        // 1. The button in the custom layout and the notification body both open
        // DisconnCfmActivity.
        PendingIntent cancelPendInt = PendingIntent.getActivity(this, 1000, cancelInt, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.imgBtnNotifyDiscon, cancelPendInt);

        Notification notification = new Notification();  
        notification.contentView = contentView;          
        notification.icon = R.drawable.ic_item_close;        
        // With FLAG_ONGOING_EVENT set, the user cannot swipe the notification away; it stays until
        // it is cancelled by id.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;       

        notification.contentIntent =  cancelPendInt;
        notificationManager.notify(NOTIFICATION_DISCONNECT, notification);  
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder iBinder) {
                DlnaService.LocalBinder binder = (DlnaService.LocalBinder)iBinder;
                service = binder.getService();
                // The fragments fill from the service on these broadcasts.
                sendBroadcast(new Intent(DlnaService.ACTION_UPDATE_VIDEO));
                sendBroadcast(new Intent(DlnaService.ACTION_UPDATE_AUDIO));
                sendBroadcast(new Intent(DlnaService.ACTION_UPDATE_IMAGE));
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.v(TAG, "onServiceDisconnected is called ");
                service = null;
            }
        };
}
