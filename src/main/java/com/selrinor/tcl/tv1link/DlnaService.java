/*
 * Lets the app push local video, audio and images to a media renderer. A DlnaServer on port 8992
 * serves the files over HTTP, and the service drives the first renderer that a UpnpControlPoint
 * reports. Playback runs on broadcasts: play() moves to TRANSITIONING and stops the renderer, the
 * STOP_OK broadcast sets the media URI and schedules play, and PLAY_OK marks PLAYING and starts
 * position and transport polling on a background HandlerThread. STOPPED status broadcasts pick the
 * next item by the repeat mode, and two ongoing notifications show and control playback.
 * stopService() tears the parts down in order and then stops the service.
 */
package com.selrinor.tcl.tv1link;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

@SuppressLint("NewApi")
public class DlnaService extends Service{
	private static final String TAG = "TVLinkDlnaService";
	/**
	 * Returned on every bind so in-process clients can reach this instance through getService()
	 * and call its methods directly.
	 */
	private final IBinder binder = new LocalBinder();
	/**
	 * One port serves both the HTTP server socket and the serverUrl handed to the renderer, so the
	 * two always match.
	 */
	private static int port = 8992;
	public UpnpControlPoint controlPoint;
	private HandlerThread handlerThread;
	private Handler htHandler;
	private StatusReceiver statusReceiver;
	private NotificationManager mNManager;
	private String serverUrl;
	/**
	 * state holds a STATE_ constant and moves from IDLE to TRANSITIONING to PLAYING or PAUSED and
	 * back to IDLE. mode picks what StatusReceiver does on STOPPED. rendererReady stays 0 until
	 * MSG_RECONNECT sets it to 1, which ends the waits in the setXUri methods.
	 */
	private int state = STATE_IDLE, mode = MODE_REPEAT_ALL, rendererReady;
	/**
	 * In the notifications, playing drives the icon only for images, where a press toggles it.
	 * lastplaying is its value at the last play-notification build. stop marks a stop requested
	 * from the notification, so the following STOP_OK takes the cleanup path.
	 */
	private boolean playing = false, lastplaying = false, seekPending = false, stop = false;
	/**
	 * Millisecond timestamps used to debounce notification presses; seekTime is the seek target in
	 * seconds, checked against position updates.
	 */
	private long clickTime , lastClickTime, seekTime = 0;
	private static WifiManager wifiManager = null;
	private static WifiP2pManager wifiP2pManager = null;
	private WifiManager mWifiManager;
	private MediaItem currentFile;
	private Toast toast = null;
	/**
	 * A seek asked for while TRANSITIONING is held here and issued once PLAY_OK arrives.
	 */
	private String seek_target=null;
	/**
	 * Message codes handled by messageHandler, which the media stores and the control point
	 * receive in onCreate.
	 */
	public static final int MSG_UPDATE_VIDEO = 1;
	public static final int MSG_UPDATE_AUDIO = 2;
	public static final int MSG_UPDATE_IMAGE = 3;
	public static final int MSG_RECONNECT = 4;
	public static final int MSG_REMOVE_RENDERER=5;	
	/**
	 * Broadcast actions; those added to the filter in onCreate come back to StatusReceiver, the
	 * others are only sent out for other listeners.
	 */
	public static final String ACTION_UPDATE_VIDEO = "com.selrinor.tcl.tvlink.updatevideo";
	public static final String ACTION_UPDATE_AUDIO = "com.selrinor.tcl.tvlink.updateaudio";
	public static final String ACTION_UPDATE_IMAGE = "com.selrinor.tcl.tvlink.updateimage";
	public static final String ACTION_UPDATE_VOLUME = "com.selrinor.tcl.tvlink.updatevolume";
	public static final String ACTION_UPDATE_POSITION = "com.selrinor.tcl.tvlink.updateposition";
	public static final String ACTION_UPDATE_UI_POSITION = "com.selrinor.tcl.tvlink.updateuiposition";
	public static final String ACTION_UPDATE_STATUS = "com.selrinor.tcl.tvlink.updatestatus";
	public static final String ACTION_NOTIFICATION_BAR = "com.selrinor.tcl.tvlink.notifcationbar";
	public static final String ACTION_NOTIFICATION_STOP = "com.selrinor.tcl.tvlink.notifcationstop";
	public static final String ACTION_UPDATE_PLAY_FILE = "com.selrinor.tcl.tvlink.updateplayfile";
	public static final String ACTION_PLAY_OK = "com.selrinor.tcl.tvlink.playok";
	public static final String ACTION_PAUSE_OK = "com.selrinor.tcl.tvlink.pauseok";
	public static final String ACTION_STOP_OK = "com.selrinor.tcl.tvlink.stopok";

	/**
	 * Values held in state; only play(), stopService() and StatusReceiver change it.
	 */
	private static final int STATE_IDLE = 1;
	private static final int STATE_PLAYING = 2;
	private static final int STATE_PAUSED = 3;
	private static final int STATE_TRANSITIONING = 4;

