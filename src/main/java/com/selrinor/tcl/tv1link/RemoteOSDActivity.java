/*
 * Lets the user read and change a remote device's video zoom over HTTP. onCreate takes the device
 * IP from the intent extras, queries the current zoom, and wires a seek bar and a submit button.
 * The bar's 0..10 steps map to 90..100 percent, and the button sends that value as a set command.
 * Each command runs on its own thread through sendCommand, which calls sendRequest and posts the
 * reply to resultHandler on the main thread. The handler moves the bar for a query reply or shows
 * a result dialog for a set reply; after a successful set, confirming drops the connection,
 * through Wi-Fi or Wi-Fi P2P, and closes the screen.
 */
package com.selrinor.tcl.tv1link;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class RemoteOSDActivity extends Activity {
	
	/**
	 * Tag for every log line this screen writes.
	 */
	final String logTag = "TVLinkRemoteOSD";
	
	// Handler message type
	private final int MSG_ZOOM_QUERIED = 0;
	/**
	 * Handler code for a set-command reply; query replies use MSG_ZOOM_QUERIED instead.
	 */
	private final int MSG_ZOOM_SET = 1;
	
	
	// Seek bar progress [0...10] plus this offset gives the zoom percentage
	private static final int ZOOM_OFFSET = 90;
	
	/**
	 * 100 percent means zoom off: submit sends CMD_SET_ZOOM_OFF for it. It is also the starting
	 * pendingZoom, so submitting before the bar has moved turns zoom off.
	 */
	private static final int DEFAULT_ZOOM = 100;	
	private SeekBar zoomSeekBar;
	private Button submitButton;
	private ImageButton backButton;
	
	/**
	 * Written by the seek bar listener and read by the submit button, so it holds 90..100 once the
	 * bar has moved.
	 */
	private int pendingZoom = DEFAULT_ZOOM;
	private TextView zoomText = null;
	
	// Intent extra key of the device IP
	private static final String DEVICE_IP_KEY = "DeviceIP";
	
	//cmd to V102
	final String CMD_GET_ZOOM = "CgiGetVideoZoom";
	/**
	 * The percentage is appended to this prefix, e.g. pendingZoom 95 gives
	 * "CgiSetVideoZoom:$[ON]:95". sendCommand therefore matches set-on commands with contains
	 * rather than by identity.
	 */
	final String CMD_SET_ZOOM_ON = "CgiSetVideoZoom:$[ON]:";
	final String CMD_SET_ZOOM_OFF = "CgiSetVideoZoom:$[OFF]";
	
	/**
	 * Static and written in onCreate, then read by the worker threads. While it is null,
	 * sendCommand's threads send nothing.
	 */
	private static String deviceIp = null;
	/**
	 * The reply of the message being handled; each worker thread sends its own reply in its
	 * message, so a later command cannot overwrite it.
	 */
	private static String lastResponse = null;
	
	/**
	 * Raw text of the last query reply, shown as-is in zoomText.
	 */
	private static String previousZoom = null;
	private static int videoZoom = 0;
	
	/**
	 * Copied from TVLinkActivity on each resume. Null selects the Wi-Fi restart path when a
	 * successful set is confirmed.
	 */
	private static WifiP2pManager p2pManager = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// The action bar feature has to be requested before setContentView; it is then hidden
		// straight away.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		getActionBar().hide();
		
		setContentView(R.layout.activity_setting_remote_osd);
		
		Bundle extra = this.getIntent().getExtras();
	    if (extra != null){
	        	// Extras without a "DeviceIP" entry leave deviceIp null, so no command is sent.
	        	this.deviceIp = (String)extra.get("DeviceIP");
	    }else{
			Toast.makeText(RemoteOSDActivity.this,getString(R.string.v102_not_found), Toast.LENGTH_SHORT).show();
			this.finish();		
		}			
		
		
		backButton = (ImageButton)findViewById(R.id.btnBack_osd);		
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// go back to main activity
				RemoteOSDActivity.this.finish();
			}
		});	
		
		// Get the current video zoom first
		sendCommand(CMD_GET_ZOOM);

		// These lookups run after the query thread has started. The reply is handled on the main
		// thread only after onCreate returns, so the handler finds these fields set.
		zoomSeekBar = (SeekBar)findViewById(R.id.sb_zoom);
		submitButton = (Button)findViewById(R.id.btn_submit);
		zoomText = (TextView)findViewById(R.id.tv_zoom);
		
		// Zoom seek bar progress goes from 0 to 10
		zoomSeekBar.setMax(10);
		// Only progress changes matter here; the touch start and stop callbacks do nothing.
		zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // E.g. progress 5 gives 95. The listener also runs when the handler's setProgress
                // changes the value, so a queried zoom updates pendingZoom as well.
                pendingZoom = progress + ZOOM_OFFSET;
                zoomText.setText(String.valueOf(pendingZoom));
			}			
		});
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	            // Exactly 100 sends the off command; any other value sends the on command with the
	            // percentage.
	            if (pendingZoom == DEFAULT_ZOOM)
	            	sendCommand(CMD_SET_ZOOM_OFF);
	            else {
	            	sendCommand(CMD_SET_ZOOM_ON + String.valueOf(pendingZoom));	            
	            }
			}
		});		
	    
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Picks up TVLinkActivity's current manager on each resume, before any set reply can
		// arrive.
		p2pManager = TVLinkActivity.p2pManager;
	}
		
	/**
	 * Built on the main thread, so handleMessage runs there and may touch views. Each message
	 * carries its own reply in obj.
	 */
	Handler resultHandler = new Handler(){
		public void handleMessage(Message msg)	{
			lastResponse = (String) msg.obj;
			switch (msg.what){
			case MSG_ZOOM_QUERIED:
				previousZoom = lastResponse;
				
				// The reply must be a bare integer. Anything else, such as the empty body of a
				// failed request, leaves the bar and the text as they are.
				try {videoZoom = Integer.parseInt(lastResponse);} catch (NumberFormatException e) {e.printStackTrace(); break;}
				Log.d(logTag, "OldvideoZoomPercentage = "+videoZoom);			 
				zoomText.setText(previousZoom);
				// E.g. reply "95" gives progress 5; SeekBar clamps values outside 90..100 to its
				// 0..10 range.
				zoomSeekBar.setProgress(videoZoom - ZOOM_OFFSET);				
				break;
				
			case MSG_ZOOM_SET:
				// Only an exact "OK" counts as success. sendRequest returns "" on failure, so a
				// failed request takes the failure dialog.
				if (lastResponse.equals("OK")) {
					AlertDialog.Builder dlg = new AlertDialog.Builder(RemoteOSDActivity.this);
					dlg.setTitle("TV Link");
					TextView tv = new TextView(RemoteOSDActivity.this);
					tv.setText(getString(R.string.remote_osd_submit));
					tv.setGravity(Gravity.CENTER_VERTICAL);
					tv.setPadding(30,30,0,0);
					tv.setTextSize(18);
					dlg.setView(tv);
			        dlg.setIcon(R.drawable.ic_launcher);
					dlg.setCancelable(false);
					dlg.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Without a P2P manager the link is dropped by switching Wi-Fi off and
							// then back on.
							if (p2pManager == null) {
								// Restart Wi-Fi to drop the connection to the device
								WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
								// Runs on the main thread, blocking it for one second per pass
								// until Wi-Fi reports the target state, for at most 5 passes.
								int tries = 0;
								do {
									wifiManager.setWifiEnabled(false);	
									try {Thread.sleep(1000);} catch (Exception e) {e.printStackTrace();}
								} while(wifiManager.isWifiEnabled() && ++tries < 5);
								tries = 0;
								do {
									wifiManager.setWifiEnabled(true);
									try {Thread.sleep(1000);} catch (Exception e) {e.printStackTrace();}
								} while(!wifiManager.isWifiEnabled() && ++tries < 5);
								
							} else {
								// Removes the Wi-Fi P2P group using the channel and listener held
								// by TVLinkActivity; any exception is logged and the screen still
								// closes.
								try {p2pManager.removeGroup(TVLinkActivity.p2pChannel, TVLinkActivity.actionListener);} catch(Exception e) {e.printStackTrace();}
								Log.d(logTag,"Disconnect WiFiP2PManager");
							}
							RemoteOSDActivity.this.finish();
						}
					});
					AlertDialog alertDialog = dlg.create(); 
					alertDialog.show();
					// Restyles the title and divider by looking up platform view ids by name. If
					// an id is not found, the null view throws, the exception is caught, and the
					// dialog keeps its default look.
					try {
						Resources resources = alertDialog.getContext().getResources();
						int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");  
						TextView alertTitle = (TextView) alertDialog.getWindow().getDecorView().findViewById(alertTitleId);
						alertTitle.setTextColor(0xFFF7B400);
						int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");  
						View titleDivider = alertDialog.getWindow().getDecorView().findViewById(titleDividerId);
						titleDivider.setBackgroundColor(0xFFF7B400);
					} catch (Exception e) {
						e.printStackTrace();
					}		
				} else {					
					// Failure dialog; its OK button also closes the screen, without touching the
					// connection.
					AlertDialog.Builder dlg = new AlertDialog.Builder(RemoteOSDActivity.this);
					dlg.setTitle("TV Link");
					TextView tv = new TextView(RemoteOSDActivity.this);
					tv.setText(getString(R.string.remote_osd_set_failed));
					tv.setGravity(Gravity.CENTER_VERTICAL);
					tv.setPadding(30,30,0,0);
					tv.setTextSize(18);
					dlg.setView(tv);
			        dlg.setIcon(R.drawable.ic_launcher);
					dlg.setCancelable(false);
					dlg.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							RemoteOSDActivity.this.finish();
						}
					});
					AlertDialog alertDialog = dlg.create(); 
					alertDialog.show();
					try {
						Resources resources = alertDialog.getContext().getResources();
						int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");  
						TextView alertTitle = (TextView) alertDialog.getWindow().getDecorView().findViewById(alertTitleId);
						alertTitle.setTextColor(0xFFF7B400);
						int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");  
						View titleDivider = alertDialog.getWindow().getDecorView().findViewById(titleDividerId);
						titleDivider.setBackgroundColor(0xFFF7B400);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Each call starts its own thread, which sends the reply to the handler in the message's obj.
	 */
	private void sendCommand(String command) {
		// One thread per call, so replies can arrive in any order; the handler tells them apart by
		// message code.
		new Thread()
		{
			public void run() {
				if (deviceIp != null) {				
					String response = sendRequest(deviceIp,command);
					Log.d(logTag,"sendcmd result : " + response);
					
					// The identity test matches because callers pass this same constant field.
					// Set-on commands are built by concatenation, so they are matched with
					// contains.
					if (command == CMD_GET_ZOOM) {
						resultHandler.sendMessage(Message.obtain(resultHandler, MSG_ZOOM_QUERIED, response));
					} else if ((command == CMD_SET_ZOOM_OFF) || (command.contains(CMD_SET_ZOOM_ON))) {
						resultHandler.sendMessage(Message.obtain(resultHandler, MSG_ZOOM_SET, response));
					}
				}
			}
		}.start();
	}	

	/**
	 * Builds the CGI URL from ip and cmd and joins the reply lines with no separator. Only the
	 * connect step has the 1 s timeout. A null ip or any exception yields "" or whatever was read
	 * up to the failure; the connection is always disconnected.
	 */
	private String sendRequest(String ip, String cmd) {
		String result="";
		HttpURLConnection connection = null;		
		if (null == ip) {
			Thread.dumpStack();
		} else {
			try {
				URL url = new URL("http://"+ip+"/cgi-bin/web.cgi?command="+cmd);
				connection = (HttpURLConnection)url.openConnection();
				connection.setConnectTimeout(1000);
		        InputStream in = connection.getInputStream();
		        BufferedInputStream bufferStream = new BufferedInputStream(in);
		        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bufferStream));
		        String line;
		        // Lines are joined bare, so a reply of "9" and "5" on two lines becomes "95".
		        while ((line = bufferedReader.readLine()) != null) {result += line;}
			} catch (SocketTimeoutException e){
				Log.e(logTag, "sendcommand timeout: "+e.getMessage());
			} catch (IOException e) {
				Log.e(logTag, "sendcommand IOException: "+e.getMessage());
			} catch (Exception e) {
		        Log.e(logTag, "sendcommand Exception: "+e.getMessage());
		    } finally {   
		        if(connection != null) connection.disconnect();   
		    }   
		}
		Log.d(logTag,"sendcmd to " + ip + " responding " + result + " command " + cmd);
		return result;
	}

}
