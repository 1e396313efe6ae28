/*
 * Shows facts about a remote device: its MAC address, taken from the intent extras, and its
 * firmware version, fetched over HTTP. onCreate reads "DeviceIP" and "v102MacAddr", and
 * loadDeviceInfo then starts worker threads. Each fetch method calls sendRequest on its own
 * thread, cuts a value out of the reply, and posts it to messageHandler on the main thread. Only
 * the version and reboot messages change the screen; the other codes are received and ignored. A
 * confirm dialog leads to setP2pStatus, whose MSG_REBOOT message opens a dialog that closes the
 * screen.
 */
package com.selrinor.tcl.tv1link;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class SystemSetupActivity extends Activity {
    /**
     * Filled from the MSG_VERSION reply.
     */
    TextView versionText;
    Switch p2pSwitch;
    private String logTag = "TVLinkInformation";
    
    /**
     * One message code per fetch; messageHandler acts only on MSG_VERSION and MSG_REBOOT.
     */
    final int MSG_SYSTEM_CONTROL = 1;
    final int MSG_NETWORK_ID = 2;
    final int MSG_VERSION = 3;
    final int MSG_HDCP_STATUS = 4;
    final int MSG_NETWORK_STATE = 5;
    final int MSG_VIDEO_INPUT = 6;
    final int MSG_VIDEO_OUTPUT = 7;
    final int MSG_VIDEO_MODE = 8;
    final int MSG_VIDEO_RESOLUTION = 9;
    final int MSG_WLAN_SSID = 10;
    final int MSG_P2P_STATUS = 11;
    final int MSG_REBOOT = 12;
    
    // Using firmware version as V102 by default
    private String firmwareVersion = "V102";
    boolean p2pEnabled = false;
    
    /**
     * Taken from the "DeviceIP" extra and passed to every fetch thread.
     */
    String deviceIp = null;
    String macAddress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        getActionBar().hide();
        
        setContentView(R.layout.activity_setting_info);
        
        versionText = (TextView)findViewById(R.id.textView_version);

        //get bundle
        Bundle ipBundle = this.getIntent().getExtras();
        // A missing IP shows a toast and asks to finish. The rest of onCreate still runs; with a
        // null ip, sendRequest returns "" without connecting.
        String getDeviceIP = ipBundle.getString("DeviceIP");
        if (getDeviceIP == null){
        	Toast.makeText(SystemSetupActivity.this,getString(R.string.v102_not_found), Toast.LENGTH_SHORT).show();
        	this.finish();
        }
        deviceIp = ipBundle.getString("DeviceIP");
        
        TextView textViewMAC = (TextView)findViewById(R.id.textView_MAC); 
        //get bundle
        Bundle macBundle = this.getIntent().getExtras();
        // Same check for the MAC address extra, read from the same extras bundle.
        String getv102MacAddr = macBundle.getString("v102MacAddr");
        if (getv102MacAddr == null){
        	Toast.makeText(SystemSetupActivity.this,getString(R.string.v102_not_found), Toast.LENGTH_SHORT).show();
        	this.finish();
        }
        macAddress = macBundle.getString("v102MacAddr");
        
        // GetSystemControl and the firmware version are requested here. The handler treats
        // MSG_SYSTEM_CONTROL as a no-op and shows the version.
        loadDeviceInfo();
        
        // The MAC comes straight from the extra; no request is made for it.
        textViewMAC.setText(macAddress);
        Log.d(logTag,"get bundle string " + ipBundle.getString("DeviceIP") + " ,MAC address " + macAddress);

        ImageButton backButton = (ImageButton)findViewById(R.id.btnBack_info);
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // go back to main activity
                SystemSetupActivity.this.finish();
            }
        });
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    /**
     * Created on the main thread, so handleMessage runs there and can update views.
     */
    Handler messageHandler = new Handler(){
    	public void handleMessage(Message message) {
    		switch(message.what){
                case MSG_SYSTEM_CONTROL:
                    break;
                case MSG_NETWORK_ID:
                    break;
                case MSG_VERSION:
                    // Replaces the default "V102" with the text from the version fetch.
                    firmwareVersion = (String)message.obj;
                    versionText.setText(firmwareVersion);
                    break;
                case MSG_HDCP_STATUS:
                    break;
                case MSG_NETWORK_STATE:
                    break; 
                case MSG_VIDEO_INPUT:
                    break; 
                case MSG_VIDEO_OUTPUT:
                    break; 
                case MSG_VIDEO_MODE:
                    break; 
                case MSG_VIDEO_RESOLUTION:
                    break;
                case MSG_WLAN_SSID:
                    break;
                case MSG_P2P_STATUS:
                    break;
                case MSG_REBOOT:
                	// quit is true, so pressing OK also closes this screen.
                	showResultDialog(R.string.info, R.string.system_rebooting, true);
                	break;
                default:
                	// Codes not listed above go to the base Handler.
                	super.handleMessage(message);    			
    		}
    	};    	
    };    
    
	/**
	 * The two requests run on separate threads, so their replies may arrive in either order.
	 */
	private void loadDeviceInfo() {
		fetchSystemControl(deviceIp);
		fetchFirmwareVersion(deviceIp);
	}
	
	/**
	 * Takes string resource ids for the title and message. quit decides whether OK also finishes
	 * the activity. The styling step matches the one in showP2pConfirmDialog.
	 */
	private void showResultDialog(int title,int message, final boolean quit) {
		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(title)
			.setIcon(R.drawable.ic_launcher)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (quit) {
							SystemSetupActivity.this.finish();
						}
					}
				})
		   .create();
		dlg.show();
		// Platform view ids are looked up by name; if one is missing, the null view throws, the
		// exception is caught, and the default look stays.
		try {
			Resources resources = dlg.getContext().getResources();
			int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");  
			TextView alertTitle = (TextView) dlg.getWindow().getDecorView().findViewById(alertTitleId);
			alertTitle.setTextColor(0xFFF7B400);
			int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");  
			View titleDivider = dlg.getWindow().getDecorView().findViewById(titleDividerId);
			titleDivider.setBackgroundColor(0xFFF7B400);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Not cancelable, so the user must press OK, which sends the P2P set command, or Cancel.
	 */
	private void showP2pConfirmDialog() {
		AlertDialog dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.warning)
			.setIcon(R.drawable.ic_launcher)
			.setCancelable(false)			
			.setMessage(R.string.p2p_switch_confirm)
			.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setP2pStatus(deviceIp);
						
					}
			    })
		   .setNegativeButton(android.R.string.cancel,
		   		new DialogInterface.OnClickListener() {			
		   		// Cancel flips the switch back to its state before the user's change.
		   		@Override
		   		public void onClick(DialogInterface dialog, int which) {
		   			// Undo the switch change
		   			p2pSwitch.setChecked(!p2pSwitch.isChecked());
		   		}
		   	})
		   .create();
		dlg.show();
		try {
			Resources resources = dlg.getContext().getResources();
			int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");  
			TextView alertTitle = (TextView) dlg.getWindow().getDecorView().findViewById(alertTitleId);
			alertTitle.setTextColor(0xFFF7B400);
			int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");  
			View titleDivider = dlg.getWindow().getDecorView().findViewById(titleDividerId);
			titleDivider.setBackgroundColor(0xFFF7B400);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Unlike the zoom screen's version, each line gets a trailing '\n'. E.g. a one-line reply "A"
     * yields "A\n". A null ip returns "".
     */
    private String sendRequest(String ip,String cmd) {
		String result="";
		HttpURLConnection connection = null;
		if (null == ip) {
			Thread.dumpStack();
			return result;
		}
		try {
			URL url = new URL("http://"+ip+"/cgi-bin/web.cgi?command="+cmd);
			connection = (HttpURLConnection)url.openConnection();
	        InputStream in = connection.getInputStream();
	        BufferedInputStream bufferStream = new BufferedInputStream(in);
	        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bufferStream));
	        String line;
	        do {
	        	line = bufferedReader.readLine();
	        	if (line != null)
	        		result += line+'\n';
	        } while (line != null);
		} catch (Exception e) {
	        // Every failure is logged under this label, whatever command was sent.
	        Log.d(logTag, "GetFirmware version : "+e);
		} finally {   
	        connection.disconnect();   
	    }   
		return result; 
	}

    /**
     * Takes the text between ":##" and "<-$". E.g. "x:##abc<-$" gives start 1+3=4 and end 7, so
     * the value is "abc". The indexOf check is needed because a missing ":##" would still give
     * start 2.
     */
    private void fetchSystemControl(final String ip) {
        new Thread() {
            public void run() {
            	String body = sendRequest(ip,"GetSystemControl");
	            int startIndex = 3+body.indexOf(":##");
	            int endIndex = body.indexOf("<-$");
	            if ((body.indexOf(":##") != -1) && (endIndex >= startIndex)) {
	            	String systemControl = body.substring(startIndex,endIndex);
	                messageHandler.sendMessage(Message.obtain(messageHandler, MSG_SYSTEM_CONTROL, systemControl));
	            }
            }
        }.start();    	
    }
    
    private void fetchNetworkInfo(final String ip) {
        new Thread() {
            public void run() {
            	String body = sendRequest(ip,"GetNetWorkControl");
            	// Blocks are split on "&&". The network id is the third colon field of block 0,
            	// and the state sits between the markers in block 4, so the reply must have at
            	// least five blocks.
            	String[] blocks = body.split("&&");

            	String networkId = blocks[0].split(":")[2];

	            if (networkId != null && (networkId.length() > 0)) {
	            	messageHandler.sendMessage(Message.obtain(messageHandler, MSG_NETWORK_ID, networkId));
	            }           	
	            
	            int startIndex = 3+blocks[4].indexOf(":##");
	            int endIndex = blocks[4].indexOf("<-$");
	            if ((blocks[4].indexOf(":##") != -1) && (endIndex >= startIndex)) {
	            	String status = blocks[4].substring(startIndex,endIndex);
	                messageHandler.sendMessage(Message.obtain(messageHandler, MSG_NETWORK_STATE, status));
	            }
            }
        }.start();    	
    }

    private void fetchFirmwareVersion(final String ip ) {
        new Thread() {
            public void run() {
            	String body = sendRequest(ip,"SystemCommand+getFirmwareVersion");
            	Log.d(logTag,"Information, result = "+body+'.');
            	String[] blocks = body.split("&&");
            	// Third colon field of the first block, e.g. "a:b:c&&d" gives "c". With no "&&" in
            	// the reply, the "\n" that sendRequest appends stays in the value.
            	String version = blocks[0].split(":")[2];
            	// The split always yields a non-null value, so only an empty version is dropped
            	// here.
            	if (version != null && (version.length() > 0)) {
            		messageHandler.sendMessage(Message.obtain(messageHandler, MSG_VERSION, version));
            	}
            }
        }.start();    	
    }
    
    private void fetchHdcpStatus(final String ip) {
        new Thread() {
            public void run() {
            	String body = sendRequest(ip,"SystemCommand+getHDCPKeyStatus");
            	// Any reply that contains "OK" anywhere counts; everything else, including "", is
            	// reported as "NONE". A message is always posted.
            	if (body.contains("OK")) {
            		messageHandler.sendMessage(Message.obtain(messageHandler, MSG_HDCP_STATUS, "OK"));
            	} else {
            		messageHandler.sendMessage(Message.obtain(messageHandler, MSG_HDCP_STATUS, "NONE"));
            	}
            }
        }.start();    	
    }
    
    private void fetchP2pStatus(final String ip) {
        new Thread() {
            public void run() {
            	String body = sendRequest(ip,"SystemCommand+getP2PStatus");
            	// The state goes in arg1: 1 when "On" appears in the reply, 0 otherwise, with no
            	// obj.
            	if (body.contains("On")) {
            		messageHandler.sendMessage(Message.obtain(messageHandler, MSG_P2P_STATUS, 1, 0));
            	} else {
            		messageHandler.sendMessage(Message.obtain(messageHandler, MSG_P2P_STATUS, 0, 0));
            	}
            }
        }.start();    	
    }
    
    private void setP2pStatus(final String ip) {
        new Thread() {
            public void run() {
            	// The reply is ignored. MSG_REBOOT is posted even when the request failed.
            	sendRequest(ip,"SystemCommand+setP2PStatus");
            	messageHandler.sendMessage(Message.obtain(messageHandler, MSG_REBOOT));
            }
        }.start();    	
    }
    
    private void fetchVideoSettings(final String ip) {
        new Thread() {
            public void run() {
            	String body = sendRequest(ip,"GetVideoControl");
            	// Blocks 0 to 3 hold input, output, mode and resolution, in that order. Each is
            	// cut like in fetchSystemControl, so the reply needs at least four "&&"-separated
            	// blocks.
            	String[] blocks = body.split("&&");
            	
            	int startIndex = 3+blocks[0].indexOf(":##");
	            int endIndex = blocks[0].indexOf("<-$");
	            if ((blocks[0].indexOf(":##") != -1) && (endIndex >= startIndex)) {
	            	String input = blocks[0].substring(startIndex,endIndex);
	            	messageHandler.sendMessage(Message.obtain(messageHandler, MSG_VIDEO_INPUT, input));
	            }
	            
	            startIndex = 3+blocks[1].indexOf(":##");
	            endIndex = blocks[1].indexOf("<-$");
	            if ((blocks[1].indexOf(":##") != -1) && (endIndex >= startIndex)) {
	            	String output = blocks[1].substring(startIndex,endIndex);
	            	messageHandler.sendMessage(Message.obtain(messageHandler, MSG_VIDEO_OUTPUT, output));
	            }

	            startIndex = 3+blocks[2].indexOf(":##");
	            endIndex = blocks[2].indexOf("<-$");
	            if ((blocks[2].indexOf(":##") != -1) && (endIndex >= startIndex)) {
	            	String mode = blocks[2].substring(startIndex,endIndex);
	            	messageHandler.sendMessage(Message.obtain(messageHandler, MSG_VIDEO_MODE, mode));
	            }

	            startIndex = 3+blocks[3].indexOf(":##");
	            endIndex = blocks[3].indexOf("<-$");
	            if ((blocks[3].indexOf(":##") != -1) && (endIndex >= startIndex)) {
	            	String resolution = blocks[3].substring(startIndex,endIndex);
	            	messageHandler.sendMessage(Message.obtain(messageHandler, MSG_VIDEO_RESOLUTION, resolution));
	            }
            }
        }.start();    	
    }
    
    private void fetchWlanSsid(final String ip) {
        new Thread() {
            public void run() {
            	String body = sendRequest(ip,"wlanGetConnectInfo");
            	// Needs at least five lines.
            	String[] blocks = body.split("\n");
            	
            	String[] ssidBlock = blocks[4].split(":");
            	if (ssidBlock.length > 1) {
            		messageHandler.sendMessage(Message.obtain(messageHandler, MSG_WLAN_SSID, ssidBlock[1]));
            	}
            }
        }.start();    	
    }

}
