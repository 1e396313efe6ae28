/*
 * Connects the phone to a TV adapter and opens either the phone's wireless-display settings, a
 * settings screen (MainActivity) or a media browser (DlnaFileActivity). When no Wi-Fi Direct link
 * exists, startWifiDirect starts peer discovery, onClickRequestPeers keeps peers whose names
 * contain "V102-", and onClickConnect connects to the saved or chosen one while a 35-second timer
 * runs. P2pReceiver's connection broadcast then reaches finishWifiDirect, which passes the outcome
 * to handleActivityResult. Over the link, discoverPeers learns the adapter's IP from a UDP
 * broadcast reply, and sendCommand sends HTTP commands to that IP. While the activity is resumed,
 * aliveTask polls the adapter every two seconds, and repeated failures reset the link. Background
 * threads report to the main thread through mainHandler messages and share static fields such as
 * deviceIp, deviceMac, connected and pendingMode.
 */
package com.selrinor.tcl.tv1link;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TVLinkActivity extends Activity {
	private static final String TAG = "TVLinkActivity";
	/**
	 * Static so every instance cancels the same notifications; ids 1, 2 and 3 are cancelled on
	 * pause, on resume after a lost link, and when the adapter stops answering.
	 */
	private static NotificationManager notificationManager;
	/**
	 * True when a media button started the current action and false for the Miracast and settings
	 * buttons. It picks the branch in handleActivityResult and makes isWifiDisplayConnected show
	 * its toast.
	 */
	private static boolean mediaMode = false;
	/**
	 * Set only by startWifiDirect, so it stays null until a connection attempt has run.
	 * MSG_RESET_WIFI and DisconnectReceiver restart Wi-Fi when it is null and remove the P2P group
	 * otherwise.
	 */
	public static WifiP2pManager p2pManager = null;
    public static WifiP2pManager.Channel p2pChannel = null;
    /**
     * Set once the adapter answers the UDP discovery, or when MSG_DEVICE_FOUND completes the
     * settings flow. Being static, it outlives a recreated activity; onResume uses it to decide
     * whether discovery must run again.
     */
    private static boolean connected = false;
    /**
     * Filled from the peer address chosen in onClickConnect, from the getMAC reply in fetchMac, or
     * from preferences in loadSavedAddress.
     */
    private static String deviceMac = null;
    /**
     * Sender address of the adapter's UDP reply, or the value from preferences. sendCommandAsync
     * and aliveTask address every HTTP command to it.
     */
    public static String deviceIp = null;
    static final String apkConnectedCmd = "apkConnected";
    public static final String checkAliveCmd = "CheckAlive";
    /**
     * Holds stepSetting (1), stepConnect (2), stepReconnect (3) or stepReconnect + 1 (4).
     * MSG_DEVICE_FOUND moves it forward, so a later discovery reply does not start the same screen
     * again.
     */
    private static int pendingMode = 0;
    private static boolean aliveOk = false;
    /**
     * Delay between alive polls; a failure is counted each time more than MAX_ALIVE_FAILURES
     * failures have built up, so the tenth counted failure ends the link.
     */
    static final int ALIVE_WAIT_MS = 2000;
    static final int MAX_ALIVE_FAILURES = 9;
    /**
     * Reset to zero by an "OK" reply, by onResume and by MSG_RESET_WIFI.
     */
    private static int aliveFailCount = 0;
    TextView statusText;
	View panelH, panelJ, panelI, panelK;
    private DisconnectReceiver disconnectReceiver;
	
	String ssid;
    private WifiManager wifiManager;
    private StateChangedReceiver p2pStateReceiver;
    private PeersChangedReceiver peersReceiver;
    private ConnectionChangeReceiver connectionReceiver;
    private ThisDeviceReceiver thisDeviceReceiver;
    private BroadcastReceiver receiver;
    public static P2pActionListener actionListener;

    private ImageButton videoButton;
    private ImageButton musicButton;
    private ImageButton picturesButton;
    private Button miracastButton;
    private Button settingButton;
	/**
	 * Registered for connection-changed broadcasts only while the activity is resumed;
	 * isP2pConnected asks it for the current link state.
	 */
	private P2pConnectionReceiver statusMonitor;
	/**
	 * Private preferences of this activity, holding the last adapter address under "IP" and "MAC".
	 */
	public static SharedPreferences prefs;
	private IntentFilter resumeFilter;
	final int scanRetryCount = 10;
	final int wpsPbc = 0;
	final int wpsKeypad = 1;
	final int wpsDisplay = 2;
	final int wpsPin = 3;
	/**
	 * The broadcast goes to port 1901 and the reply listener binds port 1901 as well.
	 */
	final Integer broadcastPort = 1901;
	final Integer sendPort = 1902;
	final Integer listenPort = 1901;
	final int wifiPollMs = 1000;
	final int aliveIntervalMs = 2500;
	final int receiveTimeoutMs = 1500;
	
	/**
	 * Message codes for mainHandler; the worker threads post them so that all UI work happens on
	 * the main thread.
	 */
	final int MSG_NONE = 99;
	final int MSG_DEVICE_FOUND = 100;
	final int MSG_MIRACAST_START = 101;
	final int MSG_ALIVE_OK = 102;
	final int MSG_ALIVE_FAIL = 103;
	final int MSG_RESET_WIFI = 104;
	final String getMacCmd = "getMAC";
    final int stepSetting = 1;
	final int stepConnect = 2;
	final int stepReconnect = 3;

	final int idleCode = 99;
	String pendingCommand = null;
	private int tabPage = 0;
	private String aliveReply = null;
    private final int tabMusic = 2;
    private final int tabPictures = 3;
	private final int tabVideo = 1;
	private final String lineSeparator = System.getProperty("line.separator");
	private boolean p2pEnabled = false;
	/**
	 * Every peer from the last requestPeers answer; wifiDevices keeps only names containing
	 * "V102-", and deviceNames holds those names in the same order.
	 */
	private List<WifiP2pDevice> peerDevices = new ArrayList<WifiP2pDevice>();
	private List<WifiP2pDevice> wifiDevices = new ArrayList<WifiP2pDevice>();
	private List<String> deviceNames = new ArrayList<String>();
	/**
	 * Set by P2pReceiver from connection broadcasts. finishWifiDirect treats false as a failure,
	 * and timerTask stops rescheduling itself once it is true.
	 */
	private boolean p2pConnected = false;
	private int selectedIndex;
	/**
	 * Reasons stored in failCode; failCode is only written into the finish log, and the code also
	 * uses the literal values 7, 8, 9, 10, 12 and 13.
	 */
	final int failScan = 1;			   //V102 not found.
	final int failConnect = 2;
	final int failTimeout = 3;
	final int failCancel = 4;		   //User press "Cancel".
	final int failNoWifiDirect = 5;	   //No WiFi Direct supported.
	final int failNoDevice = 6;
	final int failRetryLimit = 5;
	/**
	 * 1 marks the current connection attempt as failed; finishWifiDirect then cancels the connect
	 * instead of reporting success.
	 */
	private int failState;
	/**
	 * Counts scans that found no "V102-" peer; the sixth such scan (count 6 > 5) shows the
	 * not-found dialog instead of retrying.
	 */
	private int notFoundRetries = 0;
	private int peerRetries = 0;
	final int maxNotFoundRetries = 5;
	final int maxPeerRetries = 22;
	final int scanIntervalMs = 1000;
	/**
	 * Plain-text file in the app's files directory that holds the name of the last device
	 * connected to, read at each scan to pick it again automatically.
	 */
	private String deviceFileName = "lastV102.dat";
	private String lastDeviceName = null;
	private String selectedDevice;
    File filesDir;
	File deviceFile;
	/**
	 * True when no saved name is known; it stops onClickConnect from overwriting the file and
	 * stops automatic selection.
	 */
	boolean noSavedDevice = false;
	private int failCode = 0;
	private boolean dialogShown = false;
	/**
	 * Created fresh by each startWifiDirect; toggleProgress and showConnecting assume it exists.
	 */
	private static ProgressDialog progressDialog = null;
	/**
	 * Start of the current connect attempt, set by onClickConnect; timerTask measures its timeout
	 * from here.
	 */
	private long startTimeMs = 0;
	final int timeoutSec = 35;
	private int peerCount;
	private int v102Count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before setContentView, or the platform rejects
		// the request.
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

		getActionBar().hide();
		setContentView(R.layout.activity_tvlink);
        
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        
		// Polls once a second on the UI thread until Wi-Fi reports enabled, at most five attempts.
		if(wifiManager.isWifiEnabled() == false)
		{
			int tries = 0;
			do
			{
				Log.i(TAG, "waiting for wifi on");
				wifiManager.setWifiEnabled(true);
				try {
					Thread.sleep(wifiPollMs);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}while(wifiManager.isWifiEnabled() == false && ++tries < 5);		
		}
		// Reassigned on every onCreate; the static field is then shared with code that reads "IP"
		// and "MAC".
		prefs = getPreferences(Context.MODE_PRIVATE);

		miracastButton = (Button)findViewById(R.id.tvlinkmiracast);
		miracastButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			    String brand = Build.BRAND;
			    String model = Build.MODEL;

				mediaMode = false;
				int i;
			    // While the Wi-Fi Direct link is up and no wireless display is active, the
			    // Miracast entry is refused. The toast reuses the discon_miracast text with
			    // "Miracast" replaced by the media-share label.
			    if(!isWifiDisplayConnected() && isP2pConnected())
			    {
			    	String pdisp = getString(R.string.str_media_share);
			    	String pmsg = getString(R.string.discon_miracast).replace("Miracast", pdisp);
			 		showToast(pmsg);
			 		return;
			    }
			    Log.d(TAG,"Brand : " + brand);
			    Log.d(TAG,"Model : " + model);
				Intent intent = new Intent();
				// On "lge" brands the search starts at index 1, skipping the
				// Settings$WifiDisplaySettingsActivity entry.
				if (brand.contains("lge"))
				    i = 1;
				else
				    i = 0;
				// Try the known Wireless Display settings entries one by one
				for(; i<4;)
				{
					if(i == 3)
					{
						intent.setClassName("com.android.settings", "com.android.settings.WIFI_DISPLAY_SETTINGS");
					}
					else if(i == 2)
					{
						intent.setClassName("com.android.settings", "com.android.settings.Settings");						
					}
					else if(i == 1)
					{
					    intent.setClassName("com.android.settings", "com.android.settings.GridSettings");
					}					
					else
					{
						intent.setClassName("com.android.settings", "com.android.settings.Settings$WifiDisplaySettingsActivity");
					}
					intent.setAction(Intent.ACTION_VIEW);
					Log.d(TAG, "Call Wireless Display intent " + i);
					// j is the next index, fixed before the attempt. A catch raises i to j, so
					// finally moves on to j; a start without an exception leaves i below j, so
					// finally sets i to 4 and ends the loop. Example: index 0 throws, so i becomes
					// 1; index 1 starts, j = 2 > 1, so i = 4. If all four entries throw, the loop
					// ends with nothing opened.
					int j = i + 1;
					try {
						startActivity(intent);
						
					} catch (NullPointerException e) {
						Log.e(TAG, "Enter Miracast NullPointerException: ");
						i++;
					} catch (ActivityNotFoundException e) {
						Log.e(TAG, "Enter Miracast ActivityNotFoundException: ");
						i++;
					} catch (RuntimeException e) {
						e.printStackTrace();
						Log.e(TAG, "Enter Miracast RuntimeException: ");
						i++;
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "Enter Miracast Exception : " + e);
						i++;
					}
					finally
					{
						Log.d(TAG, "Finally : " + j + " " + i);
						if(j > i)       // started successfully
						    i = 4;
						else
						    i = j;
					}
				}				
			}
		});

		settingButton = (Button)findViewById(R.id.tvlinksetting);
		settingButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mediaMode = false;
				// Three cases. While casting, the reconnect step runs UDP discovery, and
				// MSG_DEVICE_FOUND then fetches the MAC before opening MainActivity. Without a P2P
				// link, the full connection flow runs in settings mode. With a link, the saved IP
				// and MAC are passed to MainActivity at once.
				if(isWifiDisplayConnected())
				{
				    pendingMode = stepReconnect;
				    discoverPeers();
				}
				else if(isP2pConnected() == false)
				{
				    pendingMode = stepSetting;
					connected = false;
					startWifiDirect();
				}
				else
				{
					loadSavedAddress();
					sendCommandAsync(apkConnectedCmd); 
					
					Intent intent = new Intent();
					intent.putExtra("v102MacAddr", deviceMac);
					intent.putExtra("DeviceIP", deviceIp);
					Log.d(TAG, "P2P_CONNECTED2 => " + deviceMac + " " + deviceIp);	
					intent.setClassName("com.selrinor.tcl.tv1link", "com.selrinor.tcl.tv1link.MainActivity" );
					startActivity(intent);
				}
			}
		});

		videoButton = (ImageButton)findViewById(R.id.tvlinkvideo);
		videoButton.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View view) {
				// isWifiDisplayConnected shows its toast here because mediaMode is already true.
				// Without a link, the tab is remembered so handleActivityResult can open it after
				// connecting. With a link, DlnaFileActivity opens directly; tabVideo (1) maps to
				// TAB 0. UDP discovery runs first if the adapter's IP is not yet confirmed.
				mediaMode = true;
				if(isWifiDisplayConnected())
				{
					return;
				}
				if(isP2pConnected() == false)
				{
					connected = false;
					tabPage = tabVideo;
					startWifiDirect();
				}
				else
				{
					if(!connected)
					    discoverPeers();
					Intent dlnaActv = new Intent(TVLinkActivity.this, DlnaFileActivity.class);
			    	Bundle extras = new Bundle();
		    		extras.putInt("TAB", 0);
			    	extras.putString("NFACTION", "ShowNF");
			    	dlnaActv.putExtras(extras);
			    	startActivity(dlnaActv);
				}
			}
		});
		
		musicButton = (ImageButton)findViewById(R.id.tvlinkmusic);
		musicButton.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View view) {
				// Same flow as the video button; tabMusic (2) maps to TAB 1.
				mediaMode = true;
				if(isWifiDisplayConnected())
				{
					return;
				}
				if(isP2pConnected() == false)
				{
					connected = false;
					tabPage = tabMusic;
					startWifiDirect();
				}
				else
				{
					if(!connected)
					    discoverPeers();
					Intent dlnaActv = new Intent(TVLinkActivity.this, DlnaFileActivity.class);
			    	Bundle extras = new Bundle();
		    		extras.putInt("TAB", 1);
			    	extras.putString("NFACTION", "ShowNF");
			    	dlnaActv.putExtras(extras);

					startActivity(dlnaActv);
				}
			}
		});

		picturesButton = (ImageButton)findViewById(R.id.tvlinkpictures);
		picturesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Same flow as the video button; tabPictures (3) maps to TAB 2.
				mediaMode = true;
				if(isWifiDisplayConnected())
				{
					return;
				}
				if(isP2pConnected() == false)
				{
					connected = false;
					tabPage = tabPictures;
					startWifiDirect();
				}
				else
				{
					if(!connected)
					    discoverPeers();
					Intent dlnaActv = new Intent(TVLinkActivity.this, DlnaFileActivity.class);
			    	Bundle extras = new Bundle();
		    		extras.putInt("TAB", 2);
			    	extras.putString("NFACTION", "ShowNF");
			    	dlnaActv.putExtras(extras);
			    	startActivity(dlnaActv);
				}
			}
		});

        // statusMonitor and its filter are built once here and registered in onResume and
        // unregistered in onPause. disconnectReceiver stays registered from here until onDestroy.
        resumeFilter = new IntentFilter();
        resumeFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        statusMonitor = new P2pConnectionReceiver();
        disconnectReceiver = new DisconnectReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(disconnectDoneAction);
        registerReceiver(disconnectReceiver, filter);
	}

	@Override
	public void onResume() {
	    super.onResume();
	    // Registered before the checks below, because isP2pConnected reads its state.
	    registerReceiver(statusMonitor, resumeFilter);
	    // While a wireless display is active, nothing more happens, so alive polling is not
	    // started.
	    if(isWifiDisplayConnected()){
	    	Log.v(TAG, "... onResume 1");
	    }
	    else
	    {
	    	stopService(new Intent(TVLinkActivity.this, DlnaService.class));
	    	// Not yet connected means the adapter's IP is unconfirmed, so UDP discovery runs.
	    	// Connected with the P2P link gone means the flag and notification are cleared and the
	    	// broad P2P receiver is dropped.
	    	if(!connected)
	    	{
	    		Log.v(TAG, "... onResume 2");
	    		discoverPeers();
	    	}
	    	else if(!isP2pConnected()){
	    		Log.v(TAG, "... onResume 3");
	    		notificationManager.cancel(3);
	    		connected = false;
	    		unregisterReceiverKind(ReceiverKind.All);
		    }
		    else{
	    		Log.v(TAG, "... onResume 4");
		    }
	    	Log.d(TAG, "onResume checkalive handler");
	    	// Polling restarts with a fresh failure count and runs at once, then every
	    	// ALIVE_WAIT_MS.
	    	aliveFailCount = 0;
	    	aliveHandler.postDelayed(aliveTask, 0);
	    }
	}
	   
	@Override
	public void onPause() {
	    super.onPause();
	    // unregisterReceiver throws IllegalArgumentException for a receiver that is not
	    // registered; that case is ignored here.
	    try{
	    	unregisterReceiver(statusMonitor);
	    } catch (IllegalArgumentException e) {}
	    notificationManager.cancel(3);
	    
	    Log.d(TAG, "onPause() remove checkalive");
	    // Alive polling only runs while the activity is in the foreground.
	    aliveHandler.removeCallbacks(aliveTask);
	}
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(disconnectReceiver);
        unregisterReceiverKind(ReceiverKind.All);
	}

	private void loadSavedAddress() {
		// "NA" is returned for a key never saved, so callers get a string rather than null.
		deviceIp = prefs.getString("IP", "NA");
		deviceMac = prefs.getString("MAC", "NA"); 
	}

	private void saveSetting(String name, String value) {
		SharedPreferences.Editor spe = prefs.edit();
		spe.putString(name, value);
		// commit writes synchronously, so the value is stored before the next read.
		spe.commit();
	}
	private boolean isP2pConnected() {
		// Before onCreate builds the monitor, no link is reported.
		if( statusMonitor == null )
			return false;
		return statusMonitor.isConnected();
	}
    private void showToast(String message) {
		final Toast msg = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		msg.setGravity(Gravity.CENTER, 0, 0);
		msg.show();
	}

	/**
	 * Checks each display's toString for "type WIFI", or on "lge" brands also "type HDMI", and
	 * returns true on the first match. In media mode it also shows a toast. If the DisplayManager
	 * class cannot be loaded, the catch reports no wireless display.
	 */
	@SuppressLint("NewApi")
	private boolean isWifiDisplayConnected() {
	    // Get all current active displays from DisplayManager
	    DisplayManager dm = null;

	    try {
		    dm = (DisplayManager)getSystemService(Context.DISPLAY_SERVICE);
		} catch (NoClassDefFoundError e) {
		    return false;
		}
		String brand = Build.BRAND;
	    Display[] displays = dm.getDisplays(null);

	    for (Display display : displays) {
	      String str = display.toString();
	      Log.v(TAG, "Display --- " + str);
	    // Check for the type of display
	      if(str.contains("type WIFI"))
	    		  {
	    		  if(mediaMode)
	    		  {
	    			  Toast ts = Toast.makeText(this, getString(R.string.discon_miracast), Toast.LENGTH_SHORT);
	    			  ts.setGravity(Gravity.CENTER, 0, 0);
	    			  ts.show();
	    		  }
	    		  return true;
	    	  }
		      else if(brand.contains("lge") && str.contains("type HDMI"))
		      {
		    	  if(mediaMode)
		    	  {
		    		  Toast ts = Toast.makeText(this, getString(R.string.discon_miracast), Toast.LENGTH_SHORT);
		    		  ts.setGravity(Gravity.CENTER, 0, 0);
		    		  ts.show();
		    	  }
		    	  return true;
		      }
	    }
	    return false;
	}
	
	/**
	 * Opens the Wi-Fi Direct page of the platform settings through an explicit component; if that
	 * activity is absent, the failure is only logged.
	 */
	public void onClickGotoWiFiSetting() {
		Intent goto_settings = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
	    ComponentName cn  = null;
		String pName = "com.android.settings";
		cn = new ComponentName(pName, pName+".Settings$WifiP2pSettingsActivity");			
		goto_settings.setComponent(cn);
		try {
			startActivity(goto_settings);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "onClickGotoWiFiSetting() "+e.getMessage());
		}
	}	

    /**
     * Receives RESULT_OK from finishWifiDirect only when the attempt did not fail and the P2P link
     * is up. The MAC is saved first. Settings mode and media mode then diverge below.
     * RESULT_CANCELED is only logged.
     */
    private void handleActivityResult(int aResultCode) {
         if (aResultCode == RESULT_OK) {
    		 saveSetting("MAC", deviceMac);
    		 Log.d(TAG, "RESULT_OK, mTABpage = " + tabPage + " ," + "returning " + deviceMac + " mEnterSetting " + pendingMode);
     		if(!mediaMode) {
     			// Only the first settings pass runs this. The timer is stopped while PeerDiscovery
     			// waits for the adapter address. A null address is only logged; otherwise the
     			// address from a second waitForPeerAddress call is stored as IP, and
     			// MSG_DEVICE_FOUND opens MainActivity. The timer is then posted again.
     			if(pendingMode == stepSetting)
     			{
			    	try {
			 			Thread.sleep(250);
			      	} catch (Exception e) {
			     		e.printStackTrace();
			      	}
			     	timerHandler.removeCallbacks(timerTask);
     				PeerDiscovery pd = new PeerDiscovery();
     				if(pd.waitForPeerAddress() == null)
     				{
     					Log.d(TAG, "V102 discovering failed.");					
     				}
     				else
     				{
     					deviceIp = pd.waitForPeerAddress();
         			    saveSetting("IP", deviceIp);
     					Log.d(TAG, "V102 IP discovered => " + deviceIp);					
     					mainHandler.sendMessage(Message.obtain(mainHandler, MSG_DEVICE_FOUND));
     				}
    			    sendCommandAsync(apkConnectedCmd);
			    	try { Thread.sleep(100); } catch (InterruptedException e) { }
			    	timerHandler.postDelayed(timerTask, 0);         		    
     			}
     		}
    		else         //Enter DLNA mode
    		{
    			// Media mode: unless UDP discovery already confirmed the adapter, the timer is
    			// stopped and a PeerDiscovery is created. apkConnected is sent twice with 100 ms
    			// pauses, all on the calling thread. Then DlnaFileActivity opens on the tab chosen
    			// by the button.
    			if(!connected)
    			{
		    		Log.d(TAG, "p2pDiscoverPeers!");
			    	try {
			 			Thread.sleep(100);
			      	} catch (Exception e) {
			     		e.printStackTrace();
			      	}
			    	timerHandler.removeCallbacks(timerTask);
			    	new PeerDiscovery();
    			}
    			try { Thread.sleep(100); } catch (InterruptedException e) { }
    			sendCommandAsync(apkConnectedCmd);
    			try { Thread.sleep(100); } catch (InterruptedException e) { }
    			sendCommandAsync(apkConnectedCmd);
    			try { Thread.sleep(100); } catch (InterruptedException e) { }   
    			timerHandler.postDelayed(timerTask, 0);        		
           		Intent dlnaActv = new Intent(TVLinkActivity.this, DlnaFileActivity.class);
           		Bundle extras = new Bundle();
           		// tabPage 1, 2 and 3 map to TAB 0, 1 and 2; any other value logs and returns
           		// without opening anything. putExtras later merges the bundle, so TAB is kept.
           		switch(tabPage)
           		{
	           		case tabVideo:
	           			int TAB_VIDEO = 0;
			    		dlnaActv.putExtra("TAB", TAB_VIDEO);
	           			break;
	           		case tabMusic:
	           			int TAB_MUSIC = 1;
			    		dlnaActv.putExtra("TAB", TAB_MUSIC);
	           			break;
	           		case tabPictures:
	           			int TAB_PICTURES = 2;
			    		dlnaActv.putExtra("TAB", TAB_PICTURES);
	           			break;
	           		default:
	           			Log.d(TAG, "DLNA Mode Error, please try again.");
	           			return;
           		}
           		extras.putString("NFACTION", "ShowNF");
           		dlnaActv.putExtras(extras);
           		startActivity(dlnaActv);       			
    		}
         } 
         else if (aResultCode == RESULT_CANCELED) {
        	 Log.d(TAG, "RESULT_CANCELED!!!!!!!!!");
        	 return;
        }
     }
	
	 private void fetchMac(final String host) {
		 // The request runs off the main thread. MSG_MIRACAST_START then opens MainActivity on the
		 // main thread, even when the reply was too short and the previous MAC is used.
		 new Thread() {
			 public void run() {
				 // Chars 2..19 skip the "NG" prefix from sendCommand and take the first 17 body
				 // characters, the length of a colon-separated MAC. A reply shorter than 19
				 // characters keeps the previous MAC.
				 String reply = sendCommand(host, getMacCmd);
				 if(reply.length() >= 19)
					 deviceMac = reply.substring(2, 19);
				 Log.d(TAG, "getMAC " + deviceMac);
				 mainHandler.sendMessage(Message.obtain(mainHandler, MSG_MIRACAST_START));
		        }
		    }.start(); 
	 }
	 private void checkAlive(final String host) {
		// A null host or a missing link ends the thread without posting anything. Otherwise
		// characters 2 to 4 of the reply, the first two body characters, go into aliveReply. A
		// bare "NG" reply has length 2, so substring throws and MSG_ALIVE_FAIL is posted.
		new Thread() {
			public void run() {
				if(host == null || isP2pConnected() == false)
					return;
				String reply = sendCommand(host, checkAliveCmd);
				try
				{
					aliveReply = reply.substring(2, 4);
				}
				catch(RuntimeException e)
				{
					mainHandler.sendMessage(Message.obtain(mainHandler, MSG_ALIVE_FAIL));
					Log.e(TAG, "V102 Lost : " + e.getMessage());
				return;
				}
				mainHandler.sendMessage(Message.obtain(mainHandler, MSG_ALIVE_OK));
			}
		 }.start();
	 }
	 
	 /**
	  * The reply always starts with "NG", and every body line is appended after it. Callers
	  * therefore skip the first two characters to reach the body. On a null host or any exception
	  * the result is just "NG".
	  */
	 private String sendCommand(String host, String cmd) {
			HttpURLConnection urlConnection = null;
			String res = "NG";
			
			if(host == null)
			{
				Log.e(TAG, "sendCommand : " + host + "   " + cmd);
				return res;
			}
			Log.w(TAG, "sendCommand : " + host + "   " + cmd);
	        try {
				// The command is passed as the "command" query parameter of /cgi-bin/web.cgi over
				// plain HTTP. Only a connect timeout of 1000 ms is set.
				URL url = new URL("http://" + host + "/cgi-bin/web.cgi?command=" + cmd);
			    urlConnection = (HttpURLConnection)url.openConnection();
			    urlConnection.setConnectTimeout(1000);
			    BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
			    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				// Lines are appended with no separator, so a two-line body "OK" and "x" gives
				// "NGOKx".
				do{
			        String line = reader.readLine();
			        if(line == null) break;
			        res += line;
				}while(true);		
			} catch (SocketTimeoutException e) {
			    // For CheckAlive, every exception path posts MSG_ALIVE_FAIL before the method
			    // returns "NG".
			    if(cmd.contentEquals(checkAliveCmd))
			    	mainHandler.sendMessage(Message.obtain(mainHandler, MSG_ALIVE_FAIL));
				Log.e(TAG, "sendcommand timeout: " + e.getMessage());
			} catch (IOException e) {
				if(cmd.contentEquals(checkAliveCmd))
			    	mainHandler.sendMessage(Message.obtain(mainHandler, MSG_ALIVE_FAIL));
				Log.e(TAG, "sendcommand IOException: " + e.getMessage());
			}catch (Exception e) {
				if(cmd.contentEquals(checkAliveCmd))
			    	mainHandler.sendMessage(Message.obtain(mainHandler, MSG_ALIVE_FAIL));
				Log.e(TAG, "sendcommand Exception: " + e.getMessage());
			} 
			finally {
			    // Runs on every path, releasing the connection.
			    if(urlConnection !=null) urlConnection.disconnect();
			}
			return res;
	 }
	 /**
	  * Sends to whatever deviceIp holds when the thread runs and discards the reply; with a null
	  * deviceIp, sendCommand returns "NG" without any network access.
	  */
	 private void sendCommandAsync(final String cmd) {
		 new Thread() {
			 public void run() {					
				 sendCommand(deviceIp, cmd);
		        }
		    }.start(); 
	 }
	 /**
	  * Takes the first address starting with "192.168." on an interface whose display name starts
	  * with "p2p". Then it starts a UDP listener and a broadcast sender on separate threads.
	  * Without such an address, or on SocketException, it does nothing.
	  */
	 private void discoverPeers() {
		 String ipAddr = null;
		 Log.d(TAG, "p2pDiscoverPeers");
		 final int UNICAST_TOUT = 1500;
		 final int BCAST_DUR = 250;
		 final int BCAST_CNT = 4;
		 try {
			 Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			 while (en.hasMoreElements() && ipAddr == null) {
				 NetworkInterface intf = en.nextElement();
				 String name = intf.getDisplayName();
				 if(name.startsWith("p2p")){
					 Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
					 while (enumIpAddr.hasMoreElements()) {
						 InetAddress inetAddress = enumIpAddr.nextElement();
						 Log.d(TAG, "Found Address: " + inetAddress.getHostAddress());
						 if (inetAddress.getHostAddress().startsWith("192.168.")) {
							 ipAddr = inetAddress.getHostAddress();
							 break;
						 }
					 }
				 }
			 }
		 } catch(SocketException ex) {
			 ex.printStackTrace();
			 return;
		 }
		 // The listener binds port 1901 and waits at most 1500 ms per receive. It loops until 1500
		 // ms have passed since it started, so a receive timeout ends it early. The four
		 // broadcasts 250 ms apart span about 1000 ms of that window.
		 if( ipAddr != null ) { // unicast receiver and broadcast sender
			 final byte[] buf = new byte[256];
			 final DatagramPacket pkt = new DatagramPacket(buf, buf.length);
			 new Thread() {
				 public void run() {
					 DatagramSocket ds = null;
					 try {
						 ds = new DatagramSocket(listenPort);
						 ds.setSoTimeout(UNICAST_TOUT);

						 final long t0 = System.currentTimeMillis();
						 do {
							 ds.receive(pkt);
							 String info = new String(pkt.getData(), 0, pkt.getLength());
							 Log.d(TAG, "Received(unicat receiver thread): " + info);

							 // A reply must carry the device-name tag, and the packet's sender
							 // address becomes deviceIp.
							 if (info.contains("selrinor_device_name:")) {
							        deviceIp = pkt.getAddress().getHostAddress();
							        sendCommand(deviceIp, apkConnectedCmd);
					    			connected = true;

									Log.d(TAG, "V102's IP is " + deviceIp);	
							        mainHandler.sendMessage(Message.obtain(mainHandler, MSG_DEVICE_FOUND));
								}
							} while ((System.currentTimeMillis() - t0) < UNICAST_TOUT);
						} catch (SocketTimeoutException e) {
							Log.e(TAG, "discoverpeers timeout: " + e.getMessage());
						} catch (RuntimeException e) {
							Log.e(TAG, "discoverpeers runtime_e: " + e.getMessage());
						} catch (IOException e) {
							Log.e(TAG, "discoverpeers IOException: " + e.getMessage());
						} catch (Exception e) {
							Log.e(TAG, "unicast receiver thread", e);
						}
						if (ds != null) {
							if( !ds.isClosed())
								ds.close();
						}
				}
			}.start(); 

			final String host = ipAddr;
			// Broadcast sender
				 new Thread() {
					 public void run() {					
						 final String eol = "\n";
						 final int lastDot = host.lastIndexOf(".");
						 final String network = host.substring(0, lastDot) + ".";
						 final String bcastHost = network + "255";
						 Log.d(TAG, bcastHost);
						 // Tells the adapter where to reply: this phone's p2p address and
						 // listenPort, followed by the search target line.
						 final String info = "HOST: " + host + ":" + listenPort + eol + "ST: selrinor:device" + eol;
	
						 DatagramSocket ds = null;
						 try {
							 ds = new DatagramSocket();
							 ds.setBroadcast(true);
							 InetAddress bcast = InetAddress.getByName(bcastHost);
							 DatagramPacket pkt = new DatagramPacket(info.getBytes(), info.length(), bcast, broadcastPort);
							 // Sends the packet BCAST_CNT times: the do-while sends once,
							 // decrements, and stops when the count reaches 0, giving sends at
							 // about 0, 250, 500 and 750 ms.
							 int bCount = BCAST_CNT;
							 do {
								 ds.send(pkt);
								 Log.d(TAG, "Data sent!(Broadcast)");
								 Thread.sleep(BCAST_DUR);
				        		} while(--bCount > 0);
				        	} catch (SocketTimeoutException e) {
				        		Log.e(TAG, "discoverpeers timeout: " + e.getMessage());
				        	} catch (IOException e) {
								Log.e(TAG, "discoverpeers IOException: " + e.getMessage());
				        	} catch (Exception e) {
				        		Log.e(TAG, "unicast receiver thread", e);
				        	}
				            if(ds != null) {
				            	if( !ds.isClosed())
				            		ds.close();
				            }					
				           }
			          }.start(); 
		    }
	}
	/**
	 * True only for an active, connected network of Wi-Fi type; the SSID is read and discarded.
	 */
	private boolean isWifiConnected() {
		boolean ret = false;
		ConnectivityManager conn = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = conn.getActiveNetworkInfo();
		if (info != null &&
		    info.isConnected() &&
		    info.getType() == ConnectivityManager.TYPE_WIFI) {
			WifiManager wifiMgr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			wifiMgr.getConnectionInfo().getSSID();
			ret = true;
		}
		return ret;
	}
	 private void startWifiDirect() {
	        int apiVer = -1; 
	        apiVer = Build.VERSION.SDK_INT;
			// On API levels above 16 the log includes the global "wifi_display_on" setting, with 3
			// when it is absent.
			Log.d(TAG, "Start WiFi Direct operation  " + (apiVer > 16 ? Settings.Global.getInt(getContentResolver(),"wifi_display_on", 3): 0));
			dialogShown = false;
			progressDialog = new ProgressDialog(this);
			progressDialog.setIcon(R.drawable.ic_launcher);	
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        progressDialog.setCancelable(true);
	        // Backing out of the progress dialog ends the attempt as a failure with code 2.
	        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Log.d(TAG, "Cancel V102 connection.");
		            dialog.dismiss();
		            failCode = 2;
					failState = 1;
					finishWifiDirect();
				}
	        });

	        
	        // Check if WiFi Direct is supported
	        if (!hasWifiDirect()) {
				failState = 1;
				failCode = failNoWifiDirect;
				finishWifiDirect();
	        }
	        else {
	            p2pManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
	            // The channel uses the main looper, so the ActionListener callbacks below run on
	            // the main thread.
	            p2pChannel = p2pManager.initialize(this, getMainLooper(), null);
	            failState = 0;
	            p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {

	                @Override
	                public void onSuccess() {
	                }

	                @Override
	                public void onFailure(int errorCode) {
	                    // Only the generic ERROR reason restarts Wi-Fi; every failure ends the
	                    // attempt with code 7.
	                    if(errorCode == WifiP2pManager.ERROR)
	        				resetWifi();
			            failState = 1;
					    failCode = 7;
				    	finishWifiDirect();
	                    
	                }
	            });


				// The device file is created empty when missing; if it still does not exist, a
				// toast is shown and the attempt is marked failed with code 9.
				filesDir = getFilesDir();
				if(!filesDir.exists())
				{
					Toast.makeText(this, getString(R.string.access_devfile_error), Toast.LENGTH_SHORT).show();
					failState = 1;
					failCode = 8;
					finishWifiDirect();
				}
				deviceFile = new File(getFilesDir().toString() + "/" + deviceFileName);
				if(!deviceFile.exists()){
					Log.d(TAG, "device file not found.");
					try {
						deviceFile.createNewFile();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(!deviceFile.exists()){
						Toast.makeText(this, getString(R.string.create_devfile_error), Toast.LENGTH_SHORT).show();
						failCode = 9;
						failState = 1;
						finishWifiDirect();
					}
				}
				Log.d(TAG,"onCreate read device " + readFile(deviceFile));
				// Peers are requested, and the broad P2P receiver is registered so that the
				// connection broadcast can end the attempt through finishWifiDirect.
				onClickRequestPeers();
	    		p2pEnabled = false;
	            registerReceiverKind(ReceiverKind.All);
	       }         
	    }        
	 private void resetWifi() {
    			   WifiManager mWifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
   				// Turns Wi-Fi off and waits until it reports disabled, then on again until
   				// enabled, at most five attempts each. It polls once a second and blocks the
   				// calling thread.
   				int tries = 0;
   				do
   				{
   					mWifi.setWifiEnabled(false);
   					Log.d(TAG, "P2P mgr is null, disable Wifi!");
   			    	try {
						 	Thread.sleep(wifiPollMs);
   			    	} catch (Exception e) {
						e.printStackTrace();
   			    	}
   				}while(mWifi.isWifiEnabled() != false && ++tries < 5);

   				tries = 0;
   				do
   				{
   					Log.d(TAG, "Enable Wifi!");
   					mWifi.setWifiEnabled(true);
   			    	try {
						 	Thread.sleep(wifiPollMs);
   			    	} catch (Exception e) {
						e.printStackTrace();
   			    	}
   				}while(mWifi.isWifiEnabled() != true && ++tries < 5);

    		   Log.d(TAG, "Restart WiFi OK!");		   
    		   // Restarting the count means finishWifiDirect needs three more failures before the
    		   // next restart.
    		   wifiResetCount = 0; 
    		   return;
	 }
	 /**
	  * Counts failed finishWifiDirect calls; when it reaches 3, resetWifi runs and sets it back to
	  * 0, so failures 1 and 2 only cancel and the third also restarts Wi-Fi.
	  */
	 private int wifiResetCount = 0;
	 /**
	  * Action that DisconnectReceiver, registered in onCreate, reacts to.
	  */
	 public static final String disconnectDoneAction = "com.selrinor.tcl.tvlink.disconnectdone";
	 /**
	  * Ends every connection attempt, whether by success broadcast, dialog button, timeout or
	  * error. It hides the progress dialog, unregisters the P2P receiver and stops the timer in
	  * each case, then hands RESULT_OK or RESULT_CANCELED to handleActivityResult.
	  */
	 private void finishWifiDirect(){
		 int retCode = RESULT_CANCELED;

		 toggleProgress(false, 0);
		 // A recorded failure or a missing link cancels any pending connect, even when failState
		 // was left at 0.
		 if(failState == 1 || !p2pConnected){
				if(p2pManager != null)
					p2pManager.cancelConnect(p2pChannel, actionListener);
				wifiResetCount++;
				if(wifiResetCount >= 3)
					resetWifi();
		 }
		 else{
			 logMessage("Get MAC address from p2p interface : " + deviceMac);
			 retCode = RESULT_OK;
		 }
		 Log.d(TAG, "WiFiDirectActivity finished, p2p_fail_cnt = " + failState + " " + deviceMac + " Fail code " + failCode);
		 unregisterReceiverKind(ReceiverKind.All);
		 timerHandler.removeCallbacks(timerTask);
	     handleActivityResult(retCode);
	 }
	 private void writeFile(final File file, final String data) {
		try {
			// Opens without append, so the file then holds only the given data.
			FileOutputStream fOut = new FileOutputStream(file);
			fOut.write(data.getBytes());
			fOut.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "writeDataToFile() NotFound: ", e);
		} catch (IOException e) {
			Log.e(TAG, "writeDataToFile() IOException: ", e);
		}
	}
    /**
     * Reads US-ASCII text and joins lines without separators; a missing or unreadable file gives
     * an empty string, not null.
     */
    private String readFile(final File file) {
		StringBuilder str = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(
					new FileInputStream(file), "US-ASCII"));
			String line = null;
			while ((line = br.readLine()) != null)
				str.append(line);
			br.close();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "readDataFromFile() NotFound: ", e);
		} catch (IOException e) {
			Log.e(TAG, "readDataFromFile() IOException: ", e);
		}
		return str.toString();
	}
	void clearFile(final File file){
        try
        {
        	// Opening with append false truncates the file to zero length.
        	FileOutputStream outStream = new FileOutputStream(file, false);
            outStream.close();
       }
       catch(Exception e) {
            e.printStackTrace();
       }
	}

	/**
	 * All registers one P2pReceiver for the four P2P actions, and only when none is registered, so
	 * repeated calls do not register twice. The single-action kinds create and register a new
	 * receiver on each call.
	 */
	private void registerReceiverKind(ReceiverKind aReceiverKind) {
		IntentFilter intFilter = new IntentFilter();
		switch (aReceiverKind) {
		case All:
			if (receiver == null) {
				intFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
				intFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
				intFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
				intFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
				receiver = new P2pReceiver();
				registerReceiver(receiver, intFilter);
				logMessage("registerBroadcastReceiver() BroadcastReceiver");
			}
			break;
		case StateChange:
			intFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
			p2pStateReceiver = new StateChangedReceiver();
			registerReceiver(p2pStateReceiver, intFilter);
			logMessage("registerBroadcastReceiver() P2P_STATE_CHANGED_ACTION");
			break;
		case PeersChange:
			intFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
			peersReceiver = new PeersChangedReceiver();
			registerReceiver(peersReceiver, intFilter);
			logMessage("registerBroadcastReceiver() P2P_PEERS_CHANGED_ACTION");
			break;
		case ConnectionChange:
			intFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
			connectionReceiver = new ConnectionChangeReceiver();
			registerReceiver(connectionReceiver, intFilter);
            logMessage("registerBroadcastReceiver() P2P_CONNECTION_CHANGED_ACTION");
			break;
		case ThisDeviceChange:
			intFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
			thisDeviceReceiver = new ThisDeviceReceiver();
			registerReceiver(thisDeviceReceiver, intFilter);
            logMessage("registerBroadcastReceiver() THIS_DEVICE_CHANGED_ACTION");
			break;
		default:
			logMessage("registerBroadcastReceiver(), Unknown ReceiverState[" + aReceiverKind + "]");
			break;
		}		
	}
	private void unregisterReceiverKind(ReceiverKind aReceiverKind) {
		switch (aReceiverKind) {
		case All:
			// The IllegalArgumentException of an already unregistered receiver is ignored, and the
			// field is nulled so that registerReceiverKind can register again.
			if (receiver != null) {
				try {
				    unregisterReceiver(receiver);
				} catch (IllegalArgumentException e) {
				}
				receiver = null;
				logMessage("unRegisterBroadcastReceiver() BroadcastReceiver");
			}
			break;
		case StateChange:
			if (p2pStateReceiver != null) {
				unregisterReceiver(p2pStateReceiver);
				p2pStateReceiver = null;
				logMessage("unRegisterBroadcastReceiver() P2P_STATE_CHANGED_ACTION");
			}
			break;
		case PeersChange:
			if (peersReceiver != null) {
				unregisterReceiver(peersReceiver);
				peersReceiver = null;
				logMessage("unRegisterBroadcastReceiver() P2P_PEERS_CHANGED_ACTION");
			}
			break;
		case ConnectionChange:
			if (connectionReceiver != null) {
				unregisterReceiver(connectionReceiver);
				connectionReceiver = null;
				logMessage("unRegisterBroadcastReceiver() P2P_CONNECTION_CHANGED_ACTION");
			}
			break;
		case ThisDeviceChange:
			if (thisDeviceReceiver != null) {
				unregisterReceiver(thisDeviceReceiver);
				thisDeviceReceiver = null;
				logMessage("unRegisterBroadcastReceiver() THIS_DEVICE_CHANGED_ACTION");
			}
			break;
		default:
			logMessage("unRegisterBroadcastReceiver() : Unknown ReceiverState[" + aReceiverKind + "]");
			break;
		}
	}
	private void logMessage(String aLog) {
		Log.d(TAG, aLog);
	}
	private void appendLine(String aLog, String aLine) {
		aLog += lineSeparator + aLine;
	}
	private String describeDevice(WifiP2pDevice aDevice) {
		return aDevice.toString() + " " + statusText(aDevice.status);
	}
	/**
	 * Replaces every two-character run of a character other than ':', 'y', 'W', 'F' or 'D'
	 * followed by a space with "?": "ab c" becomes "a?c".
	 */
	private String sanitize(String aStr) {
		return aStr.replaceAll("[^:yWFD] ", "?"); 
	}
	private String statusText(int aStatus) {
		String status;
	    switch (aStatus) {
	        case WifiP2pDevice.AVAILABLE:
	        	status = "Available";
	            break;
	        case WifiP2pDevice.CONNECTED:
	        	status = "Connected";
	            break;
	        case WifiP2pDevice.FAILED:
	        	status = "Failed";
	            break;
	        case WifiP2pDevice.INVITED:
	        	status = "Invited";
	            break;
	        case WifiP2pDevice.UNAVAILABLE:
	        	status = "Unavailable";
	            break;
	        default:
	            status = "Unknown";
	    }
	    return status;
	}
	/**
	 * Returns true when P2P is not ready: disabled, no manager, or, if asked, no channel. Callers
	 * act only on false. It also creates the shared ActionListener on first use.
	 */
	private boolean checkReady(boolean aChannelCheck) {
		boolean result = false;
		if (actionListener == null) {
			actionListener = new P2pActionListener();
		}
		if (!p2pEnabled || p2pManager == null || (aChannelCheck && p2pChannel == null)) {
			result = true;
		}
		return result;
	}

	/**
	 * Starts the 35-second timer from now. The chosen name is stored as the last device when it
	 * differs from the saved one and a saved name exists. Then the connect request goes to the
	 * matching peer. Completion arrives later through P2pReceiver's connection broadcast, not
	 * through onSuccess.
	 */
	public void onClickConnect() {
        // Save connected device name, get MAC address of the connected device.
		showConnecting(true, R.string.connecting_v102);
       	startTimeMs = System.currentTimeMillis();
       	timerHandler.postDelayed(timerTask, 0);        		

	    if(!readFile(deviceFile).contentEquals(selectedDevice) && noSavedDevice == false)
	    {
	    	Log.d(TAG, "V102 device is different!! " + readFile(deviceFile) + " select " + selectedDevice );
	    	try
	    	{
	    		clearFile(deviceFile);
	    	}
	    	catch (Exception ex)
	    	{
	    		Log.e(TAG, "Clear internal file error!!");
	    	}
	    	writeFile(deviceFile, selectedDevice);
	    	Log.d(TAG, "Save " + selectedDevice);
	    }
	    // With no "V102-" peer there is nothing to connect to; the dialog is hidden and the timer
	    // keeps running.
	    if(wifiDevices.size() == 0){
			logMessage(" peer not found! try discoverPeers & requestPeers");
			toggleProgress(false, 0);
			return;
	    }
	    // index ends at the first peer whose name equals selectedDevice.
	    Iterator<WifiP2pDevice> it = wifiDevices.iterator();
	    int index = 0;
		while(it.hasNext())
		{
	    	WifiP2pDevice returnedDevice = it.next();
	    	if(returnedDevice.deviceName.equals(selectedDevice))
	    		break;
			index++;
		}
		WifiP2pConfig peerConfig = new WifiP2pConfig();
		peerConfig.deviceAddress = wifiDevices.get(index).deviceAddress;
		deviceMac = peerConfig.deviceAddress;
		// Group owner intent 0 is the lowest value, asking for this phone to join as a client.
		peerConfig.groupOwnerIntent = 0;
		Log.d(TAG, " ----- Go : " + peerConfig.groupOwnerIntent);
		// Index 0 maps to push-button setup in getWPSSetupValue.
		peerConfig.wps.setup = getWPSSetupValue(wpsPbc);
		logMessage(" connecting to [" + selectedDevice + "][" + peerConfig.deviceAddress +
				"] G.O.[" + peerConfig.groupOwnerIntent + "] WPS[" + peerConfig.wps.setup + "]");
		p2pManager.connect(p2pChannel, peerConfig, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				failState = 0;
			}
			@Override
			public void onFailure(int reason) {
				// A rejected connect request ends the attempt with failNoDevice.
				toggleProgress(false, 0);
				failState = 1;
				failCode = failNoDevice;
				finishWifiDirect();
			}
		});
	}

	/**
	 * Maps 0 to PBC, 1 to DISPLAY, 2 to KEYPAD, 3 to LABEL and 4 to INVALID; other indexes are
	 * logged and also give INVALID.
	 */
	private int getWPSSetupValue(int aWPSIndex) {
		int setup = WpsInfo.INVALID;
		switch (aWPSIndex) {
		case 0:
			setup = WpsInfo.PBC;
			break;
		case 1:
			setup = WpsInfo.DISPLAY;
			break;
		case 2:
			setup = WpsInfo.KEYPAD;
			break;
		case 3:
			setup = WpsInfo.LABEL;
			break;
		case 4:
			setup = WpsInfo.INVALID;
			break;
		default:
			logMessage("getWPSSetupValue(), Unknown WPS Index[" + aWPSIndex + "]");
			break;
		}
		return setup;
	}
	public void onClickCancelConnect(View v) {
		p2pManager.cancelConnect(p2pChannel, actionListener);
	}
	public void onClickCreateGroup(View v) {
		// Creates a group only when checkReady reports P2P ready (false).
		if (!checkReady(true)) {
			p2pManager.createGroup(p2pChannel, actionListener);
		}
	}

	/**
	 * Static so it can use the static manager and channel; it needs startWifiDirect to have run,
	 * or p2pManager is null.
	 */
	public static void  onClickRemoveGroup() {
		p2pManager.removeGroup(p2pChannel, actionListener);
	}
	/**
	 * Only logs the group state, owner role and owner address from the connection info.
	 */
	public void onClickRequestConnectionInfo() {
		p2pManager.requestConnectionInfo(p2pChannel, new WifiP2pManager.ConnectionInfoListener() {
			@Override
			public void onConnectionInfoAvailable(WifiP2pInfo info) {
                logMessage("  onConnectionInfoAvailable():");
				if(info == null) {
					logMessage("  info is NULL!");
				} else {
					logMessage("  groupFormed:" + info.groupFormed);
					logMessage("  isGroupOwner:" + info.isGroupOwner);
					logMessage("  groupOwnerAddress:" + info.groupOwnerAddress);
				}
			}
		});
	}
	public void onClickRequestGroupInfo() {
		p2pManager.requestGroupInfo(p2pChannel, new WifiP2pManager.GroupInfoListener() {
			@Override
			public void onGroupInfoAvailable(WifiP2pGroup group) {
				logMessage("?onGroupInfoAvailable():");
				if(group == null) {
					logMessage("  group is NULL!");
				} else {
					logMessage(group.toString());
					// The passphrase is only logged when this phone is the group owner; a client
					// gets a fixed text instead.
					String passLog = group.isGroupOwner() ? "password: " + group.getPassphrase() :
						"password: Client Couldn't Get Password";
					logMessage(passLog);
				}
			}
		});
	}
	/**
	 * Built on the main thread with the activity, so every message posted by the worker threads is
	 * handled there.
	 */
	Handler mainHandler = new Handler() {
		  @Override
		  public void handleMessage(Message msg) {
			  switch (msg.what) {
			  case MSG_NONE:
				  break;
			  // Saves the discovered IP and tells the adapter. In settings mode at step 1 it opens
			  // MainActivity and moves to step 2, so a second reply does not open it again. At
			  // step 3 it moves to 4 and fetches the MAC, which opens MainActivity through
			  // MSG_MIRACAST_START.
			  case MSG_DEVICE_FOUND:
				  saveSetting("IP", deviceIp);
				  sendCommandAsync(apkConnectedCmd);
				  Log.d(TAG, "DeviceDiscovered" + "  1>>> mSendConnectedFlag " + pendingMode);
				  if(pendingMode == stepSetting && !mediaMode)
				  {
					  connected = true;
					  Log.d(TAG, "DeviceDiscovered" + "  2>>> mSendConnectedFlag " + pendingMode);
					  Intent intent = new Intent();
					  intent.setClassName("com.selrinor.tcl.tv1link", "com.selrinor.tcl.tv1link.MainActivity");
					  intent.putExtra("v102MacAddr", deviceMac);
					  intent.putExtra("DeviceIP", deviceIp);
		        	  Log.d(TAG, "Call MainActivity1 " + deviceIp + " " + deviceMac);
					  startActivity(intent);
					  pendingMode = stepConnect;
				  }
				  else if(pendingMode == stepReconnect)
				  {
					  Log.d(TAG, "mEnterSetting == " + stepReconnect);
					  pendingMode = stepReconnect + 1;
					  fetchMac(deviceIp);
				  }
				  sendCommandAsync(apkConnectedCmd);
				  break;
			  case MSG_MIRACAST_START:
				  Intent intent = new Intent();
				  intent.putExtra("v102MacAddr", deviceMac);
				  intent.putExtra("DeviceIP", deviceIp);
	        	  Log.d(TAG, "Miracast mode (Settings) " + deviceMac + " " + deviceIp);
				  intent.setClassName("com.selrinor.tcl.tv1link", "com.selrinor.tcl.tv1link.MainActivity");
				  startActivity(intent);
				  break;
			  case MSG_ALIVE_OK:
				  // Only an "OK" body resets the failure count; any other body returns without
				  // changing it.
				  if(aliveReply.equals("OK")){
					  aliveFailCount = 0;
					  aliveOk = true;
					  Log.d(TAG, "V102 alive.");
				  }
				  else{
					  Log.d(TAG, "V102 not responsed.");
					  return;
				  }
				  break;
			  case MSG_ALIVE_FAIL:
				  // Example: the tenth counted failure makes 10 > 9. Polling then stops,
				  // notifications 1 to 3 are cancelled and MSG_RESET_WIFI is posted.
				  aliveFailCount++;
				  Log.d(TAG, "GotCheckAliveFailed count :" + aliveFailCount);
				  if(aliveFailCount > MAX_ALIVE_FAILURES)
				  {
					aliveOk = false;
					connected = false;
					aliveHandler.removeCallbacks(aliveTask);
					notificationManager.cancel(1);
					notificationManager.cancel(2);
					notificationManager.cancel(3);
					mainHandler.sendMessage(Message.obtain(mainHandler, MSG_RESET_WIFI));
				  }
				  break;
			  case MSG_RESET_WIFI:
				  // Without a P2P manager, Wi-Fi is turned off and on again, polling once a second
				  // on the main thread, at most five attempts each. Otherwise only the P2P group is
				  // removed.
				  if(p2pManager == null)
				  {
					  Log.d(TAG, "Reset WiFi Direct.");
					  WifiManager mWifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
					  int tries = 0;
					  do{
						  mWifi.setWifiEnabled(false);
						  try {
							  Thread.sleep(wifiPollMs);
						  } catch (Exception e) {
							  e.printStackTrace();
						  }
					  }while(mWifi.isWifiEnabled() != false && ++tries < 5);
					  tries = 0;
					  do{
						  mWifi.setWifiEnabled(true);
						  try {
							  Thread.sleep(wifiPollMs);
						  } catch (Exception e) {
							  e.printStackTrace();
						  }
					  }while(mWifi.isWifiEnabled() == false && ++tries < 5);
				  }
				  else
				  {
					  try
					  {
					  	p2pManager.removeGroup(p2pChannel, actionListener);
					  }
					  catch(Exception e)
					  {
						  e.printStackTrace();
					  }
					  Log.d(TAG, "Disconnect WiFiP2PManager");
				  }
				  // The lost-adapter dialog appears once per attempt, because startWifiDirect sets
				  // dialogShown back to false. Its OK button restarts alive polling at once.
				  aliveFailCount = 0;
				  connected = false;

				  if(dialogShown == false){
					  dialogShown = true;

					  AlertDialog.Builder alertbox = new AlertDialog.Builder(TVLinkActivity.this);
					  alertbox.setIcon(R.drawable.ic_launcher);
					  alertbox.setTitle("TV Link");
					  TextView tv = new TextView(TVLinkActivity.this);
					  tv.setText(getString(R.string.v102_lost) );
					  tv.setGravity(Gravity.CENTER_VERTICAL);
					  tv.setPadding(40, 30, 0, 0);
					  tv.setTextSize(15);
					  alertbox.setView(tv);
					  alertbox.setCancelable(false);
					  alertbox.setPositiveButton( getString(R.string.str_ok), new DialogInterface.OnClickListener() {
				
						   @Override
						   public void onClick(DialogInterface dialog, int which) {
							   aliveHandler.postDelayed(aliveTask, 0); 
					           dialog.dismiss();
						   }      
					  });
		              

					  AlertDialog myDialog = alertbox.create();
					  myDialog.show();
					  
					  // The title and divider views are looked up by platform resource names and
					  // recoloured in opaque ARGB. If a view is not found, the exception is caught
					  // and the default look stays.
					  try {
					      Resources res = myDialog.getContext().getResources();
					      int titleId = res.getIdentifier("alertTitle", "id", "android");
					      TextView titleView = (TextView) myDialog.getWindow().getDecorView().findViewById(titleId);
					      titleView.setTextColor(0xFFF7B400);
					      int dividerId = res.getIdentifier("titleDivider", "id", "android");
					      View divider = myDialog.getWindow().getDecorView().findViewById(dividerId);
					      divider.setBackgroundColor(0xFFF7B400);
					  } catch (Exception ex) {
						  ex.printStackTrace();
					  }

				  }
				  return;
			  default:
				  super.handleMessage(msg);
			  }
		  }
	  };
	 Handler notFoundHandler = new Handler() {
		  @Override
		  public void handleMessage(Message msg) {
			  switch (msg.what) {
			  // Message 3 means a scan found no "V102-" peer. Scans 1 to 5 are retried via
			  // onClickRequestPeers. On the sixth, a dialog appears whose OK ends the attempt with
			  // failScan.
			  case 3:
				  notFoundRetries ++;
				  if(notFoundRetries > maxNotFoundRetries)
				  {
					  logMessage("V102 not found.(" + notFoundRetries + ")");

					  AlertDialog.Builder alertbox = new AlertDialog.Builder(TVLinkActivity.this);
					  alertbox.setTitle("TV Link");
					  TextView tv = new TextView(TVLinkActivity.this);
					  tv.setText(getString(R.string.v102_not_found));
					  tv.setGravity(Gravity.CENTER_VERTICAL);
					  tv.setPadding(50, 30, 0, 0);
					  tv.setTextSize(18);
					  alertbox.setView(tv);
					  alertbox.setIcon(R.drawable.ic_launcher);
					  alertbox.setCancelable(false);
					  alertbox.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
				
						   @Override
						   public void onClick(DialogInterface dialog, int which) {
							   Log.d(TAG, "V102 not found!");
					           dialog.dismiss();
					           failState = 1;
					           failCode = failScan;
							   finishWifiDirect();
					   }         
				});

				AlertDialog dialog = alertbox.create();
				dialog.show();
				try {
				    Resources res = dialog.getContext().getResources();
				    int titleId = res.getIdentifier("alertTitle", "id", "android");
				    TextView titleView = (TextView) dialog.getWindow().getDecorView().findViewById(titleId);
				    titleView.setTextColor(0xFFF7B400);
				    int dividerId = res.getIdentifier("titleDivider", "id", "android");
				    View divider = dialog.getWindow().getDecorView().findViewById(dividerId);
				    divider.setBackgroundColor(0xFFF7B400);
				} catch (Exception e) {
					e.printStackTrace();
				}
					  

					  return;
				  }else{
					  logMessage("V102 not found. Retry it.(" + notFoundRetries + ")");
				  }
				  onClickRequestPeers();
				  break;
			  // Message 4 ends the attempt with the current failState.
			  case 4:
				  finishWifiDirect();
				  break;
			  // Message 5 counts peer requests; the 23rd (23 > 22) ends the attempt with code 10.
			  case 5:
				  peerRetries ++;
				  if(peerRetries > maxPeerRetries)
				  {
					  Log.d(TAG, "requestPeers() : " + peerRetries);
					  failState = 1;
					  failCode = 10;
					  finishWifiDirect();
				  }
				  break;
			  default:
				  super.handleMessage(msg);
			  }
		  }
	  };

	  Handler timerHandler = new Handler();
	  /**
	   * Posted by onClickConnect and reposted every second while the link is down. Elapsed seconds
	   * are taken modulo 60: a start at 0 gives 35 at 35 s, which is at least timeoutSec, so the
	   * fail dialog appears. Its OK ends the attempt with code 13. Once the link is up, it stops
	   * rescheduling itself.
	   */
	  Runnable timerTask = new Runnable() {
		  public void run() {
			  long currentTimeMs = System.currentTimeMillis();
			  int currentTimeSec = (int)((currentTimeMs - startTimeMs)/ (1000)) % 60 ;
			  if(currentTimeSec >= timeoutSec )
			  {
				  timerHandler.removeCallbacks(timerTask);
				  Log.d(TAG, "Timer task timeout.");
				  AlertDialog.Builder alertbox = new AlertDialog.Builder(TVLinkActivity.this);
				  alertbox.setTitle("TV Link");
				  TextView tv = new TextView(TVLinkActivity.this);
				  tv.setText(getString(R.string.p2p_connect_fail));
				  tv.setGravity(Gravity.CENTER_VERTICAL);
				  tv.setPadding(50, 30, 0, 0);
				  tv.setTextSize(18);
				  alertbox.setView(tv);
				  alertbox.setIcon(R.drawable.ic_launcher);
				  alertbox.setCancelable(false);
				  alertbox.setPositiveButton(getString(R.string.str_ok), new DialogInterface.OnClickListener() {
			
					   @Override
					   public void onClick(DialogInterface dialog, int which) {
						   Log.d(TAG, "Press OK (Timer timeout)");
				           dialog.dismiss();
				           failState = 1;
				           failCode = 13;
						   finishWifiDirect();
				   }         
				});

			AlertDialog dialog = alertbox.create();
			dialog.show();
			try {
			    Resources res = dialog.getContext().getResources();
			    int titleId = res.getIdentifier("alertTitle", "id", "android");
			    TextView titleView = (TextView) dialog.getWindow().getDecorView().findViewById(titleId);
			    titleView.setTextColor(0xFFF7B400);
			    int dividerId = res.getIdentifier("titleDivider", "id", "android");
			    View divider = dialog.getWindow().getDecorView().findViewById(dividerId);
			    divider.setBackgroundColor(0xFFF7B400);
			} catch (Exception e) {
				e.printStackTrace();
			}
				  
			  }
			  else
			  {
				  Log.d(TAG, "WiFiDirect Timertask tick : " + currentTimeSec + " s");
				  if(!p2pConnected)
				  {
		    		  timerHandler.postDelayed(this, 1000);        		  
				  }
			  }
		  }
	  };
	  Handler aliveHandler = new Handler();
	  /**
	   * Reschedules itself every ALIVE_WAIT_MS until onPause, an alive loss or DisconnectReceiver
	   * removes it. The check only runs when an IP is known and the link is up.
	   */
	  Runnable aliveTask = new Runnable(){
			public void run() {				
				if(deviceIp != null && isP2pConnected())
					checkAlive(deviceIp);
				aliveHandler.postDelayed(aliveTask, ALIVE_WAIT_MS);	  
			}
	  };		    
	/**
	 * Reads the saved device name, waits a second on the calling thread, then asks the manager for
	 * peers. The callback picks the saved device when present, and otherwise shows a chooser or
	 * schedules a rescan.
	 */
	public void onClickRequestPeers() {
		Log.d(TAG, "onClicRequestPeers()");
		selectedDevice = null;
		lastDeviceName = readFile(deviceFile);
		Log.d(TAG, "Last V102 is " + lastDeviceName);
		if(lastDeviceName == null)
		{
			Log.d(TAG, "deviceFile is empty.");
			noSavedDevice= true;
		}
		else
			noSavedDevice = false;
		
    	try {
		 	Thread.sleep(1000);
    	} catch (Exception e) {
			e.printStackTrace();
    	}
		
		// PeerListListener.onPeersAvailable() will be called
		p2pManager.requestPeers(p2pChannel, new WifiP2pManager.PeerListListener() {
			@Override
			public void onPeersAvailable(WifiP2pDeviceList peers) {
				Log.d(TAG, "omPeersAvaliable()");
				peerDevices.clear();
				peerDevices.addAll(peers.getDeviceList());
				peerCount = peerDevices.size();
				if (peerCount > 0) {
                	logMessage("  onPeersAvailable() : num of peers[" + peerCount + "]");
					for (int i = 0; i < peerCount; i++) {
						logMessage(" ***********[" + i + "]***********");
						logMessage("  " + describeDevice(peerDevices.get(i)));
					}
				}
				v102Count = 0;
				wifiDevices.clear();
				deviceNames.clear();
				// Only names containing "V102-" count; a peer whose name equals the saved name
				// becomes selectedDevice.
				for (WifiP2pDevice device : peerDevices) {
                    if(device.deviceName.contains("V102-")){
    					wifiDevices.add(device);
    					deviceNames.add(device.deviceName.toString());
    					v102Count++;
    					Log.d(TAG, ">> Found " + device.deviceName);
    					if(noSavedDevice == false && device.deviceName.contentEquals(lastDeviceName))
    					{
    						selectedDevice = device.deviceName;
    						Log.d(TAG, "V102 hit.");
    					}
                    }
				}

				if(v102Count == 0 )
				{
					logMessage("V102 not found. Rescanning...");
					notFoundHandler.sendMessage(Message.obtain(notFoundHandler, 3));
					return;
				}
				else if(v102Count > 1)
				{
					Log.d(TAG, "Number of V102 > 1");
					if(noSavedDevice == false && selectedDevice != null)
					{
						onClickConnect();
						return;
					}
					
					showDeviceChooser();
			    }
			    else if(v102Count == 1)
			    {
			    	if(selectedDevice != null)
			    	{
			    		logMessage("Connecting " + selectedDevice);
			    		onClickConnect();
						return;
			    	}
			    	else
			    	{
			    		showDeviceChooser();
			    	}

			    }
			}
		});
	}

	 /**
	  * Lists the "V102-" names. Scan runs onClickRequestPeers again, Cancel ends the attempt with
	  * failCancel, a tapped name is connected, and backing out ends it with failTimeout.
	  */
	 private void showDeviceChooser()
	 {    
			String[] deviceItems = new String[wifiDevices.size()];
			for(int i=0;i<wifiDevices.size();i++)
			{
				deviceItems[i] = wifiDevices.get(i).deviceName;  
				Log.d(TAG, "V102 " +  deviceItems[i]);
			}    
	     // Show the list of AlertDialog
			AlertDialog dialog = new AlertDialog.Builder(TVLinkActivity.this)
	     .setTitle(R.string.select_v102)
	     .setIcon(R.drawable.ic_launcher)
	     .setPositiveButton(getString(R.string.str_scan), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "Press Scan button.");
					dialog.dismiss();
					onClickRequestPeers();
				}
		   })
	     .setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
				 Log.d(TAG, "Press Cancel button.");
				 failCode = failCancel;
				 failState = 1;
			     dialog.dismiss();
			     finishWifiDirect();
	        }
	     })
	     .setItems(deviceItems, new DialogInterface.OnClickListener() 
	     {
	         public void onClick(DialogInterface dialog, int which)
	         {
	     		selectedIndex = which;
        		logMessage("Choose " + deviceNames.get(which));
        		selectedDevice = wifiDevices.get(selectedIndex).deviceName;
        		onClickConnect();
	        	}
		     })    
		     .create();
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Log.d(TAG, "Dialog cancel!!");
			            failState = 1;
		                dialog.dismiss();
		                failCode = failTimeout;
						finishWifiDirect();
	                }
					
		        });
     dialog.show();
	try {
		Resources res = dialog.getContext().getResources();
		int titleId = res.getIdentifier("alertTitle", "id", "android");
		TextView titleView = (TextView) dialog.getWindow().getDecorView().findViewById(titleId);
		titleView.setTextColor(0xFFF7B400);
		int dividerId = res.getIdentifier("titleDivider", "id", "android");
		View divider = dialog.getWindow().getDecorView().findViewById(dividerId);
		divider.setBackgroundColor(0xFFF7B400);
	} catch (Exception e) {
		e.printStackTrace();
	}
}
	 /**
	  * Builds one map per "V102-" device, with the launcher icon id under "setting_icon" and the
	  * name under "textView_row_setting".
	  */
	 private List<? extends Map<String, ?>> buildDeviceList()
	 {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();    
		String[] deviceItems = new String[wifiDevices.size()];		 
		for(int i=0;i<wifiDevices.size();i++)
			{    
			deviceItems[i] = wifiDevices.get(i).deviceName;  
			Log.d(TAG, "V102 " +  deviceItems[i]);    
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("setting_icon", R.drawable.ic_launcher);
			row.put("textView_row_setting", deviceItems[i]);
			rows.add(row);
			}   
		return rows;
	 }
	 /**
	  * Enabling with scann_v102 before any failed scan shows the scan text. Any other call uses a
	  * connecting text that is only shown when a device is selected. Disabling dismisses the
	  * dialog created by startWifiDirect.
	  */
	 private void toggleProgress(boolean aEnable, int aMessageID) {
		 if(aEnable){
			 String infoStr;
			 if(aMessageID == R.string.scann_v102 && notFoundRetries == 0 ){
				 Log.d(TAG, "Show waiting dialog");
				infoStr = getString(R.string.scann_v102);
				progressDialog.setCancelable(true);
				progressDialog.setMessage(infoStr);
				progressDialog.show(); 
			 }
			 else{
				infoStr = "Connecting " + selectedDevice + ".      Press \"Back Key\" to cancel.";
			 }
			 if(selectedDevice != null){
				Log.d(TAG, "Show progress bar " + infoStr);
				progressDialog.setMessage(infoStr);
				progressDialog.show(); 
			 }
         } 
         else{
        	 progressDialog.dismiss();
         }
	 }
	 /**
	  * Shows the connecting message with "V102" replaced by the selected name. The Forget button
	  * cancels the connect, stops the timer, empties the saved-name file and rescans, so the next
	  * scan will not auto-select. Cancel ends the attempt with code 12.
	  */
	 private void showConnecting(boolean aEnable, int aMessageID) {
		 if(aEnable){  
			 String infoStr = getString(aMessageID);
			 infoStr = infoStr.replace("V102", selectedDevice);
			 if(selectedDevice != null){
			 	Log.d(TAG, "Show progress bar " + selectedDevice);
			 	progressDialog.setMessage(infoStr);

			 	progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.str_forget), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.d(TAG, "Forgot button pressed. cancelConnect()");
						p2pManager.cancelConnect(p2pChannel, actionListener);
						timerHandler.removeCallbacks(timerTask);
						progressDialog.dismiss();
						
				        try
				        {
				        	clearFile(deviceFile);
				        }
				        catch(Exception e)
				        {
				        	Log.e(TAG, "Clear internal file error!!");
				        }
				        onClickRequestPeers();
					}
			     });
			 	progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						progressDialog.dismiss();
						failCode = 12;
						failState = 1;
						finishWifiDirect();
					}
			     });
				progressDialog.show(); 
				
			 }
	     } 
	     else{
	    	 progressDialog.dismiss();
	     }
	  }    

	 static private enum ReceiverKind {
			All,
			StateChange,
			PeersChange,
			ConnectionChange,
			ThisDeviceChange
		}
	 private boolean hasWifiDirect()
	 {
		 // Asks the package manager for the Wi-Fi Direct system feature.
		 boolean b=false;
		 String feature="android.hardware.wifi.direct";
		 PackageManager m=this.getPackageManager();
		 b=m.hasSystemFeature(feature);
		 return b;
	 }
	 class DisconnectReceiver extends BroadcastReceiver {

	     @Override
	     public void onReceive(Context context, Intent intent) {
	     	// Restarts Wi-Fi when there is no P2P manager (at most five attempts each way),
	     	// otherwise removes the group. Either way alive polling stops. Runs on the main thread
	     	// with sleeps.
	     	if(intent.getAction().equals(disconnectDoneAction))
	     	{
	     		if(p2pManager == null)
	     		{
	     			WifiManager mWifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
	     			int tries = 0;
	     			do
		   			{
	     				mWifi.setWifiEnabled(false);
		   				Log.d(TAG, "P2P mgr is null, disable Wifi!");
		   		    	try {
							 	// Polls every 500 ms here, half the interval used elsewhere, so
							 	// each loop lasts at most about 2.5 s.
							 	Thread.sleep(500);
		   		    	} catch (Exception e) {
		   		    	}
		   			}while(mWifi.isWifiEnabled() != false && ++tries < 5);
	   				tries = 0;
	   				do
		   			{
	   					Log.d(TAG, "Disable Wifi!");
	   					mWifi.setWifiEnabled(true);
		   		    	try {
							 	Thread.sleep(500);
		   		    	} catch (Exception e) {
		   		    	}
		   			}while(mWifi.isWifiEnabled() != true && ++tries < 5);

	   			   Log.d(TAG, "Restart WiFi OK!");		  		     			
	     		}
	     		else
	     		{
	   		    	try {
						 	Thread.sleep(1000);
	     		    	} catch (Exception e) {
	     		    	}
	   		    	try
	   		    	{
		     			p2pManager.removeGroup(p2pChannel, actionListener);
	   		    	}
		     		catch(Exception e)
		     		{
		     			e.printStackTrace();
		     		}
	     			try {
						 	Thread.sleep(100);
	     		    	} catch (Exception e) {
	     		    	}
	
	     			Log.d(TAG, "Disconnect WiFiP2PManager!!!");
	     		}
	     		aliveHandler.removeCallbacks(aliveTask);
	     	}
	     }
		}
	 class P2pActionListener implements WifiP2pManager.ActionListener {
		@Override
		public void onSuccess() {
			logMessage("ActionListener onSuccess()");
		}
		@Override
		public void onFailure(int reason) {
			logMessage("ActionListener onFailure(" + reasonText(reason) + ")");
		}
		/**
		 * Indexes 0 to 2 match the ActionListener codes ERROR, P2P_UNSUPPORTED and BUSY; any other
		 * code falls into the catch and is reported as unknown.
		 */
		private String reasonText(int aCode) {
			String result;
			String[] reason = {
					"ERROR",
					"P2P_UNSUPPORTED",
					"BUSY"
			};
			try {
				result = reason[aCode] + "(" + aCode + ")";
			} catch (ArrayIndexOutOfBoundsException e) {
				result = "UNKNOWN REASON CODE(" + aCode + ")";
			}
			return result;
		}
	
	 }
	/**
	 * The receiver registered by registerReceiverKind(All) during a connection attempt. It tracks
	 * whether P2P is enabled, and a connected connection-change broadcast records the link and
	 * ends the attempt successfully through finishWifiDirect.
	 */
	public class P2pReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        logMessage("onReceive() [" + action + "]");
	        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
	        	// Cleared first, so only an explicit ENABLED state leaves P2P marked enabled.
	        	p2pEnabled = false;
				int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
				String stateStr;
	            switch (state) {
		            case WifiP2pManager.WIFI_P2P_STATE_ENABLED:
		            	p2pEnabled = true;
		            	stateStr = "ENABLED";
		                break;
		            case WifiP2pManager.WIFI_P2P_STATE_DISABLED:
		            	stateStr = "DISABLED";
		                break;
		            default:
		            	stateStr = "UNKNOWN";
	            }
	            logMessage("state[" + stateStr + "](" + state + ")");
	        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
	        	logMessage("WIFI_P2P_PEERS_CHANGED_ACTION");
	        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
		       NetworkInfo netInfo = (NetworkInfo)intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				// A disconnect only clears the flag; the attempt keeps running until the timer or
				// a dialog ends it.
				if (netInfo.isConnected()) {
	        		logMessage("V102 P2P Connected!!!!!!!!!");
		    		p2pConnected = true;
		            toggleProgress(false, 0);
					timerHandler.removeCallbacks(timerTask);
					finishWifiDirect();
	        	} else {
	        		p2pConnected = false;
	        		Log.d(TAG, "p2p_disconnect!");
	        	}
		    } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
	        	WifiP2pDevice device = (WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
	    		logMessage(describeDevice(device));
		    }
	    }
	}
    /**
     * Tracks only the P2P enabled state, in the same way as P2pReceiver.
     */
    public class StateChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
	        logMessage("onReceive() [" + action + "]");
	        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
	        	p2pEnabled = false;
				int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
				String stateStr;
	            switch (state) {
		            case WifiP2pManager.WIFI_P2P_STATE_ENABLED:
		            	p2pEnabled = true;
		            	stateStr = "ENABLED";
		                break;
		            case WifiP2pManager.WIFI_P2P_STATE_DISABLED:
		            	stateStr = "DISABLED";
		                break;
		            default:
		            	stateStr = "UNKNOWN";
	            }
	            logMessage("state[" + stateStr + "](" + state + ")");
	        }
        }
    }

    /**
     * Logs peer-change broadcasts only; peers are requested elsewhere.
     */
    public class PeersChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            logMessage("onReceive() [" + action + "]");
            if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            	logMessage("try requestPeers()");
            }
        }
    }

    /**
     * Logs the network info with every comma replaced by "?".
     */
    public class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
	        logMessage("onReceive() [" + action + "]");
            if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
               	NetworkInfo netInfo = (NetworkInfo)intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
		        String logStr = netInfo.toString();
		        logStr = logStr.replaceAll(",", "?");
		        logMessage(logStr);
            }
        }
    }

    /**
     * Logs the local device's details and status text.
     */
    public class ThisDeviceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
	        logMessage("onReceive() [" + action + "]");
            if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
	        	WifiP2pDevice device = (WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
	    		logMessage(describeDevice(device));
            }
        }
    }
}
