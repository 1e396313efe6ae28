/*
 * Reads a device's firmware version over an HTTP CGI command, lets the user pick a firmware file,
 * confirms the choice, and uploads the file to the same device as a multipart POST. The file comes
 * either from FirmwareFileDialog, shown as soon as the activity opens, or from the system content
 * picker; both paths end in showConfirmDialog. FirmwareUploadTask runs the upload in the
 * background and posts progress and outcome codes to mHandler, which alone updates the progress
 * dialog, alerts and version text on the main thread. After a successful upload and OK, the device
 * link is dropped, either by removing the Wi-Fi P2P group or by switching Wi-Fi off and on, and
 * the activity finishes. The starting Intent must carry the device address, since every request is
 * built from it.
 */
package com.selrinor.tcl.tv1link;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class FirmwareUpgradeActivity extends Activity {
	private final static String TAG = "TVLinkFirmwareUpgradeActivity";
	private FirmwareFileDialog fileDialog;
	/**
	 * Copied from TVLinkActivity.p2pManager on each resume; when null, disconnectWiFi toggles
	 * plain Wi-Fi instead of removing a P2P group.
	 */
	private WifiP2pManager FWUpgrade_v102_P2P_Mgr;
	
	ProgressDialog mUploadProgress;
	
	String mDeviceIP;
	String mFWPath;
	String mfwVersion;
	/**
	 * Written by whichever thread runs sendCommand(String, String) and read by onCreate on the UI
	 * thread; holds the last response line containing "Firmware".
	 */
	String mrtnString;
	
	TextView mVersionInfoTextView;
	Button mCheckUpdatesButton;
	Button mSelectFWButton;
	
	long progress_value;
	
	final int RequestCode_GetFilePath = 1;
	/**
	 * Message codes for mHandler. UpdateProgress carries a value in arg1: -1 shows an
	 * indeterminate dialog, 1 to 100 sets the percentage, and anything above 100 dismisses it.
	 */
	final int UpdateProgress = 1;
	final int ShowDialog = 2;
	final int UpgradeFailed = 3;
	final int UpgradeSucceeded = 4;
	final int StartUpgrade = 5;
	final int NoFwVersion = 6;
	final int GotFwVersion = 7;
	final int UpdateProgressBar = 8;
	
	/**
	 * Both commands are appended verbatim after "command=" in the request URL.
	 */
	final String uploadProgressStringCmd = "CgiCheckUploadProgress";
	final String getfwVersionStringCmd = "SystemCommand+getFirmwareVersion";
	
	private File mPath = new File(Environment.getExternalStorageDirectory() + "//");
	
	/**
	 * Created on the UI thread when the activity is constructed, so messages sent from the upload
	 * task or other threads are handled on the main thread.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch(msg.what){
			case UpdateProgress:
				showProgressDialog(msg.arg1);
				break;
			case ShowDialog:
				showAlertDialog(msg.arg1, msg.arg2, false);
				break;
			case UpgradeFailed:
				showAlertDialog(R.string.error, R.string.upgrade_failed, false);
				break;
			case UpgradeSucceeded:
				showAlertDialog(R.string.info, R.string.upgrade_succeeded, true);
				break;
			case StartUpgrade:
				break;
			case NoFwVersion:
				mVersionInfoTextView.setText(R.string.unknown_version);
				break;
				
			case GotFwVersion:
				// Expects the version text as a String in msg.obj.
				mVersionInfoTextView.setText((String)msg.obj);
				break;
		     default:
		    	 super.handleMessage(msg);
			}
		}
	};
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
        
        setContentView(R.layout.activity_firmware_upgrade);
    	
    	Bundle extra = this.getIntent().getExtras();
    	// Every command and the upload are sent to this address; sendCommand returns "NG" without
    	// a request when it is null.
    	mDeviceIP = extra.getString("DeviceIP");
		
		// Clear it first before checking status
		mrtnString = null;
        // Runs on its own thread and returns nothing here; its only effect visible to this method
        // is a write to mrtnString.
        sendCommand(getfwVersionStringCmd);

        // Give the background request time to fill mrtnString
        try {
        	// Blocks the UI thread for 1.2 s. If no response has arrived by then, mrtnString stays
        	// null and mfwVersion stays unset.
        	Thread.sleep(1200);
        }
        catch(Exception e){
        	e.printStackTrace();
        }
	    
        if(mrtnString!=null){
			// A limit of 3 gives at most three pieces, and the loop keeps only the last. For
			// example, "Firmware:TV:1.0.2" yields "1.0.2", while "Firmware:a:b:c" yields "b:c". A
			// line with no colon is kept whole.
			String[] temp = mrtnString.split(":", 3);
			for (String str : temp) {
				mfwVersion = str;
			}	
        }
        
        Log.d(TAG, "mfwVersion: " + mfwVersion);
        
		// Must run before any upload starts, because it creates mUploadProgress, which the
		// UpdateProgress messages use.
		initUI();
		
		// Gets the version found above, which may be null; choosing a file leads to the same
		// confirmation dialog as the picker path.
		fileDialog = new FirmwareFileDialog(this, mfwVersion, new FirmwareFileDialog.FileSelectListener(){
			@Override
			public void onFileSelected(File file) {
				Log.d(TAG, "file = " + file.getAbsolutePath());
				Log.d(TAG, "FW upgrade selected file " + file.toString());
				showConfirmDialog(file.toString());
			}
			
		});
		
		fileDialog.show();
		
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	// Read again on every resume, so the branch in disconnectWiFi follows the current value
    	// held by TVLinkActivity.
    	FWUpgrade_v102_P2P_Mgr = TVLinkActivity.p2pManager;
    }
    
    @Override
    protected void onPause(){
    	super.onPause();
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A cancelled picker returns null data, which leaves the activity as it is.
    	if(data == null){
    		return;
    	}
		switch (requestCode) {
		case RequestCode_GetFilePath:
			Uri uri = data.getData();
			// The path part of the returned URI is later opened directly as a local File by the
			// upload task.
			String filePath = uri.getPath();
			Log.d(TAG, "File: "+filePath);
			if (filePath != null) {
				if (filePath.length() > 0) {
					showConfirmDialog(filePath);
				} 
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
    
    private void initUI(){
    	findViewById(R.id.FWUpgrdBack_btn).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}
    		
    	});
    	
    	mSelectFWButton = (Button) findViewById(R.id.select_button);

    	mUploadProgress = new ProgressDialog(FirmwareUpgradeActivity.this);
    	mUploadProgress.setIcon(R.drawable.ic_launcher);
    	mUploadProgress.setMax(100);
    	mUploadProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	// Non-cancellable, so it stays up until showProgressDialog receives a value above 100.
    	mUploadProgress.setCancelable(false);
    	
    	mSelectFWButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {	
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("*/*");
				startActivityForResult(intent, RequestCode_GetFilePath);
			}
    		
    	});
    }
    
    private void showConfirmDialog(final String filePath) {
		final FirmwareUpgradeActivity self = FirmwareUpgradeActivity.this;
		AlertDialog confirmDialog = new AlertDialog.Builder(self)
		.setTitle(R.string.fw_updates)
		.setIcon(R.drawable.ic_launcher)
		.setMessage(R.string.fw_upgrade_confirm)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Start firmware upgrade and get progress
				sendCommand(uploadProgressStringCmd);
				
				try {
		        	// Blocks the UI thread for one second after the progress command is sent and
		        	// before the upload begins.
		        	Thread.sleep(1000);
		        }
		        catch(Exception e){
		        	e.printStackTrace();
		        }
	            // The host and file path arrive in upload as args[0] and args[1].
	            new FirmwareUploadTask().execute(mDeviceIP, filePath);
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Cancelling also closes the activity, not just the dialog.
				self.finish();
			}
		})
		.create();
		
		confirmDialog.show();
		
		// Looks up framework view ids by name. getIdentifier returns 0 when a name is absent, so
		// findViewById gives null, the color call throws, and the catch leaves the dialog with its
		// default look.
		try{
			Resources dialogres = confirmDialog.getContext().getResources();
			int dividerId = dialogres.getIdentifier("titleDivider", "id", "android");
			int alertId = dialogres.getIdentifier("alertTitle", "id", "android");
			TextView alertText = (TextView) confirmDialog.getWindow().getDecorView().findViewById(alertId);
			alertText.setTextColor(0xFFF7B400);
			View view = confirmDialog.getWindow().getDecorView().findViewById(dividerId);
			view.setBackgroundColor(0xFFF7B400);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
	}
    

    
    /**
     * Runs the request on a new thread and discards its result string.
     */
    private void sendCommand(final String cmd) {
		new Thread() {
			@Override
			public void run() {
				sendCommand(mDeviceIP, cmd);
			}
		}.start();
	}
    
    /**
     * Returns "NG" followed by every response line with no separators, so lines "A" and "B" give
     * "NGAB". Any failure leaves just "NG". Only a connect timeout is set.
     */
    private String sendCommand(String ip, String cmd) {
		if(ip == null) {
			Thread.dumpStack();
			Log.d(TAG, "sendcmd to " + ip + " responding : " + "NG" + " ,command " + cmd);
			return "NG";
		}
		
		String result = "NG";
		String url_str = "http://" + ip
				+ "/cgi-bin/web.cgi?command=" + cmd;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(url_str);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(1000);
			InputStream input = new BufferedInputStream(conn.getInputStream());
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(input));
			String line = null;

			do {
				line = reader.readLine();
				if (line != null) {
					// Later matching lines overwrite earlier ones.
					if (line.contains("Firmware")){
							mrtnString = line;
					}
					
					result += line;
				}
			} while (line != null);
		} catch (SocketTimeoutException e) {
			Log.e(TAG, "sendcommand timeout: " + e.getMessage());
		} catch (IOException e) {
			Log.e(TAG, "sendcommand IOException: " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "sendcommand Exception: " + e.getMessage());
		} finally {
			if (conn != null)
				conn.disconnect();
		}

		Log.d(TAG, "sendcmd to " + ip + " responding : " + result + " ,command " + cmd);
		return result;
	}
    private class FirmwareUploadTask extends AsyncTask<String, Object, Integer> {
    	final int successCode = 0;
    	final int failureCode = 1;
    	/**
    	 * Set from the entity before the request executes, so the progress listener can divide by
    	 * it.
    	 */
    	long contentLength;
    	
    	@Override
    	protected void onPreExecute() {
    	}
    	
		@Override
		protected Integer doInBackground(String... args) {
			return upload(args);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			onUploadFinished(result);
		}

		@Override
		protected void onProgressUpdate(Object... update) {
			Integer[] progress = {(Integer)update[0]};
			updateProgress(progress);
		}

		protected Integer upload(String... args) {
			// -1 makes showProgressDialog show the dialog in indeterminate mode before any bytes
			// are sent.
			mHandler.obtainMessage(UpdateProgress, -1, 0).sendToTarget();
			int result = successCode;
			String host = args[0];
			String path = args[1];
			Log.d(TAG, "IP: " + host + ", Path: " + path);
			
			HttpClient client = new DefaultHttpClient();
            HttpContext context = new BasicHttpContext();
            HttpPost httppost = new HttpPost("http://" + host + "/cgi-bin/web.cgi");
            HttpResponse response;
			try {
				ProgressMultipartEntity multipartContent = 
						new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
                    @Override
                    public void onProgress(long bytesUploaded) {
                        // For example, 512 of 2048 bytes gives 0.25, which becomes 25. If
                        // contentLength is negative, the percentage is negative and
                        // showProgressDialog ignores it.
                        float percentageUploaded = ((float)bytesUploaded) / contentLength;
                        Integer[] values = {(int)(percentageUploaded*100)};
                        publishProgress(values);
                    }
                });
				
				multipartContent.addPart("uploaded_file", new FileBody(new File(path)));
		        contentLength = multipartContent.getContentLength();
				httppost.setEntity(multipartContent);
				
				// The result stays successCode whenever the request completes, whatever the HTTP
				// status; only an exception sets failureCode.
				response = client.execute(httppost, context);
				String responseStr = EntityUtils.toString(response.getEntity());
				
				// These are the request's headers, not the response's.
				for (Header header : httppost.getAllHeaders()) {
					Log.d(TAG, "Header: " + header.toString());
				}
				Log.d(TAG, "Response: " + responseStr);
            } catch (Exception e) {
				e.printStackTrace();
				result = failureCode;
            }
			// Runs on both the success and failure paths.
			client.getConnectionManager().shutdown();
			
			return result;
		}
		
		protected void updateProgress(Integer... values) {
			// Called on the UI thread from onProgressUpdate, but still routed through mHandler so
			// all dialog changes go through one place.
			mHandler.obtainMessage(UpdateProgress, values[0], 0).sendToTarget();
		}

		protected void onUploadFinished(Integer result) {
	    	// 101 dismisses the progress dialog before the result alert appears.
	    	mHandler.obtainMessage(UpdateProgress, 101, 0).sendToTarget();
			if (result == failureCode) {
				mHandler.obtainMessage(UpgradeFailed).sendToTarget();
			} else {
				mHandler.obtainMessage(UpgradeSucceeded).sendToTarget();
			}
		}
    }
    
    private void showProgressDialog(int progress){
    	// A value of 0, or any value below -1, changes nothing, so a first 0% update leaves the
    	// dialog indeterminate.
    	if(progress == -1){
    		mUploadProgress.setIndeterminate(true);
    		mUploadProgress.show();
    	}
    	else if(progress>0 && progress<=100){
    		mUploadProgress.setIndeterminate(false);
    		mUploadProgress.setProgress(progress);
    	}
    	else if(progress>100){
    		mUploadProgress.dismiss();
    	}
    }
    
    /**
     * finishActivity is true only for the success alert, so only that path disconnects and closes
     * the activity.
     */
    private void showAlertDialog(int title, int msg, final boolean finishActivity){
    	AlertDialog confirmDialog = new AlertDialog.Builder(this)
		.setTitle(title)
		.setIcon(R.drawable.ic_launcher)
		.setMessage(msg)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(finishActivity){
					try {
						// The sleeps around disconnectWiFi run on the UI thread and hold the
						// screen for at least 0.8 s, plus the time disconnectWiFi itself takes.
						Thread.sleep(300);
					}
					catch(Exception e){
						e.printStackTrace();
					}
					disconnectWiFi();
					try {
						Thread.sleep(500);
					}
					catch(Exception e){
						e.printStackTrace();
					}
					
					FirmwareUpgradeActivity.this.finish();
				}
			}
		}).create();
    	confirmDialog.show();
    	
		try{
			Resources dialogres = confirmDialog.getContext().getResources();
			int dividerId = dialogres.getIdentifier("titleDivider", "id", "android");
			int alertId = dialogres.getIdentifier("alertTitle", "id", "android");
			TextView alertText = (TextView) confirmDialog.getWindow().getDecorView().findViewById(alertId);
			alertText.setTextColor(0xFFF7B400);
			View view = confirmDialog.getWindow().getDecorView().findViewById(dividerId);
			view.setBackgroundColor(0xFFF7B400);
		}
		catch(Exception e){
			e.printStackTrace();
		}
    }
	
	private void disconnectWiFi(){
		if(FWUpgrade_v102_P2P_Mgr == null){
			// No P2P manager: restart WiFi by toggling it off and on
			WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
		    // setWifiEnabled is called again each second until isWifiEnabled reports false, at most
		    // 5 times, on the UI thread.
		    int tries = 0;
		    // Runs at least once and stops when Wi-Fi reports disabled or after five attempts,
		    // each followed by a one-second sleep on the UI thread.
		    do {
		    	wifiMgr.setWifiEnabled(false); 
		    	Log.d(TAG, "P2P mgr is null, disable Wifi!");
				try {
					Thread.sleep(1000);
				}
				catch(Exception e){
					e.printStackTrace();
				}
		    }
		    while (wifiMgr.isWifiEnabled() != false && ++tries < 5);
		    
            tries = 0;
            // Re-enables Wi-Fi up to five times, one second apart, and stops as soon as it reports
            // enabled.
            while(tries++ < 5)
            {
            	Log.d(TAG, "Disable Wifi!");
            	wifiMgr.setWifiEnabled(true); 
                try {
                    Thread.sleep(1000);    //1000 milliseconds = 1 second
                }
                catch(Exception e){
                    e.printStackTrace();
            	}
                if(wifiMgr.isWifiEnabled() == true)
                	break;
            }
            Log.d(TAG, "Restart WiFi OK!");
            							
		}
		else{
			try {
				// Uses the channel and listener held by TVLinkActivity; any exception is only
				// printed.
				FWUpgrade_v102_P2P_Mgr.removeGroup(TVLinkActivity.p2pChannel, TVLinkActivity.actionListener);
			}
			catch(Exception e){
				e.printStackTrace();
			}
			Log.d(TAG, "Disconnect WiFiP2PManager!!!");
		}    	
    }

}
