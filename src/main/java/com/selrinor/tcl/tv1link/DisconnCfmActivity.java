/*
 * Shows a confirmation dialog that lets the user end the TV link session. The activity binds to
 * DlnaService when it is created and shows the dialog on resume. Yes unbinds, stops the bound
 * service, cancels the three session notifications, broadcasts a disconnect-done intent and
 * finishes. No only unbinds and finishes. bindState is shared by both buttons and onDestroy so
 * that each binding is released once.
 */
package com.selrinor.tcl.tv1link;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class DisconnCfmActivity extends Activity {
    private static final String TAG = "TVLinkDisconnCfmActivity";

    private static final int NOTIFICATION_PLAY = 1;
    private static final int NOTIFICATION_CONNECTED = 2;
    private static final int NOTIFICATION_DISCONNECT = 3;

    /**
     * Set by serviceConnection once binding completes, and null until then. The Yes button checks
     * it for null, because binding is asynchronous and a quick tap can come before the callback.
     */
    public DlnaService service;
    /**
     * Static, and overwritten from TVLinkActivity.p2pManager on every resume.
     */
    private static WifiP2pManager p2pManager = null;

    private NotificationManager notificationManager;
    private AlertDialog dialog;

    /**
     * 1 while bound and 0 after unbinding. It is checked before every unbindService call, because
     * unbinding a connection that is no longer registered throws IllegalArgumentException.
     */
    private int bindState = 0;

    private ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder iBinder) {
                // The cast expects DlnaService to hand out its LocalBinder; getService gives the
                // instance the Yes button stops.
                DlnaService.LocalBinder binder = (DlnaService.LocalBinder)iBinder;
                service = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                service = null;
            }
        };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        Intent launch = new Intent(DisconnCfmActivity.this, DlnaService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. Binding is asynchronous, so
        // service stays null until onServiceConnected runs.
        bindService(launch, serviceConnection, Context.BIND_AUTO_CREATE);
        bindState = 1;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // The Yes handler uses this manager. The dialog is only shown from onResume, so the
        // manager is always set before a click.
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        p2pManager = TVLinkActivity.p2pManager;

        // A resume shows the dialog again only when none is showing.
        if(dialog == null || !dialog.isShowing()) {
            showDisconnectDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
        if(bindState != 0) {
            unbindService(serviceConnection);
        }
        bindState = 0;
    }

    private void showDisconnectDialog() {
        // Because setCancelable(false) is set, the back key cannot dismiss the dialog. Both
        // buttons end in finish(), so the activity closes whichever one is chosen.
        dialog = new AlertDialog.Builder(this)
            .setTitle(getString(R.string.str_disconnect))
            .setCancelable(false)
            .setIcon(R.drawable.ic_launcher)
            .setMessage(getString(R.string.discon_v102))
            .setPositiveButton(getString(R.string.str_yes), new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.v(TAG, "[disconnectPeer] Yes");
                        Log.v(TAG, "[disconnectPeer] =>");
                        // A voluntary unbind does not trigger onServiceDisconnected, so service
                        // still points at the instance that is stopped just below.
                        if(bindState != 0) {
                            unbindService(serviceConnection);
                        }
                        bindState = 0;

                        if(service != null) {
                            Log.v(TAG, "[disconnectPeer] Call service stop");
                            service.stopService();
                        }

                        // Ids 2 and 3 are the ones DlnaFileActivity posts under the same names.
                        // Cancelling them also removes the ongoing disconnect notification.
                        notificationManager.cancel(NOTIFICATION_PLAY);
                        notificationManager.cancel(NOTIFICATION_CONNECTED);
                        notificationManager.cancel(NOTIFICATION_DISCONNECT);
                        // Any receiver registered for this action learns that the session was
                        // ended from here.
                        sendBroadcast(new Intent("com.selrinor.tcl.tvlink.disconnectdone"));
                        finish();
                    }
                })
            .setNegativeButton(getString(R.string.str_no), new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.v(TAG, "[disconnectPeer] No");
                        if(bindState != 0) {
                            unbindService(serviceConnection);
                        }
                        bindState = 0;

                        finish();
                    }
                })
            .show();

        // The title and divider views are looked up by their framework id names. If a name is
        // missing, getIdentifier returns 0 and findViewById returns null. The setter then throws,
        // the catch absorbs it, and the dialog keeps its default look.
        try {
            Resources resources = dialog.getContext().getResources();
            int titleId = resources.getIdentifier("alertTitle", "id", "android");
            TextView titleView = (TextView)dialog.getWindow().getDecorView().findViewById(titleId);
            titleView.setTextColor(0xfff7b400);
        
            int dividerId = resources.getIdentifier("titleDivider", "id", "android");
            View divider = dialog.getWindow().getDecorView().findViewById(dividerId);
            divider.setBackgroundColor(0xfff7b400);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