	/**
	 * Values accepted by setMode; MODE_NONE makes a STOPPED status end playback instead of
	 * starting another item.
	 */
	public static final int MODE_NONE = 0;
	public static final int MODE_REPEAT_ALL = 1;
	public static final int MODE_REPEAT_ONE = 2;
	public static final int MODE_SHUFFLE = 3;
	private VideoStore videoList;
	private AudioLibrary audioList;
	private ImageStore imageList;
	private DlnaServer dlnaServer;
	public class LocalBinder extends Binder{
		DlnaService getService() {
			return DlnaService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {

		return binder;
	}

	/**
	 * Returns null unless an active network exists, is available and is connected, so a non-null
	 * result means connected.
	 */
	private NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info == null || !info.isAvailable() || !info.isConnected()) {
			return null;
		}
		else {
			return info;
		}
	}

	@Override
	public void onCreate() {
		Log.v(TAG, "onCreate");
		super.onCreate();
		mWifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		// While a network is active, Wi-Fi is disconnected and checked again every 500 ms; the
		// pre-decrement ends the loop after at most 9 passes, about 4.5 s. MSG_RECONNECT
		// reconnects Wi-Fi later.
		int maxCount = 10;
		while(getActiveNetwork(DlnaService.this)!=null && --maxCount>0){
			mWifiManager.disconnect();
			try {
			    Thread.sleep(500);
			} catch(InterruptedException ex) {
			    ex.printStackTrace();
			}
		}
		Log.v(TAG,"Disconnect AP ----!");
		rendererReady = 0;
		
		mNManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The stores and the control point get messageHandler, so list changes and renderer events
		// come back as MSG_ codes.
		videoList = new VideoStore(DlnaService.this,messageHandler);
		audioList = new AudioLibrary(DlnaService.this,messageHandler);
		imageList = new ImageStore(DlnaService.this,messageHandler);
		rendererList = new ArrayAdapter<UpnpRendererControl>(this,
				android.R.layout.simple_list_item_1);
		controlPoint = new UpnpControlPoint(this, messageHandler);
		try{
			Thread.sleep(100);
		}catch(Exception e){
		}
		try {
			serverUrl = "http:/" + getLocalAddress() + ":" + port;
			dlnaServer = new DlnaServer(port, videoList, audioList, imageList);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The polling and delayed-play runnables run on this thread's looper, off the main thread.
		handlerThread = new HandlerThread("TVLinkDlnaService");
		handlerThread.start();
		htHandler = new Handler(handlerThread.getLooper());
		statusReceiver = new StatusReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ACTION_UPDATE_STATUS);
		intentFilter.addAction(ACTION_NOTIFICATION_BAR);
		intentFilter.addAction(ACTION_NOTIFICATION_STOP);
		intentFilter.addAction(ACTION_UPDATE_POSITION);
		intentFilter.addAction(ACTION_PAUSE_OK);
		intentFilter.addAction(ACTION_PLAY_OK);
		intentFilter.addAction(ACTION_STOP_OK);
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
		// the exception is caught and ignored.
		try{
			unregisterReceiver(statusReceiver);
		}catch(IllegalArgumentException e){}
		// From Android 13 a runtime receiver needs an export flag; RECEIVER_NOT_EXPORTED limits it
		// to broadcasts from this app, which include the notification PendingIntents.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(statusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(statusReceiver, intentFilter);
		}
		// Both start at the creation time, so a notification press within the first second is
		// ignored.
		clickTime = lastClickTime = System.currentTimeMillis();
	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		super.onDestroy();
		try{
			unregisterReceiver(statusReceiver);
		}catch(IllegalArgumentException e){}
		// stopService has already let these go when it ran first.
		if(controlPoint!=null)
			controlPoint.disconnect();
		controlPoint = null;
		if(dlnaServer!=null)
			dlnaServer.stop();
		dlnaServer = null;
		// Quitting the looper also drops any polling or delayed-play runnables still queued.
		handlerThread.quit();
	}
	@Override
	public void onRebind(Intent intent) {
		Log.v(TAG, "onRebind");
		super.onRebind(intent);
	}
	public int getMode(){
		return mode;
	}
	/**
	 * Accepts 0 to 3 inclusive; any other value is logged and the current mode is kept.
	 */
	public void setMode(int newMode){
		if(newMode <= MODE_SHUFFLE && newMode >= MODE_NONE){
			mode = newMode;
		}else{
			Log.v(TAG,"not a valid mode "+newMode);
		}
	}
	public int getState(){
		return state;
	}
	// 0 = video, 1 = audio, 2 = image, -1 = nothing playing
	public int getCurrentType(){
		if(state!=STATE_IDLE && currentFile!=null){
			if(currentFile instanceof VideoMediaEntry)
				return 0;
			else if(currentFile instanceof FileItem)
				return 1;
			else if(currentFile instanceof ImageItem2)
				return 2;
		}		
		return -1;
	}
	/**
	 * Position of currentFile in its own list, or -1 when idle or when nothing is set;
	 * StatusReceiver pairs it with getCurrentType to choose the next item.
	 */
	public int getCurrentIndex(){
		if(state!=STATE_IDLE && currentFile!=null){
			if(currentFile instanceof VideoMediaEntry)
				return videoList.indexOf((VideoMediaEntry)currentFile);
			else if(currentFile instanceof FileItem)
				return audioList.indexOf((FileItem)currentFile);
			else if(currentFile instanceof ImageItem2)
				return imageList.indexOf((ImageItem2)currentFile);
		}		
		return -1;
	}
	/**
	 * Each setter fills the given adapter from the matching store; the null check matters because
	 * stopService clears the stores.
	 */
	public void setVideoAdapter(ArrayAdapter<VideoMediaEntry> videoArray){		
		if(videoList!=null)
			videoList.fillAdapter(videoArray);
	}
	public void setAudioAdapter(ArrayAdapter<FileItem> audioArray){		
		if(audioList!=null)
			audioList.fillAdapter(audioArray);
	}
	public void setImageAdapter(ArrayAdapter<ImageItem2> imageArray){		
		if(imageList!=null)
			imageList.fillAdapter(imageArray);
	}
	public boolean isPlaying(){
		return playing;
	}
	public void setPlaying(boolean p){
		playing = p;
	}	
	/**
	 * Volume and info requests go only to the first renderer and return true once sent, not once
	 * answered; false means there is no renderer, and a toast is shown.
	 */
	public boolean setVolume(int v) {
	     if(!checkRenderer()) {
            Log.v(TAG, " setVolume() checkrender fail!");
            return false;
         }	     
	    	controlPoint.getFirstRenderer().setVolume(v);
		     return true;
	}

	public boolean requestVolume() {            
             if(!checkRenderer()) {
                Log.v(TAG, " getVolume() checkrender fail!");
                return false;
             }
	      controlPoint.getFirstRenderer().fetchVolume(); 
		     return true;
	}
	
	/**
	 * While a previous start is still TRANSITIONING, the request is dropped after a wait toast but
	 * still returns true, so false comes only from a renderer check, here or in play().
	 */
	public boolean playVideo(VideoMediaEntry v){
		if(!checkRenderer())
			return false;   
		if(isRendererBusy()) 
			return true;
	     return play(v);
	}
	public boolean playAudio(FileItem a){
		if(!checkRenderer())
			return false;
		if(isRendererBusy()) 
			return true;
		return play(a);
	}
	public boolean playImage(ImageItem2 i){
		if(!checkRenderer())
			return false;
		if(isRendererBusy()) 
			return true;
		return play(i);
	}
	/**
	 * Called from StatusReceiver on STOP_OK after play() has stopped the renderer. The wait sleeps
	 * on the calling thread, then the renderer gets a URL built from serverUrl and v becomes
	 * currentFile.
	 */
	public boolean setVideoUri(VideoMediaEntry v){  
		// wait up to 2.5 s for a renderer to become ready
		int i=25;
		while(i>0){
			i--;
			if(rendererReady!=0)
				break;
			try{
				Thread.sleep(100);
			}catch(Exception e){
			}	
			Log.v(TAG,"setURI() Video ="+i);
		}
		
            if(!checkRenderer()) {
                Log.v(TAG, " setURI(video) checkrender fail!");
                return false;
            }	     
		controlPoint.getFirstRenderer().setVideoUri(v, serverUrl);
		currentFile = v;
		return true;
	}
	/**
	 * Same wait and hand-off as setVideoUri, for an audio item.
	 */
	public boolean setAudioUri(FileItem a){
		int i=25;
		while(i>0){
			i--;
			if(rendererReady!=0)
				break;
			try{
				Thread.sleep(100);
			}catch(Exception e){
			}	
			Log.v(TAG,"setURI() Audio ="+i);
		}
            if(!checkRenderer()) {
                Log.v(TAG, " setURI(Audio) checkrender fail!");
                return false;
            }	     
		controlPoint.getFirstRenderer().setAudioUri(a, serverUrl);
		currentFile = a;
		return true;
	}
	/**
	 * Same wait and hand-off as setVideoUri, for an image.
	 */
	public boolean setImageUri(ImageItem2 i){
		int ii=25;
		while(ii>0){
			ii--;
			if(rendererReady!=0)
				break;
			try{
				Thread.sleep(100);
			}catch(Exception e){
			}	
			Log.v(TAG,"setURI() Image ="+ii);
		}	
            if(!checkRenderer()) {
                Log.v(TAG, " setURI(Image) checkrender fail!");
                return false;
            }	     
		controlPoint.getFirstRenderer().setImageUri(i, serverUrl);
		currentFile = i;
		return true;
	}
	/**
	 * Restarts or resumes currentFile through play(); a notification press uses it to resume from
	 * PAUSED.
	 */
	public boolean replay(){	 		
		return play(currentFile);
	}
	public boolean play(MediaItem v){     
            if(!checkRenderer()) {
                return false;
            }     
		// For the same path as currentFile, PAUSED resumes on the renderer and PLAYING does
		// nothing. Any other state falls through to a full restart, as a new item does.
		if (currentFile != null && v.getPath().compareTo(currentFile.getPath()) == 0) {
			if (state == STATE_PAUSED) {
				if (controlPoint != null) {
					controlPoint.getFirstRenderer().play();
				}
				showPlayNotification(false);
				return true;
			} else if (state == STATE_PLAYING) {
				return true;
			} else {
				Log.v(TAG,"play() "+getState());
			}
		}
		// PLAY_OK posts both again.
		mNManager.cancel(NOTIFICATION_DISCONNECT);
		mNManager.cancel(NOTIFICATION_PLAY);
		currentFile = v;
		// state has just been set to TRANSITIONING, so this branch runs every time. Stopping the
		// renderer makes its STOP_OK broadcast set the URI and start play.
		state = STATE_TRANSITIONING;
		if(state!=STATE_IDLE){
			try{
				Thread.sleep(50);
			}catch(Exception e){
				Log.e(TAG,"play() 1:"+e);
			}
			controlPoint.getFirstRenderer().stop();
			try{
				Thread.sleep(100);
			}catch(Exception e){
				Log.e(TAG,"play() 0:"+e);
			}
		}     
		// With state no longer IDLE, getCurrentType reports the new file; for images no volume
		// query is posted, for the others one runs a second later.
		if(getCurrentType()!=2){
			htHandler.postDelayed(volumeQuery, 1000);
		} 	
		Log.v(TAG,"play() "+getCurrentType()+" "+getCurrentIndex());  
		return true;
	}
	/**
	 * Clearing both flags ends the polling chains at their next run. Only a non-idle state sends a
	 * stop to the renderer. state itself is left for the STOPPED and STOP_OK broadcasts to settle.
	 */
	public boolean stop(){
		if(!checkRenderer()){
			Log.v(TAG, " stop() checkrender fail!");
			return false;
		}else{
			positionPoll = false;
			transportPoll = false;
			if(state!=STATE_IDLE){
				if(controlPoint==null || controlPoint.getFirstRenderer()==null){
					return false;
				}
				controlPoint.getFirstRenderer().stop();
			}
			mNManager.cancel(NOTIFICATION_PLAY);
			return true;
		}		
	}
	/**
	 * Only PLAYING sends a pause, and PAUSED just redraws the notification. IDLE or TRANSITIONING
	 * shows the wait toast and returns false. state becomes PAUSED only when a PAUSED_PLAYBACK
	 * status arrives.
	 */
	public boolean pause(){
		if(!checkRenderer()){
			Log.v(TAG, " pause() checkrender fail!");
			return false;
		}else{
			if(state==STATE_PLAYING){
				if(controlPoint==null || controlPoint.getFirstRenderer()==null){
					return false;
				}
				controlPoint.getFirstRenderer().pause();
			}else if(state!=STATE_PAUSED){
				if (toast==null){
					toast = Toast.makeText(this, getString(R.string.wait_dlna_renderer_ready), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER|Gravity.CENTER, 0, 0);
				}else{
					toast.setText(getString(R.string.wait_dlna_renderer_ready));
				}
				toast.show();
				return false;
			}
			showPlayNotification(true);
			return true;
		}		
	}
	/**
	 * During TRANSITIONING the target is held in seek_target until PLAY_OK. Otherwise seekPending
	 * and seekTime let the position handler see when the renderer has reached the target.
	 */
	public boolean seek(String time){
		if(!checkRenderer()){
			Log.v(TAG, " seek() checkrender fail!");
			return false;
		}else{
			if(state==STATE_TRANSITIONING){
				seek_target = time;
			}else{
				seekPending = true;
				seekTime = UpnpRendererControl.parseTimeToSeconds(time);
				controlPoint.getFirstRenderer().seek(time);
			}
			return true;
		}		
	}
	public boolean requestPositionInfo(){
	    if(!checkRenderer()) {
            Log.v(TAG, " getPositionInfo() checkrender fail!");
            return false;
        }
	    controlPoint.getFirstRenderer().fetchPositionInfo();
		return true;
	}
	public boolean requestTransportInfo(){
	    if(!checkRenderer()) {
            Log.v(TAG, " getTransportInfo() checkrender fail!");
            return false;
        }
	    controlPoint.getFirstRenderer().fetchTransportInfo();
		return true;
	}
	/**
	 * Flags that keep the two polling chains alive; PLAY_OK starts the chains, and each run
	 * reposts itself after 1000 ms.
	 */
	private boolean positionPoll = false, transportPoll = false;
	/**
	 * Asks for position only while video or audio is current and not idle, but keeps rescheduling
	 * while a renderer exists; with no renderer it clears its own flag and stops.
	 */
	private Runnable positionPolling =  new Runnable(){
		@Override
		public void run() {
			if(positionPoll){
				if(state!=STATE_IDLE && currentFile!=null	&& (currentFile instanceof VideoMediaEntry
						|| currentFile instanceof FileItem)){
					requestPositionInfo();
				}
				if(controlPoint!=null && controlPoint.getFirstRenderer()!=null){
					htHandler.postDelayed(positionPolling, 1000);
				}else{
					positionPoll = false;
				}
			}
		}
	};
	/**
	 * Like positionPolling, but asks for transport info whatever the media type.
	 */
	private Runnable transportPolling =  new Runnable(){
		@Override
		public void run() {
			if(transportPoll){
				requestTransportInfo();
				if(controlPoint!=null && controlPoint.getFirstRenderer()!=null){
					htHandler.postDelayed(transportPolling, 1000);
				}else{
					transportPoll = false;
				}
			}
		}
	};
	/**
	 * Posted once, 1000 ms after play(), and skipped if playback has gone idle by then.
	 */
	private Runnable volumeQuery = new Runnable(){
		@Override
		public void run() {
			if(state!=STATE_IDLE){
				requestVolume();
			}
		}
	};
	/**
	 * Posted 300 ms after the URI is set on STOP_OK; the renderer's PLAY_OK then finishes the
	 * start.
	 */
	private Runnable playDelayed = new Runnable(){
		@Override
		public void run() {
			if(controlPoint!=null){
				if(controlPoint.getFirstRenderer()!=null){
					controlPoint.getFirstRenderer().play();
				}
			}
		}
	};
	/**
	 * Blocks the calling thread throughout; the fixed sleeps alone add 1.4 s, plus 0.5 s when
	 * playback was not idle. After this the service cannot be reused, since the stores, control
	 * point and server are gone.
	 */
	public void stopService(){
		playing = false;
		// MODE_NONE is set first so the STOPPED status caused by stop() takes the idle branch in
		// StatusReceiver instead of starting the next item.
		mode = MODE_NONE;
		// Waits up to 20 rounds of 250 ms, 5 s in all, for a pending start to leave TRANSITIONING
		// before stopping the renderer.
		int i=0;
		while(state == STATE_TRANSITIONING && i < 20){
			try {
				Thread.sleep(250);
			} catch (Exception e) {}
			i++;
		}
		Log.v(TAG,"stopService "+i);
		if(state!=STATE_IDLE){
			try {
				Thread.sleep(500);
			} catch (Exception e) {}
			positionPoll = transportPoll = false;
			stop();
		}
		try {
			Thread.sleep(500);
		} catch (Exception e) {}
		state = STATE_IDLE;
		Log.v(TAG,"stopService");
		mNManager.cancel(NOTIFICATION_CONNECTED);
		Log.v(TAG,"stopService End");
		try {
			Thread.sleep(500);
		} catch (Exception e) {}
		videoList = null;
		audioList = null;
		imageList = null;
		if(rendererList!=null)
			rendererList.clear();
		rendererList = null;
		if(controlPoint!=null)
			controlPoint.disconnect();
		controlPoint = null;
		try {
			Thread.sleep(200);
		} catch (Exception e) {}
		if(dlnaServer!=null)
			dlnaServer.stop();
		dlnaServer = null;
		try {
			Thread.sleep(200);
		} catch (Exception e) {}
		try{
			unregisterReceiver(statusReceiver);
		}catch(IllegalArgumentException e){}
		stopSelf();
	}
	/**
	 * Shared guard: returns true when a first renderer exists, otherwise shows a toast and returns
	 * false. isRendererBusy and pause reuse the same Toast, so a newer message replaces an older
	 * one.
	 */
	private boolean checkRenderer() {
		if(controlPoint!=null && controlPoint.getFirstRenderer()!=null)
			return true;
		if (toast==null){
			toast = Toast.makeText(this, getString(R.string.no_dlna_renderer_exist), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER|Gravity.CENTER, 0, 0);		
		}else{
			toast.setText(getString(R.string.no_dlna_renderer_exist));
		}
		toast.show();
		Log.e(TAG,"checkRender "+controlPoint);
		return false;
	}

	/**
	 * Returns true, after showing the wait toast, only while a start is TRANSITIONING.
	 */
	private boolean isRendererBusy() {
		if(state == STATE_TRANSITIONING){
			if (toast==null){
				toast = Toast.makeText(this, getString(R.string.wait_dlna_renderer_ready), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER|Gravity.CENTER, 0, 0);	
			}else{
				toast.setText(getString(R.string.wait_dlna_renderer_ready));
			}
			toast.show();
			return true;
		}
		return false;
	}
	/**
	 * Filled from the control point on MSG_RECONNECT; cleared and set to null by stopService.
	 */
	private ArrayAdapter<UpnpRendererControl> rendererList;
	/**
	 * Ongoing notification whose button and body both open DisconnCfmActivity. It is posted on
	 * each PLAY_OK under NOTIFICATION_DISCONNECT, so a repost replaces it, and play() cancels it.
	 */
	@SuppressWarnings("deprecation")

	private void showDisconnectNotification() {
		RemoteViews rvr = new RemoteViews(getPackageName(),R.layout.notification_disconn);
		PendingIntent peIntent = PendingIntent.getActivity(
				DlnaService.this, 1000, 
				new Intent(DlnaService.this, DisconnCfmActivity.class), 
				PendingIntent.FLAG_UPDATE_CURRENT);
		rvr.setOnClickPendingIntent(R.id.imgBtnNotifyDiscon,
				peIntent);
		Notification notification = new Notification();
		notification.contentView = rvr;
		notification.icon = R.drawable.ic_item_close;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.contentIntent = peIntent;

		mNManager.notify(NOTIFICATION_DISCONNECT, notification);
	}
	/**
	 * The play button sends ACTION_NOTIFICATION_BAR and the stop button ACTION_NOTIFICATION_STOP,
	 * both to StatusReceiver, and the body opens DlnaPlayerActivity. The two broadcasts share
	 * request code 0 but differ in action, so they stay distinct PendingIntents. For images the
	 * play/pause icon follows playing; for video and audio it follows pause, where true shows the
	 * play icon.
	 */
	@SuppressWarnings("deprecation")
	private void showPlayNotification(boolean pause) {
		RemoteViews rv = new RemoteViews(getPackageName(),
				R.layout.notification_play);
		PendingIntent piNBar = 
				PendingIntent.getBroadcast(DlnaService.this,
						0, new Intent(ACTION_NOTIFICATION_BAR), PendingIntent.FLAG_IMMUTABLE);  
		rv.setOnClickPendingIntent(R.id.imgbtnNotifyPlay, piNBar);
		PendingIntent pi=PendingIntent.getBroadcast(DlnaService.this,
				0, new Intent(ACTION_NOTIFICATION_STOP), PendingIntent.FLAG_IMMUTABLE);
		rv.setOnClickPendingIntent(R.id.imgbtnNotifyStop, pi);

		int type = getCurrentType();
		if(type==0){	
			rv.setImageViewResource(R.id.notifyicon, R.drawable.notify_video);
		}else if(type==1){
			rv.setImageViewResource(R.id.notifyicon, R.drawable.music_w_b);
		}else if(type==2){
			rv.setImageViewResource(R.id.notifyicon, R.drawable.notify_pic);
		}
		// Recorded so that a PLAYING status for an image rebuilds the notification only when
		// playing has changed since this build.
		lastplaying = playing;
		if(type==2){
			if(playing){
				rv.setImageViewResource(R.id.imgbtnNotifyPlay, R.drawable.player_pause);
			}else{
				rv.setImageViewResource(R.id.imgbtnNotifyPlay, R.drawable.player_play);
			}
		}else{
			if(pause){
				rv.setImageViewResource(R.id.imgbtnNotifyPlay, R.drawable.player_play);

			}else{
				rv.setImageViewResource(R.id.imgbtnNotifyPlay, R.drawable.player_pause);
			}
		}
		if(currentFile!=null)
			rv.setTextViewText(R.id.notifytitle, currentFile.getTitle());

		Notification notification = new Notification();
		if(type==2){
			if(playing){
				notification.icon = R.drawable.player_pause;
			}else{
				notification.icon = R.drawable.player_play;	
			}
		}else{
			if(pause){
				notification.icon = R.drawable.player_play;
			}
			else{
				notification.icon = R.drawable.player_pause;
			}
		}
		Intent playerIntent=new Intent(this,DlnaPlayerActivity.class);
		notification.contentView = rv;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.contentIntent = PendingIntent.getActivity(DlnaService.this, 1,
				playerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNManager.notify(NOTIFICATION_PLAY, notification);
	}

	
	/**
	 * IDs under which the three notifications are posted and cancelled; posting again under the
	 * same ID replaces the earlier one.
	 */
	private static final int NOTIFICATION_PLAY = 1;
	private static final int NOTIFICATION_CONNECTED = 2;
	private static final int NOTIFICATION_DISCONNECT = 3;

	/**
	 * Runs on the main thread for each registered action. STOPPED picks what comes next by mode,
	 * STOP_OK continues a start begun by play(), and PLAY_OK marks PLAYING and starts polling.
	 */
	class StatusReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(DlnaService.ACTION_UPDATE_STATUS)){
				// This local state is the extra string and shadows the service field, which is
				// reached as DlnaService.this.state.
				String state = intent.getStringExtra("State");
				String status = intent.getStringExtra("Status");
				Log.v(TAG,"get UPDATE STATUS Broadcast "+state+" "+status+" "+DlnaService.this.state);
				// In every mode a STOPPED that arrives while TRANSITIONING is ignored, so the stop
				// that play() sends does not also move to another item.
				if(state.equals("STOPPED")){
					if(mode == DlnaService.MODE_REPEAT_ONE){
						// replay the same item
						if(DlnaService.this.state!=DlnaService.STATE_TRANSITIONING){
							VideoMediaEntry v;
							FileItem a;
							int type = getCurrentType();
							int index = getCurrentIndex();
							mNManager.cancel(NOTIFICATION_PLAY);
							// Clearing currentFile keeps play() from treating the same path as a
							// resume, so the item restarts from a fresh stop and set-URI cycle.
							currentFile=null;
							if(type == 0){			
								v = videoList.getItemAt(index);
								playVideo(v);
							}else if(type == 1){
								a = audioList.getItemAt(index);
								playAudio(a);
							}else if(type == 2){	
								return;
							}
							sendBroadcast(new Intent(DlnaService.ACTION_UPDATE_PLAY_FILE));
						}
					}else if(mode == DlnaService.MODE_REPEAT_ALL){
						// play the next item, wrapping to the first
						if(DlnaService.this.state!=DlnaService.STATE_TRANSITIONING){
							VideoMediaEntry v;
							FileItem a;
							int type = getCurrentType();
							int index = getCurrentIndex();
							mNManager.cancel(NOTIFICATION_PLAY);
							currentFile=null;
							if(type == 0){			
								// Wraps at the end: with 3 items, index 2 is above 1 and becomes
								// 0, while index 1 becomes 2. An index of -1 also ends on 0.
								if(index>videoList.size()-2)
									index = 0;
								else
									index++;
								v = videoList.getItemAt(index);
								playVideo(v);
							}else if(type == 1){
								if(index>audioList.size()-2)
									index = 0;
								else
									index++;
								a = audioList.getItemAt(index);
								playAudio(a);
							}else if(type == 2){	
								return;
							}
							sendBroadcast(new Intent(DlnaService.ACTION_UPDATE_PLAY_FILE));
						}
					}else if(mode == DlnaService.MODE_SHUFFLE){
						if(DlnaService.this.state!=DlnaService.STATE_TRANSITIONING){
							VideoMediaEntry v;
							FileItem a;
							int type = getCurrentType();
							int index = getCurrentIndex();
							mNManager.cancel(NOTIFICATION_PLAY);
							currentFile=null;
							if(type == 0){			
								int max = videoList.size();
								// Picks from 0 to size-1 at random, so the same item may come up
								// again.
								index = (int)(Math.random()*max);
								v = videoList.getItemAt(index);
								playVideo(v);
							}else if(type == 1){
								int max = audioList.size();
								index = (int)(Math.random()*max);
								a = audioList.getItemAt(index);
								playAudio(a);
							}else if(type == 2){	
								return;
							}
							sendBroadcast(new Intent(DlnaService.ACTION_UPDATE_PLAY_FILE));
						}
					}else{
						// MODE_NONE, as set by stopService, ends playback: polling stops, state
						// goes IDLE and the play notification is removed.
						if(DlnaService.this.state!=DlnaService.STATE_TRANSITIONING){
							positionPoll = transportPoll = false;
							DlnaService.this.state = STATE_IDLE;
							mNManager.cancel(NOTIFICATION_PLAY);
						}
					}
				}else if(state.equals("PLAYING")){				
					// For an image, the notification is rebuilt only when playing has changed
					// since the last build.
					if(getCurrentType() == 2){
						if((playing != lastplaying)){
							showPlayNotification(false);
						}
					}
					sendBroadcast(new Intent(DlnaService.ACTION_UPDATE_PLAY_FILE));
				}else if(state.equals("PAUSED_PLAYBACK")){				
					DlnaService.this.state = STATE_PAUSED;
				}
			}else if(intent.getAction().equals(DlnaService.ACTION_NOTIFICATION_BAR)){
				int type = getCurrentType();
				clickTime = System.currentTimeMillis();
				// Presses within 1000 ms of the last accepted press are dropped. With the last
				// accepted press at 10 000, one at 10 800 is ignored and one at 11 200 is
				// accepted. lastClickTime moves only on acceptance.
				if(Math.abs(clickTime - lastClickTime) < 1000){
					Log.v(TAG,"curTime: "+clickTime+" lastTime: "+lastClickTime);
					return;
				}else{
					lastClickTime = clickTime;
				}
				// For images a press only toggles playing and redraws the notification; for video
				// and audio it pauses or resumes the renderer.
				if(type == 2){
					if(playing){
						playing = false;
						showPlayNotification(false);
					}else{
						playing = true;
						showPlayNotification(false);
					}
				}else{
					if(DlnaService.this.state==DlnaService.STATE_PLAYING){
						pause();
					}else if(DlnaService.this.state==DlnaService.STATE_PAUSED){
						replay();
					}
				}
			}else if(intent.getAction().equals(DlnaService.ACTION_NOTIFICATION_STOP)){
				// Going IDLE at once means a later STOPPED in a repeat mode finds no current type
				// and starts nothing, and the stop flag makes STOP_OK finish the cleanup.
				if(DlnaService.this.state!=DlnaService.STATE_IDLE){
					stop();
					stop = true;
					DlnaService.this.state = STATE_IDLE;
				}
			}else if(intent.getAction().equals(DlnaService.ACTION_UPDATE_POSITION)){
				Log.v(TAG,"get UPDATE POSITION Broadcast");
				String time = intent.getStringExtra("RelTime");
				if(time.equals("NOT_IMPLEMENTED"))
					return;
				if (seekPending){					
					long t = UpnpRendererControl.parseTimeToSeconds(time);
					Log.v(TAG, t+" , "+seekTime);					
						// Within 5 s either side counts as reached: with seekTime 100, a position
						// from 95 to 105 clears seekPending and tells the UI to refresh.
						if(t<= seekTime+5 && t>=seekTime-5){
							sendBroadcast(new Intent(ACTION_UPDATE_UI_POSITION));
							seekPending = false;
						}
				}
			}else if(intent.getAction().equals(DlnaService.ACTION_PLAY_OK)){
				// The flag checks keep a repeated PLAY_OK from starting a second polling chain;
				// position polling begins after 100 ms, transport after 200 ms.
				if(!positionPoll){
					positionPoll = true;
					htHandler.postDelayed(positionPolling, 100);
				}
				if(!transportPoll){
					transportPoll = true;
					htHandler.postDelayed(transportPolling, 200);
				}
				DlnaService.this.state = STATE_PLAYING;
				showDisconnectNotification();      
				showPlayNotification(false);
				// A seek held during TRANSITIONING runs now; state is PLAYING, so seek() takes its
				// direct branch.
				if(seek_target!=null){
					Log.v(TAG,"Seek to "+seek_target);
					seek(seek_target);
					seek_target = null;
				}
			}else if(intent.getAction().equals(DlnaService.ACTION_PAUSE_OK)){
				// nothing to do
			}else if(intent.getAction().equals(DlnaService.ACTION_STOP_OK)){
				Log.v(TAG,"get UPDATE RENDER STOP OK Broadcast");
				// TRANSITIONING means the stop was the one play() sent. The current item's URI is
				// set, waiting on rendererReady if needed, and play follows 300 ms later.
				if(DlnaService.this.state == STATE_TRANSITIONING){
					if(currentFile instanceof VideoMediaEntry)
						setVideoUri((VideoMediaEntry)currentFile);
					else if(currentFile instanceof FileItem)
						setAudioUri((FileItem)currentFile);
					else if(currentFile instanceof ImageItem2)
						setImageUri((ImageItem2)currentFile);
					htHandler.postDelayed(playDelayed, 300);
				}else if(stop){
					positionPoll = transportPoll = false;
					DlnaService.this.state = STATE_IDLE;
					mNManager.cancel(NOTIFICATION_PLAY);
					sendBroadcast(new Intent(DlnaService.ACTION_UPDATE_PLAY_FILE));
				}
				// Reset on each STOP_OK so that a later stop from another path does not take the
				// cleanup branch.
				stop = false;
			}
		}
	}	
	/**
	 * Bound to the looper of the thread that creates the service, so these broadcasts are sent
	 * from that thread.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPDATE_VIDEO:
				sendBroadcast(new Intent(ACTION_UPDATE_VIDEO));
				break;
			case MSG_UPDATE_AUDIO:
				sendBroadcast(new Intent(ACTION_UPDATE_AUDIO));
				break;
			case MSG_UPDATE_IMAGE:
				sendBroadcast(new Intent(ACTION_UPDATE_IMAGE));
				break;
			// The renderer list is refreshed, the Wi-Fi disconnected in onCreate is reconnected,
			// and rendererReady ends the waits in the setXUri methods.
			case MSG_RECONNECT:
				if(controlPoint!=null){
					controlPoint.fillAdapter(rendererList);
				}else{
					Log.v(TAG,"ControlPoint not found!");
				}
				mWifiManager.reconnect();	
				Log.v(TAG,"Reconnect AP -------!");
				rendererReady = 1;
				break;
			case MSG_REMOVE_RENDERER:
				Log.v(TAG,"UPDATE_REMOVE_RENDERER_LIST -------!");
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Uses the Wi-Fi IPv4 address, which is stored low byte first: 0x0501A8C0 gives 192.168.1.5.
	 * With no Wi-Fi address (0) it looks for a p2p interface address and falls back to 0.0.0.0.
	 */
	private InetAddress getLocalAddress() throws UnknownHostException {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		int ipAddress = wifiManager.getConnectionInfo().getIpAddress();
		if (ipAddress != 0)
			return InetAddress.getByName(String.format("%d.%d.%d.%d",
					(ipAddress & 0xff), (ipAddress >> 8 & 0xff),
					(ipAddress >> 16 & 0xff), (ipAddress >> 24 & 0xff)));
		else {
			InetAddress address = findP2pAddress();
			if (address == null)
				address = InetAddress.getByName("0.0.0.0");
			return address;
		}
		
	}

	/**
	 * Scans for the first interface whose display name starts with "p2p" and that has an address
	 * starting with "192.168."; the outer loop ends once one is found.
	 */
	private InetAddress findP2pAddress() throws UnknownHostException {
		InetAddress address = null;
		try {
			String ip = null;
				Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); 
				while (en.hasMoreElements() && ip==null) { 
					NetworkInterface i = en.nextElement(); 
					Log.d(TAG,"Found Interface: "+i.getDisplayName());    
					if(i.getDisplayName().startsWith("p2p")){
						for (Enumeration<InetAddress> enumIpAddr = i.getInetAddresses();        
								enumIpAddr.hasMoreElements();) { 
							InetAddress i_ip = enumIpAddr.nextElement(); 
							Log.d(TAG,"Found Address: "+i_ip.getHostAddress());     
							if(i_ip.getHostAddress().startsWith("192.168.")){
								ip = i_ip.getHostAddress();
								Log.d(TAG,ip);
								break;
							}
						} 
					}
				}
				// If nothing matched, ip is null and the address stays null, as after a
				// SocketException.
				if (ip != null)
					address = InetAddress.getByName(ip);
			} catch (SocketException e) {
				e.printStackTrace();
			}

		
		
		return address;
	}
}
