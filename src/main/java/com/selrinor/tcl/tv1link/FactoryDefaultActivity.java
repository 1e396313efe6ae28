/*
 * Lets the user restore a networked device to factory settings. A button opens a confirmation
 * dialog. OK sends the restore command as an HTTP GET from a background thread to the IP passed in
 * the launch extras. When that request returns or fails, the worker posts MSG_RESTORE_DONE to the
 * main-thread handler, which shows a rebooting notice whose OK finishes the activity.
 */
package com.selrinor.tcl.tv1link;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class FactoryDefaultActivity extends Activity {
	static final String TAG = "MainActivity";
	/**
	 * The caller must put the target device IP under this key; onCreate reads it into deviceIp.
	 */
	static final String EXTRA_DEVICE_IP = "DeviceIP";
	
	Button restoreButton;
	
	final int MSG_RESTORE_DONE = 1;
	
	String deviceIp = null;
	String statusText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_factory_default);
		
		deviceIp = getIntent().getExtras().getString(EXTRA_DEVICE_IP);

		bindRestoreButton();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void bindRestoreButton() {
		restoreButton = (Button)findViewById(R.id.restore_burron);
		restoreButton.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmRestore();
			}
		});
	}
	
	private void confirmRestore() {
		AlertDialog dialog = new AlertDialog.Builder(this)
    		.setTitle(R.string.factory_default)
    		.setIcon(R.drawable.ic_launcher)
    		.setMessage("Are you sure to restore factory settings?")
    		.setPositiveButton(android.R.string.ok, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The request runs on a background thread, because Android rejects network calls
				// on the main thread.
				restoreDeviceAsync(deviceIp);
			}
        })
        .setNegativeButton(android.R.string.cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
			})
    		.create();
        
		dialog.show();
	}
	
	private void showMessageDialog(int titleId, int messageId, final boolean quit) {
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(titleId)
			.setIcon(R.drawable.ic_launcher)
			.setMessage(messageId)
			.setPositiveButton(android.R.string.ok, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					if(quit)
						finish();
				}
			}).create();
		dialog.show();
	}

	/**
	 * Created on the main thread, so messages posted by the restore worker show their dialog on
	 * the UI thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_RESTORE_DONE:
				// Passing quit as true makes the dialog's OK button finish the activity.
				showMessageDialog(R.string.info, R.string.system_rebooting, true);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	
	/**
	 * Returns "" for a null IP and dumps the stack. Otherwise it joins every response line with
	 * the line breaks removed, so "OK\nDONE" becomes "OKDONE". An exception returns whatever was
	 * read before it.
	 */
	private String sendCommand(String ip, String command) {
		if (ip == null) {
			Thread.dumpStack();
			return "";
		}
		
		HttpURLConnection conn = null;
		String commandAddress = "http://" + ip + "/cgi-bin/web.cgi?command="+command;
		String result = "";
		try {
			URL url = new URL(commandAddress);
			conn = (HttpURLConnection) url.openConnection();
			InputStream is = new BufferedInputStream(conn.getInputStream());
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			String inputLine = "";
			do {
				inputLine = br.readLine();
				if (inputLine != null)
					result += inputLine;
			} while (inputLine != null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			conn.disconnect();
		}
		return result;
	}
	
	private void sendCommandNoReply(String ip, String command) {
		HttpURLConnection conn = null;
		String commandAddress = "http://" + ip + "/cgi-bin/web.cgi?command="+command;
		try {
			URL url = new URL(commandAddress);
			conn = (HttpURLConnection) url.openConnection();
			// getInputStream sends the request and waits at most 1000 ms per read for the reply.
			// The body is never read, and a timeout or error is only printed.
			conn.setReadTimeout(1000);
			conn.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			conn.disconnect();
		}
	}
	
	private void restoreDeviceAsync(final String ip) {
		new Thread() {
			public void run() {
				sendCommandNoReply(ip, "SystemCommand+restoreToDefault");
				// Posted once the request attempt ends, whether it succeeded or not, so the
				// rebooting notice always follows a confirmed restore.
				handler.sendMessage(Message.obtain(handler, MSG_RESTORE_DONE));
			}
		}.start();
	}
}
