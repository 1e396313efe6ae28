/*
 * Controls playback of video, music and picture lists on a remote DLNA renderer through a bound
 * DlnaService. User input is turned into service calls: row clicks, play/pause, next and previous,
 * shuffle and repeat, the seek and volume bars and the volume keys. The service reports back
 * through seven broadcasts, which StatusReceiver maps onto playState, the selected row, the bars
 * and the button icons. A self-reposting alive check on the UI thread stops the service and
 * finishes when no PLAYING status arrives for about 32 seconds. A worker HandlerThread runs the
 * picture slide show, and each playok broadcast schedules its next slide. The service field stays
 * null until onServiceConnected and is cleared by every exit path, so most handlers test it first.
 */
package com.selrinor.tcl.tv1link;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

/**
 * Receives the action bar's list-navigation callback and the file list's row clicks; both switch
 * between, or play from, the three adapters.
 */
public class DlnaPlayerActivity extends Activity implements ActionBar.OnNavigationListener, AdapterView.OnItemClickListener {
	/**
	 * Values stored in playState; the play/pause click only acts when service.getState() returns
	 * the same number as playState.
	 */
	private static final int STATE_STOPPED = 1;
	private static final int STATE_PLAYING = 2;
	private static final int STATE_PAUSED = 3;
	private static final String TAG = "TVLinkDlnaPlayerActivity";
	// alive check
	private int aliveCheckActive;
	/**
	 * Static, so shared by every instance; copied from TVLinkActivity.deviceIp in onCreate and
	 * onResume, and the alive check only counts ticks while it is non-null.
	 */
	private static String deviceAddress = null;
	private static String lastDeviceAddress = null;

	/**
	 * Static array that onCreate overwrites with localized strings before typeAdapter wraps it, so
	 * the spinner shows the localized names.
	 */
	private static final String[] mediaTypeNames = { "Video", "Music", "Picture" };

	private ImageButton backButton, playButton, prevButton, nextButton, shuffleButton, repeatButton;
	
	private RelativeLayout modeLayout;
	private LinearLayout volumeLayout, timeLayout;
	private SeekBar volumeBar, timePositionBar;
	private TextView currentTimeText, totalTimeText;
	private ListView fileList;
	private Spinner typeSpinner;
	private ArrayAdapter<String> typeAdapter;

	/**
	 * One adapter per media type; the spinner, navigation and service callbacks swap fileList and
	 * the service between them, and next/prev read getSelectedPosition from them.
	 */
	private PlayItemAdapter<VideoMediaEntry> videoAdapter;
	private PlayItemAdapter<FileItem> musicAdapter;
	private PlayItemAdapter<ImageItem2> pictureAdapter;

	private StatusReceiver statusReceiver;

	/**
	 * Set after a seek so StatusReceiver drops the next updateposition broadcasts and the dragged
	 * position stays on the bar; cleared by updateuiposition, replay, row clicks, next/prev and
	 * each slide.
	 */
	private boolean isSeeking = false;
	private int seekWaitCount = 0;

	/**
	 * Null until onServiceConnected and again after the stop, back, power, lost-device and
	 * disconnect paths, so most handlers test it first.
	 */
	private DlnaService service;
	/**
	 * 1 right after the bindService call in onCreate, whatever the bind returned; set to 0 after
	 * an unbind so onDestroy does not unbind a second time.
	 */
	private int isBound = 0;
	/**
	 * Row to highlight and scroll to; starts from the ITEM extra, -1 when absent, and then follows
	 * service.getCurrentIndex().
	 */
	private int selectedIndex;
	/**
	 * Last state reported by an updatestatus broadcast; the play/pause click chooses between pause
	 * and replay from it.
	 */
	private int playState = STATE_STOPPED;
	/**
	 * -1 until the spinner's first onItemSelected; onItemClick and setTotalTimeText use it rather
	 * than the service's current type.
	 */
	private int mediaType = -1; // 0: video, 1: audio, 2: picture
	
	private final int aliveLimit = 5;
	/**
	 * Read by slideshowRunnable on workerThread and written on the UI thread; true while pictures
	 * advance by themselves and next/prev are hidden.
	 */
	private boolean slideshowOn = false;
	
	/**
	 * Debounce timestamps for the play/pause button; both start at creation time, so a click
	 * within the first second after onCreate is ignored too.
	 */
	private long lastClickTime, clickTime;

	// worker handler
	private HandlerThread workerThread;
	/**
	 * Bound to workerThread's looper at the end of onCreate; only slideshowRunnable is ever posted
	 * to it, and onDestroy quits the thread.
	 */
	private Handler workerHandler;
	
	/**
	 * Advances the slide show one picture, wrapping at the end. For example, count 5 and selected
	 * 4 gives index 5, then 0. Posted on workerHandler, so it runs on workerThread, not the UI
	 * thread. The first slide comes 1000 ms after the show starts, and later ones 8000 ms after
	 * each playok. Each post first removes a pending one, so only one chain runs. The service may
	 * have been dropped on the UI thread by the time it runs.
	 */
	private Runnable slideshowRunnable = new Runnable() {

		@Override
		public void run() {
			if (slideshowOn)
			{
				// The current type is checked again so that a chain posted earlier does nothing
				// once the service plays video or music.
				if (service != null && service.getCurrentType() == 2)
				{
					int count, index;
			        count = pictureAdapter.getCount();
			        index = pictureAdapter.getSelectedPosition() + 1;
			        if (index >= count) index = 0;
			        ImageItem2 image = pictureAdapter.getItem(index);
			        if (service != null)
			        {
	        			service.setMode(DlnaService.MODE_NONE);
			        	service.playImage(image);
			        }
			        isSeeking = false;
				}
			}
		}};
	
	/**
	 * Ticks of the alive check since the last PLAYING status; reset to 0 in StatusReceiver and
	 * started at -2 in onCreate, which gives two extra ticks at startup.
	 */
	int aliveCounter = 0;
	final int ACTION_NONE = 0, ACTION_ONE = 1;
	Handler aliveCheckHandler = new Handler(); 
	/**
	 * Runs on the UI thread every 2000 ms and re-posts itself even after finish, until onDestroy
	 * or disconnectdone removes it. From -2 the counter reaches 16 on the 18th run, about 34 s
	 * after onCreate; after a PLAYING reset it reaches 16 on the 16th run, about 32 s later.
	 */
	Runnable aliveCheckRunnable = new Runnable() {   
        @Override   
        public void run() {   
        	if (deviceAddress != null)
        	{
        		Log.d(TAG, "CheckAlive :" + aliveCounter);
        		aliveCounter++;
        		// More than 15 ticks without a PLAYING status ends the session: the service is
        		// stopped and dropped before finish, so onDestroy finds it null and does not stop
        		// it again.
        		if (aliveCounter > 15)
            	{
                	if (service != null)
        			{
        				Log.v(TAG, "[V102 lost] Call service stop");
        				service.stopService();
        			}
        			service = null;
                	finish();
            	}
        	}
            aliveCheckHandler.postDelayed(this, 2000);   
        }   
    };   
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		clickTime = lastClickTime = System.currentTimeMillis();
		setContentView(R.layout.activity_dlna_player);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);

		// Binding is asynchronous; service stays null until onServiceConnected, so the setup below
		// and the first callbacks must cope with a missing service.
		bindService(new Intent(this, DlnaService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		isBound = 1;

		// Set up the UI widgets
		fileList = (ListView) findViewById(R.id.fileList);
		backButton = (ImageButton) findViewById(R.id.backButton_dlnaPlayer);
		playButton = (ImageButton) findViewById(R.id.playbtn);
		prevButton = (ImageButton) findViewById(R.id.prevbtn);
		nextButton = (ImageButton) findViewById(R.id.nextbtn);
		playButton.setOnClickListener(playPauseListener);
		nextButton.setOnClickListener(nextListener);
		prevButton.setOnClickListener(prevListener);

		shuffleButton = (ImageButton) findViewById(R.id.shufflebtn);
		shuffleButton.setOnClickListener(shuffleListener);
		// The tag holds the drawable id now shown; the shuffle and repeat listeners switch on it
		// to choose the next mode, so tag and icon are always set together.
		shuffleButton.setTag(Integer.valueOf(R.drawable.p7__4_fin));
		
		repeatButton = (ImageButton) findViewById(R.id.repeatbtn);
		repeatButton.setOnClickListener(repeatListener);
		repeatButton.setTag(Integer.valueOf(R.drawable.p7__3_fin));

		volumeBar = (SeekBar) findViewById(R.id.progress_volume);
		volumeBar.setOnSeekBarChangeListener(volumeChangeListener);

		timePositionBar = (SeekBar) findViewById(R.id.progress_timeposition);
		timePositionBar.setOnSeekBarChangeListener(timeChangeListener);

		currentTimeText = (TextView) findViewById(R.id.currenttime);
		totalTimeText = (TextView) findViewById(R.id.totaltime);

		// List navigation backs setSelectedNavigationItem below even though the bar itself is
		// hidden right after.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(new NavigationAdapter(this), this);
		actionBar.hide();
		
		Log.v(TAG, "[---onCreate---] =>");
		// DLNA alive check
		deviceAddress = TVLinkActivity.deviceIp;
		// -2 gives the renderer two extra 2 s ticks before the alive check can give up.
		aliveCounter = -2;
		aliveCheckActive = 0;
		aliveCheckHandler.post(aliveCheckRunnable);
		aliveCheckActive = 1;
		
		typeSpinner = (Spinner) findViewById(R.id.spinner_dlnaPlayerType);
		
		// The shared array is filled before typeAdapter is created from it.
		mediaTypeNames[0] = getString(R.string.str_video);
		mediaTypeNames[1] = getString(R.string.str_music);
		mediaTypeNames[2] = getString(R.string.str_picture);
		
		typeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, mediaTypeNames);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(typeAdapter);
		// The selection is set before the listener is attached; the spinner delivers
		// onItemSelected only after onCreate returns, when it is laid out, and by then the
		// adapters and layout fields assigned below exist.
		typeSpinner.setSelection(getIntent().getIntExtra("TYPE", 0));
		typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// For an ArrayAdapter the row id equals the position, so 0, 1 and 2 follow the
				// order of mediaTypeNames.
				mediaType = (int)id;
				if (id == 0)
				{
					prevButton.setImageResource(R.drawable.p7_7_2);
					nextButton.setImageResource(R.drawable.p7_7_4);
					fileList.setAdapter(videoAdapter);
					if (service != null)
						service.setVideoAdapter(videoAdapter);
					
					volumeLayout.setVisibility(View.VISIBLE);
					modeLayout.setVisibility(View.VISIBLE);
					timeLayout.setVisibility(View.VISIBLE);
					// Mode icons are refreshed only for video and music; for pictures the whole
					// mode row is hidden.
					updateRepeatShuffleIcons();
				}
				else if (id == 1)
				{
					prevButton.setImageResource(R.drawable.p7_7_2);
					nextButton.setImageResource(R.drawable.p7_7_4);
					fileList.setAdapter(musicAdapter);
					if (service != null)
						service.setAudioAdapter(musicAdapter);
					volumeLayout.setVisibility(View.VISIBLE);
					modeLayout.setVisibility(View.VISIBLE);
					timeLayout.setVisibility(View.VISIBLE);
					updateRepeatShuffleIcons();
				}
				else if (id == 2)
				{
					prevButton.setImageResource(R.drawable.p8_7_1);
					nextButton.setImageResource(R.drawable.p8_7_2);
					fileList.setAdapter(pictureAdapter);
					if (service != null)
						service.setImageAdapter(pictureAdapter);
					volumeLayout.setVisibility(View.GONE);
					modeLayout.setVisibility(View.GONE);
					timeLayout.setVisibility(View.GONE);
				}
				// The same selectedIndex is applied whichever list is now shown; it may still be
				// -1 at this point.
				fileList.setSelection(selectedIndex);
				
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}});
		
		// Empty here; this class adds no items itself and hands each adapter to the service
		// through setVideoAdapter, setAudioAdapter or setImageAdapter.
		videoAdapter = new PlayItemAdapter<VideoMediaEntry>(this, R.layout.play_row);
		musicAdapter = new PlayItemAdapter<FileItem>(this, R.layout.play_row);
		pictureAdapter = new PlayItemAdapter<ImageItem2>(this, R.layout.play_row);
		fileList.setOnItemClickListener(this);

		volumeLayout = (LinearLayout) findViewById(R.id.volumebar);
		modeLayout = (RelativeLayout) findViewById(R.id.playmode);
		timeLayout = (LinearLayout) findViewById(R.id.timeposition);

		statusReceiver = new StatusReceiver();

		// Both the action bar and the spinner start on the TYPE extra, 0 for video when absent;
		// the ITEM extra is read before the spinner callback runs and uses it.
		actionBar.setSelectedNavigationItem(getIntent().getIntExtra("TYPE", 0));
		selectedIndex = getIntent().getIntExtra("ITEM", -1);

		// The receiver is registered without a handler, so onReceive runs on the UI thread;
		// onDestroy unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.selrinor.tcl.tvlink.updatevolume");
		filter.addAction("com.selrinor.tcl.tvlink.updateposition");
		filter.addAction("com.selrinor.tcl.tvlink.updateuiposition");
		filter.addAction("com.selrinor.tcl.tvlink.updatestatus");
		filter.addAction("com.selrinor.tcl.tvlink.updateplayfile");
		filter.addAction("com.selrinor.tcl.tvlink.playok");
		filter.addAction("com.selrinor.tcl.tvlink.disconnectdone");
		registerReceiver(statusReceiver, filter);

		isSeeking = false;
		// Same teardown as onBackPressed: stop and drop the service, unbind, finish. The
		// IllegalArgumentException catch covers an unbind when the binding is already gone, and
		// isBound 0 keeps onDestroy from unbinding again.
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (service != null)
				{
					Log.v(TAG, "[onClick] Call service stop");
					service.stopService();
				}
				service = null;
				try {
					unbindService(serviceConnection);
				} catch (IllegalArgumentException e) {
				}
				isBound = 0;
				finish();
			}});
		workerThread = new HandlerThread("TVLinkDlnaPlayerActivity");
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper());
		
		// Both bars stay disabled until an updatestatus PLAYING broadcast for video or music
		// enables them.
		timePositionBar.setEnabled(false);
		volumeBar.setEnabled(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause...");
  	}

	@Override 
	protected void onDestroy() {
		// The alive loop is stopped first so no further check runs, then the receiver is
		// unregistered, the service stopped and unbound, and workerThread quit last.
		super.onDestroy();
		Log.v(TAG, "onDestroy...");
		
		if(aliveCheckActive != 0)
		{
			aliveCheckHandler.removeCallbacks(aliveCheckRunnable); 
			aliveCheckActive = 0;
		}
		
		try {
			unregisterReceiver(statusReceiver);
		} catch (IllegalArgumentException e) {
		}
		if (service != null)
		{
			Log.v(TAG, "[onDestory] Call service stop");
			service.stopService();
		}
		service = null;
		if (isBound != 0) {
			try {
				unbindService(serviceConnection);
			} catch (IllegalArgumentException e) {
			}
			isBound = 0;
		}
		// quit discards queued messages, so a slideshowRunnable posted up to 8000 ms earlier does
		// not run after destruction.
		workerThread.quit();
	}

	@Override
	public void onBackPressed() {
		if (service != null)
		{
			Log.v(TAG, "[onBackPressed] Call service stop");
			service.stopService();
		}
		service = null;
		super.onBackPressed();
		// super.onBackPressed has already started finishing the activity; the unbind and finish
		// below still run in this call.
		try {
			unbindService(serviceConnection);
		} catch (IllegalArgumentException e) {
		}
		isBound = 0;
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		int volume = 100;
		// Volume keys move the on-screen bar in steps of 5 within 0 to 100 and send the value to
		// the service; returning true keeps the device's own volume unchanged. Example: progress 3
		// minus 5 is -2, clamped to 0.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			volume = volumeBar.getProgress();
			volume -= 5;
			if (volume < 0) volume = 0;
			volumeBar.setProgress(volume);
			if (service != null)
				service.setVolume(volume);
			
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			volume = volumeBar.getProgress();
			volume += 5;
			if (volume > 100) volume = 100;
			volumeBar.setProgress(volume);
			if (service != null)
				service.setVolume(volume);
			handled = true;
		} else {
			// Other keys keep the default handling, including BACK, which leads to onBackPressed.
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume...");
		// Refreshed on every return so the alive check follows the current
		// TVLinkActivity.deviceIp.
		deviceAddress = TVLinkActivity.deviceIp;
		if (service != null)
		{
			int type = service.getCurrentType();
			int index = service.getCurrentIndex();

			// A negative type from the service falls back to the spinner's own type; if both are
			// negative the spinner is left alone.
			if (type < 0) type = mediaType;
			Log.v(TAG, "position " + type + ", index " + index);
			if (type >= 0)
			{
				typeSpinner.setSelection(type);
			}

			// Only a non-negative index moves the highlight and the scroll position.
			if (index >= 0) {
				selectedIndex = index;

				if (type == 0) {
					videoAdapter.setPlayState(selectedIndex, playState, slideshowOn);
					videoAdapter.notifyDataSetChanged();
				} else if (type == 1) {
					musicAdapter.setPlayState(selectedIndex, playState, slideshowOn);
					musicAdapter.notifyDataSetChanged();
				} else if (type == 2) {
					pictureAdapter.setPlayState(selectedIndex, playState, slideshowOn);
					pictureAdapter.notifyDataSetChanged();
				}
				
				fileList.setSelection(selectedIndex);
			}
			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dlna_player_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Power stops the service and finishes without unbinding here; isBound is still 1, so
		// onDestroy does the unbind.
		case R.id.action_power:
			if (service != null)
				service.stopService();
			service = null;
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Plays from the list of the spinner's type, not the service's current type.
		int type = mediaType;
		Log.v(TAG, "onItemClick index: " + type);
		slideshowOn = false;
		// Clicking any row ends a running slide show. With no service bound, setPlaying throws and
		// the method returns before anything plays.
		try
		{
			service.setPlaying(slideshowOn);
		}
		catch(NullPointerException npe)
		{
			return;
		}
		catch(Exception e)
		{
			return;
		}
		if (type == 0) {
			VideoMediaEntry v = videoAdapter.getItem(position);
			if (!service.playVideo(v)) {
				onPause();
			}
		} else if (type == 1) {
			FileItem mi = musicAdapter.getItem(position);
			if (!service.playAudio(mi)) {
				onPause();
			}
		} else if (type == 2) {
			nextButton.setVisibility(View.VISIBLE);
			prevButton.setVisibility(View.VISIBLE);
			ImageItem2 ii = pictureAdapter.getItem(position);
			if (!service.playImage(ii)) {
				onPause();
			}
		}
		// For video and music the time row restarts at 0:00:00 with the clicked row's duration as
		// total, and both bars stay disabled until a PLAYING status; pictures only get the pause
		// icon.
		if (type != 2) {
			timePositionBar.setProgress(0);
			currentTimeText.setText("0:00:00");
			setTotalTimeText(mediaType, position);
			nextButton.setVisibility(View.VISIBLE);
			prevButton.setVisibility(View.VISIBLE);
			timePositionBar.setEnabled(false);
			volumeBar.setEnabled(false);
			playButton.setImageResource(R.drawable.p7_7_3);
		}
		else
		{
			this.playButton.setImageResource(R.drawable.bottom_pause);
		}
		isSeeking = false;
	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		Log.v(TAG, "onNavigationItemSelected Position: " + position);
		// Returns false without switching lists while the service is not yet bound.
		if (service != null)
		{
			if (position == 0) {
				fileList.setAdapter(videoAdapter);
				service.setVideoAdapter(videoAdapter);
				volumeLayout.setVisibility(View.VISIBLE);
				modeLayout.setVisibility(View.VISIBLE);
				timeLayout.setVisibility(View.VISIBLE);
			} else if (position == 1) {
				fileList.setAdapter(musicAdapter);
				service.setAudioAdapter(musicAdapter);
				volumeLayout.setVisibility(View.VISIBLE);
				modeLayout.setVisibility(View.VISIBLE);
				timeLayout.setVisibility(View.VISIBLE);
			} else if (position == 2) {
				fileList.setAdapter(pictureAdapter);
				service.setImageAdapter(pictureAdapter);
				volumeLayout.setVisibility(View.GONE);
				modeLayout.setVisibility(View.GONE);
				timeLayout.setVisibility(View.GONE);

				// Stop slide show when change play type to picture
				slideshowOn = false;
				service.setPlaying(slideshowOn);
				nextButton.setVisibility(View.VISIBLE);
				prevButton.setVisibility(View.VISIBLE);
			}
			fileList.setSelection(selectedIndex);
			return true;
		} else
			return false;
	}

	private View.OnClickListener playPauseListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// To avoid multiple clicks in quick succession, ignore clicks
			// within one second of the last one.
			clickTime = System.currentTimeMillis();
			// Math.abs also ignores a click if the clock moved backwards by less than a second.
			// Example: clicks at 10000 ms and 10600 ms; the second is ignored and lastClickTime
			// stays 10000.
			if(Math.abs(clickTime - lastClickTime) < 1000)
			{
				Log.v(TAG, "curTime: " + clickTime + " lastTime: " + lastClickTime);
			}
			else
			{
				lastClickTime = clickTime;
				if (service != null) {
					// Pictures toggle the slide show, other types pause or resume playback
					if (service.getCurrentType() == 2) {
						// Stopping only clears the flag; a pending slideshowRunnable still runs
						// but does nothing because it checks slideshowOn first.
						if (slideshowOn){
							slideshowOn = false;
							service.setPlaying(slideshowOn);
							nextButton.setVisibility(View.VISIBLE);
							prevButton.setVisibility(View.VISIBLE);
							playButton.setImageResource(R.drawable.p7_7_3);
						}
						else{
							slideshowOn = true;
							service.setPlaying(slideshowOn);
							nextButton.setVisibility(View.GONE);
							prevButton.setVisibility(View.GONE);
							playButton.setImageResource(R.drawable.bottom_pause);
							workerHandler.removeCallbacks(slideshowRunnable);
							workerHandler.postDelayed(slideshowRunnable, 1000);
						}
					} else {
						// Acts only when playState and service.getState() agree, so a click
						// between a command and its status broadcast does nothing.
						switch (playState) {
							case STATE_PLAYING:
								if (service.getState() == STATE_PLAYING) {
									service.pause();
								}
								break;
							case STATE_PAUSED:
								if (service.getState() == STATE_PAUSED) {
									service.replay();
									isSeeking = false;
								}
								break;
							default:
								break;
						}
					}
				}
			}
		}
	};

	private View.OnClickListener shuffleListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// The tag is the drawable id set by updateRepeatShuffleIcons: from p7__4_fin the click
			// sets MODE_SHUFFLE, from p7__4 it sets MODE_NONE. getMode reports one mode, so after
			// shuffle is on the repeat icon shows the MODE_NONE state.
			int id = (Integer) view.getTag();
			switch (id) {
			case R.drawable.p7__4:
				if (service != null)
					service.setMode(DlnaService.MODE_NONE);
				break;
			case R.drawable.p7__4_fin:
				if (service != null)
					service.setMode(DlnaService.MODE_SHUFFLE);
				break;
			default:
				break;
			}
			updateRepeatShuffleIcons();
		}
	};

	private View.OnClickListener repeatListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Cycles by tag: from p7__3_fin (MODE_NONE) to MODE_REPEAT_ALL, shown as p7__3, then
			// to MODE_REPEAT_ONE, shown as p7_one_3, then back to MODE_NONE. With no service the
			// mode stays and the icons are not refreshed, since updateRepeatShuffleIcons needs the
			// service too.
			int id = (Integer) view.getTag();
			switch (id) {
			case R.drawable.p7__3:
				if (service != null)
					service.setMode(DlnaService.MODE_REPEAT_ONE);
				break;
			case R.drawable.p7__3_fin:
				if (service != null)
					service.setMode(DlnaService.MODE_REPEAT_ALL);
				break;
			case R.drawable.p7_one_3:
				if (service != null)
					service.setMode(DlnaService.MODE_NONE);
				break;
			default:
				break;
			}
			updateRepeatShuffleIcons();
		}
	};

	private View.OnClickListener nextListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int count, index, type;
			if (service != null) {
				boolean result;
				// Steps within the list of the service's current type, which can differ from the
				// list on screen; the start row is that type's adapter selection.
				type = service.getCurrentType();
				if (type == 0) {
					count = videoAdapter.getCount();
					// Wraps to the first row: with 3 rows and row 2 selected, index 3 becomes 0.
					index = videoAdapter.getSelectedPosition() + 1;
					if (index >= count)
						index = 0;
					VideoMediaEntry videoItem = videoAdapter.getItem(index);
					result = service.playVideo(videoItem);
					if (result) {
						videoAdapter.setPlayState(index, playState, slideshowOn);
						videoAdapter.notifyDataSetChanged();
						fileList.setSelection(index);
					} else
						onPause();
				} else if (type == 1) {
					count = musicAdapter.getCount();
					index = musicAdapter.getSelectedPosition() + 1;
					if (index >= count)
						index = 0;
					FileItem musicItem = musicAdapter.getItem(index);
					result = service.playAudio(musicItem);
					if (result) {
						musicAdapter.setPlayState(index, playState, slideshowOn);
						musicAdapter.notifyDataSetChanged();
						fileList.setSelection(index);
					} else
						onPause();
				} else if (type == 2) {
					count = pictureAdapter.getCount();
					index = pictureAdapter.getSelectedPosition() + 1;
					if (index >= count)
						index = 0;
					ImageItem2 pictureItem = pictureAdapter.getItem(index);
					// For pictures the row is marked before playImage and stays marked even if it
					// fails; video and music mark it only after a successful play.
					pictureAdapter.setPlayState(index, playState, slideshowOn);
					result = service.playImage(pictureItem);
					if (result) {
						fileList.setSelection(index);
					} else
						onPause();
				} else {
					// With no current type nothing plays, and index 0 only feeds the total-time
					// label.
					index = 0;
				}
				// Any manual step ends the slide show.
				slideshowOn = false;
				service.setPlaying(slideshowOn);
				if (type != 2) {
					timePositionBar.setProgress(0);
					currentTimeText.setText("0:00:00");
					// The total time reads the list of mediaType, the spinner's type, at the index
					// computed for the service's type.
					setTotalTimeText(mediaType, index);
					nextButton.setVisibility(View.VISIBLE);
					prevButton.setVisibility(View.VISIBLE);
					playButton.setImageResource(R.drawable.p7_7_3);
					timePositionBar.setEnabled(false);
					volumeBar.setEnabled(false);
				} else {
					playButton.setImageResource(R.drawable.bottom_pause);
				}
				isSeeking = false;
			}
		}
	};

	private View.OnClickListener prevListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			int count, index, type;
			if (service != null) {
				boolean result;
				type = service.getCurrentType();
				if (type == 0) {
					count = videoAdapter.getCount();
					// Wraps to the last row: with row 0 selected, index -1 becomes count - 1, for
					// example 4 with 5 rows.
					index = videoAdapter.getSelectedPosition() - 1;
					if (index < 0)
						index = count - 1;
					VideoMediaEntry videoItem = videoAdapter.getItem(index);
					result = service.playVideo(videoItem);
					if (result) {
						videoAdapter.setPlayState(index, playState, slideshowOn);
						videoAdapter.notifyDataSetChanged();
						fileList.setSelection(index);
					} else
						onPause();
				} else if (type == 1) {
					count = musicAdapter.getCount();
					index = musicAdapter.getSelectedPosition() - 1;
					if (index < 0)
						index = count - 1;
					FileItem musicItem = musicAdapter.getItem(index);
					result = service.playAudio(musicItem);
					if (result) {
						musicAdapter.setPlayState(index, playState, slideshowOn);
						musicAdapter.notifyDataSetChanged();
						fileList.setSelection(index);
					} else
						onPause();
				} else if (type == 2) {
					count = pictureAdapter.getCount();
					index = pictureAdapter.getSelectedPosition() - 1;
					if (index < 0)
						index = count - 1;
					ImageItem2 pictureItem = pictureAdapter.getItem(index);
					pictureAdapter.setPlayState(index, playState, slideshowOn);
					result = service.playImage(pictureItem);
					if (result) {
						fileList.setSelection(index);
					} else
						onPause();
				} else {
					index = 0;
				}
				// The same reset as in nextListener: slide show off, and for video and music the
				// time row cleared and both bars disabled.
				slideshowOn = false;
				service.setPlaying(slideshowOn);
				if (type != 2) {
					timePositionBar.setProgress(0);
					currentTimeText.setText("0:00:00");
					setTotalTimeText(mediaType, index);
					nextButton.setVisibility(View.VISIBLE);
					prevButton.setVisibility(View.VISIBLE);
					playButton.setImageResource(R.drawable.p7_7_3);
					timePositionBar.setEnabled(false);
					volumeBar.setEnabled(false);
				} else {
					playButton.setImageResource(R.drawable.bottom_pause);
				}
				isSeeking = false;
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener volumeChangeListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Progress set by broadcasts and volume keys also arrives here and is only logged, so
			// setting the bar never sends a volume back.
			Log.v(TAG, "VolumeBar Chage to: " + progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// The volume is sent once, when the drag ends, not for each progress step.
			int volume = seekBar.getProgress();
			service.setVolume(volume);
		}
	};

	private SeekBar.OnSeekBarChangeListener timeChangeListener = new SeekBar.OnSeekBarChangeListener() {
		// totalSeconds is captured when a drag starts; timeText holds the last label computed,
		// which onStopTrackingTouch sends as the seek target.
		long totalSeconds = 0;
		long position = 0;
		String timeText;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// progress is a percentage: 0~100
			position = totalSeconds * progress / 100;
			// Clamped one second short of the end. Example: total 3600 s at 100 gives 3600, shown
			// and sent as 0:59:59; at 50 it gives 1800, shown as 0:30:00.
			if (position >= totalSeconds && position > 1) {
				position = position - 1;
			}
			long second = position;			
			long hour = second / 3600;
			second = second - 3600 * hour;
			long minute =  second / 60;
			second = second - 60 * minute;
		
			timeText = String.format("%d:%02d:%02d", hour, minute, second);
			// Progress set by updateposition also lands here and writes a label, but the receiver
			// sets currentTimeText right after; before the first drag totalSeconds is 0, so the
			// label computed here is 0:00:00.
			currentTimeText.setText(timeText);
			Log.v(TAG, "TimePositionBar Chage to: " + progress + ", " + timeText);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			totalSeconds = UpnpRendererControl.parseTimeToSeconds(totalTimeText.getText().toString());
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// timeText is null only if progress never changed; otherwise the seek is sent and the
			// seek wait in StatusReceiver starts from zero.
			if (timeText != null) {
				service.seek(timeText);
				isSeeking = true;
				seekWaitCount = 0;
			}
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder ibinder) {
			int state;
			// The binder is the service's LocalBinder, so the service runs in this process and its
			// methods are called directly.
			DlnaService.LocalBinder binder = (DlnaService.LocalBinder) ibinder;
			service = binder.getService();
			state = service.getState();
			// The activity's slide show flag is pushed to the service on every connect.
			service.setPlaying(slideshowOn);
			Log.v(TAG, "state " + state);
			// Stopped: the list of the spinner's type goes to the service and the saved row is
			// restored, its scroll posted 100 ms later. While mediaType is still -1 none of these
			// branches runs.
			if (state == STATE_STOPPED) {
				if (mediaType == 0) {
					fileList.setAdapter(videoAdapter);
					service.setVideoAdapter(videoAdapter);
					if (selectedIndex >= 0) {
						fileList.postDelayed(new Runnable () {

							@Override
							public void run()
							{
								fileList.setSelection(selectedIndex);
							}}, 100);
					}
					videoAdapter.setPlayState(selectedIndex, playState, slideshowOn);
					videoAdapter.notifyDataSetChanged();
				} else if (mediaType == 1) {
					fileList.setAdapter(musicAdapter);
					service.setAudioAdapter(musicAdapter);
					if (selectedIndex >= 0) {
						fileList.postDelayed(new Runnable () {

							@Override
							public void run()
							{
								fileList.setSelection(selectedIndex);
							}}, 100);
					}
					musicAdapter.setPlayState(selectedIndex, playState, slideshowOn);
					musicAdapter.notifyDataSetChanged();
				} else if (mediaType == 2) {
					fileList.setAdapter(pictureAdapter);
					service.setImageAdapter(pictureAdapter);
					if (selectedIndex >= 0) {
						fileList.postDelayed(new Runnable () {

							@Override
							public void run()
							{
								fileList.setSelection(selectedIndex);
							}}, 100);
					}
					pictureAdapter.setPlayState(selectedIndex, playState, slideshowOn);
				}
				Log.v(TAG, "listIndex " + selectedIndex);

				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			} else if (state == STATE_PLAYING) {
				int type = service.getCurrentType();
				int index = service.getCurrentIndex();

				if (type >= 0)
				{
					typeSpinner.setSelection(type);
				}

				if (index >= 0) {
					selectedIndex = index;

					if (type == 0) {
						videoAdapter.setPlayState(selectedIndex, playState, slideshowOn);
						videoAdapter.notifyDataSetChanged();
					} else if (type == 1) {
						musicAdapter.setPlayState(selectedIndex, playState, slideshowOn);
						musicAdapter.notifyDataSetChanged();
					} else if (type == 2) {
						pictureAdapter.setPlayState(selectedIndex, playState, slideshowOn);
						pictureAdapter.notifyDataSetChanged();
					}

					fileList.setSelection(selectedIndex);
				}
			}

			// For every state, 100 ms later the total-time label is filled from the selected row's
			// duration when a row is selected.
			fileList.postDelayed(new Runnable () {

				@Override
				public void run()
				{
					if (selectedIndex >= 0)
					{
						setTotalTimeText(mediaType, selectedIndex);
					}
				}}, 100);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Called when the service's process ends unexpectedly; isBound stays 1, so onDestroy
			// still unbinds.
			service = null;
		}

	};

	/**
	 * Action-bar navigation adapter with the same three localized labels as the spinner, in
	 * mediaType order; getDropDownView only delegates to ArrayAdapter.
	 */
	class NavigationAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

		public NavigationAdapter(Context context) {
			super(context, R.layout.dlna_action_bar_spinner,

			new String[] { getString(R.string.str_video), getString(R.string.str_music), getString(R.string.str_picture) });
			setDropDownViewResource(R.layout.dlna_spinner_dropdown_item);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return super.getDropDownView(position, convertView, parent);
		}
	}

	class StatusReceiver extends BroadcastReceiver {
		private Handler handler;

		@Override
		public void onReceive(Context context, Intent intent) {
			String state;
			// Any broadcast that arrives after the service was dropped finishes the activity.
			if (service == null) {
				finish();
				return;
			}

			if (intent.getAction().equals("com.selrinor.tcl.tvlink.playok")) {
				// Each playok during a picture slide show schedules the next slide 8000 ms later;
				// this keeps the chain going after the first slide.
				if (slideshowOn && service.getCurrentType() == 2)
				{
					workerHandler.removeCallbacks(slideshowRunnable);
					workerHandler.postDelayed(slideshowRunnable, 8000);
					if (slideshowOn)
						playButton.setImageResource(R.drawable.bottom_pause);
				}
			} else if (intent.getAction().equals("com.selrinor.tcl.tvlink.updatevolume")) {
				Log.v(TAG, "get UPDATE VOLUME Broadcast");
				volumeBar.setProgress(intent.getIntExtra("VOLUME", 0));
			} else if (intent.getAction().equals("com.selrinor.tcl.tvlink.updateposition")) {
				Log.v(TAG, "get UPDATE POSITION Broadcast, inSeek=" + isSeeking);
				// Skip a few position updates right after a seek
				if (isSeeking && seekWaitCount <= 6) {
					// The update is dropped while seekWaitCount is 0 through 6, so seven are
					// skipped; an accepted update resets the count to 0 while isSeeking stays true
					// until another path clears it.
					seekWaitCount ++;
					return;
				}
				String relTime = intent.getStringExtra("RelTime");
				String duration = intent.getStringExtra("Duration");
				// Percent goes straight to the bar, matching the 0 to 100 range that
				// timeChangeListener assumes.
				int percent = intent.getIntExtra("Percent", 0);
				timePositionBar.setProgress(percent);
				// A RelTime of NOT_IMPLEMENTED leaves the current-time label as it was; the total
				// is always replaced.
				if (!relTime.equals("NOT_IMPLEMENTED")) currentTimeText.setText(relTime);
				totalTimeText.setText(duration);
				seekWaitCount = 0;
			} else if (intent.getAction().equals("com.selrinor.tcl.tvlink.updatestatus")) {
				state = intent.getStringExtra("State");
				Log.v(TAG, "get UPDATE STATUS Broadcast" + state);
				// STOPPED clears the highlighted row in all three lists by passing -1 and disables
				// both bars; a running slide show keeps the pause icon.
				if (state.equals("STOPPED")) {
					if (service.getCurrentType() == 2 && slideshowOn == true)
						playButton.setImageResource(R.drawable.bottom_pause);
					else
						playButton.setImageResource(R.drawable.p7_7_3);
					playState = STATE_STOPPED;
					videoAdapter.setPlayState(-1, playState, slideshowOn);
					musicAdapter.setPlayState(-1, playState, slideshowOn);
					pictureAdapter.setPlayState(-1, playState, slideshowOn);
					videoAdapter.notifyDataSetChanged();
					musicAdapter.notifyDataSetChanged();
					pictureAdapter.notifyDataSetChanged();
					timePositionBar.setEnabled(false);
					volumeBar.setEnabled(false);
				} else if (state.equals("PLAYING")) {
					// Reset alive counter
					aliveCounter = 0;
					
					playButton.setImageResource(R.drawable.bottom_pause);
					if (service.getCurrentType() != 2) {
						volumeLayout.setVisibility(View.VISIBLE);
						modeLayout.setVisibility(View.VISIBLE);
						timeLayout.setVisibility(View.VISIBLE);
						timePositionBar.setEnabled(true);
						volumeBar.setEnabled(true);
					} else {
						volumeLayout.setVisibility(View.GONE);
						timeLayout.setVisibility(View.GONE);
						modeLayout.setVisibility(View.GONE);
						timePositionBar.setEnabled(false);
						volumeBar.setEnabled(false);
						// Follow the slide show state reported by the service
						if (slideshowOn != service.isPlaying())
						{
							slideshowOn = service.isPlaying();
							if (slideshowOn) {
								nextButton.setVisibility(View.GONE);
								prevButton.setVisibility(View.GONE);
								playButton.setImageResource(R.drawable.bottom_pause);
								workerHandler.removeCallbacks(slideshowRunnable);
								workerHandler.postDelayed(slideshowRunnable, 1000);
							} else {
								nextButton.setVisibility(View.VISIBLE);
								prevButton.setVisibility(View.VISIBLE);
							}
						}
				
						if (!slideshowOn) playButton.setImageResource(R.drawable.p7_7_3);
					}
					// Only a change of state updates the adapters, and only the video and music
					// ones; picture rows keep the state set by the other setPlayState calls.
					if (playState != STATE_PLAYING) {
						playState = STATE_PLAYING;
						if (service.getCurrentType() == 0) {
							videoAdapter.setPlayState(playState, slideshowOn);
							videoAdapter.notifyDataSetChanged();
						} else if (service.getCurrentType() == 1) {
							musicAdapter.setPlayState(playState, slideshowOn);
							musicAdapter.notifyDataSetChanged();
						}
					}
				} else if (state.equals("PAUSED_PLAYBACK")) {
					if (service.getCurrentType() == 2 && slideshowOn == true)
						playButton.setImageResource(R.drawable.bottom_pause);
					else
						playButton.setImageResource(R.drawable.p7_7_3);
					if (playState != STATE_PAUSED) {
						playState = STATE_PAUSED;
						if (service.getCurrentType() == 0) {
							videoAdapter.setPlayState(playState, slideshowOn);
							videoAdapter.notifyDataSetChanged();
						} else if (service.getCurrentType() == 1) {
							musicAdapter.setPlayState(playState, slideshowOn);
							musicAdapter.notifyDataSetChanged();
						}
					}
				}
			} else if (intent.getAction().equals("com.selrinor.tcl.tvlink.updateuiposition")) {
				// Ends the seek wait so position updates show again.
				isSeeking = false;
			} else if (intent.getAction().equals("com.selrinor.tcl.tvlink.updateplayfile")) {
				if (service != null) {
					int type = service.getCurrentType();
					int index = service.getCurrentIndex();
					if (type < 0) type = mediaType;
					Log.v(TAG, "position " + type + ", index " + index);

					if (index >= 0) {
						selectedIndex = index;

						if (type == 0) {
							videoAdapter.setPlayState(selectedIndex, playState, slideshowOn);
							videoAdapter.notifyDataSetChanged();
						} else if (type == 1) {
							musicAdapter.setPlayState(selectedIndex, playState, slideshowOn);
							musicAdapter.notifyDataSetChanged();
						} else if (type == 2) {
							pictureAdapter.setPlayState(selectedIndex, playState, slideshowOn);
							pictureAdapter.notifyDataSetChanged();
							// The list scrolls only when pictures are on screen and the show is
							// running, so the current slide stays visible.
							if (mediaType == 2 && slideshowOn)
								fileList.setSelection(selectedIndex);
						}
					}
					else
					{
						// Clear the selection and button state
						slideshowOn = false;
						playButton.setImageResource(R.drawable.p7_7_3);
						nextButton.setVisibility(View.VISIBLE);
						prevButton.setVisibility(View.VISIBLE);
						playState = STATE_STOPPED;
						videoAdapter.setPlayState(-1, playState, slideshowOn);
						musicAdapter.setPlayState(-1, playState, slideshowOn);
						pictureAdapter.setPlayState(-1, playState, slideshowOn);
						videoAdapter.notifyDataSetChanged();
						musicAdapter.notifyDataSetChanged();
						pictureAdapter.notifyDataSetChanged();
						timePositionBar.setEnabled(false);
						volumeBar.setEnabled(false);
					}
				}
			} else if (intent.getAction().equals("com.selrinor.tcl.tvlink.disconnectdone")) {
				// Stops the alive check and drops the service without stopping it, then finishes;
				// onDestroy then skips stopService because service is null.
				Log.d(TAG, "DLNA PLAYER DISCONNECT_DONE!!!!!!!!!!!!!!!!!!");
				
				if(aliveCheckActive != 0)
				{
					aliveCheckHandler.removeCallbacks(aliveCheckRunnable); 
					aliveCheckActive = 0;
				}
				service = null;
				
				finish();
			}
		}
	}

	/**
	 * Maps the service's single mode onto both buttons and stores each shown drawable id in the
	 * button's tag for the click listeners; any other mode value leaves the icons as they are, and
	 * nothing changes while the service is null.
	 */
	private void updateRepeatShuffleIcons() {
		if (service != null)
		{
			int mode = service.getMode();
			if (mode == DlnaService.MODE_NONE)
			{
				shuffleButton.setImageResource(R.drawable.p7__4_fin);
				shuffleButton.setTag(Integer.valueOf(R.drawable.p7__4_fin));
				
				repeatButton.setImageResource(R.drawable.p7__3_fin);
				repeatButton.setTag(Integer.valueOf(R.drawable.p7__3_fin));
			}
			else if (mode == DlnaService.MODE_REPEAT_ALL)
			{
				shuffleButton.setImageResource(R.drawable.p7__4_fin);
				shuffleButton.setTag(Integer.valueOf(R.drawable.p7__4_fin));
				
				repeatButton.setImageResource(R.drawable.p7__3);
				repeatButton.setTag(Integer.valueOf(R.drawable.p7__3));
			}
			else if (mode == DlnaService.MODE_REPEAT_ONE)
			{
				shuffleButton.setImageResource(R.drawable.p7__4_fin);
				shuffleButton.setTag(Integer.valueOf(R.drawable.p7__4_fin));
				
				repeatButton.setImageResource(R.drawable.p7_one_3);
				repeatButton.setTag(Integer.valueOf(R.drawable.p7_one_3));
			}
			else if (mode == DlnaService.MODE_SHUFFLE)
			{
				shuffleButton.setImageResource(R.drawable.p7__4);
				shuffleButton.setTag(Integer.valueOf(R.drawable.p7__4));
				
				repeatButton.setImageResource(R.drawable.p7__3_fin);
				repeatButton.setTag(Integer.valueOf(R.drawable.p7__3_fin));
			}
		}
	}

	/**
	 * type is the media type and selectedIndex the row. A missing row yields 0:00:00, and
	 * pictures leave the text unchanged.
	 */
	private void setTotalTimeText(int type, int selectedIndex) {
		long duration = 0;

		if (type != 2) {
			if (type == 0) {
				// getDuration is treated as milliseconds, as formatTime expects; any exception,
				// such as a row outside the list, falls back to 0.
				try {
					duration = videoAdapter.getItem(selectedIndex).getDuration();
				} catch (Exception e) {
					Log.v(TAG, "setTotalTimeText Video" + selectedIndex);
					e.printStackTrace();
					duration = 0;
				}
			} else if (type == 1) {
				try {
					Log.v(TAG, "setTotalTimeText Audio" + selectedIndex);
					duration = musicAdapter.getItem(selectedIndex).getDuration();
				} catch (Exception e) {
					e.printStackTrace();
					duration = 0;
				}
			}
			// Reached for video, music and any other non-picture type; mediaType -1 gives 0:00:00.
			totalTimeText.setText(formatTime(duration));
		}
	}

	// Formats a duration in milliseconds as h:mm:ss
	public static String formatTime(long time)
    {
      // Example: 3725000 ms gives 1 hour, 125000 ms left for 2 minutes and 5000 ms for 5 seconds,
      // so 1:02:05; hours are not capped at 24.
      return String.format("%d:%02d:%02d", time / 3600000L, time % 3600000L / 60000L, time % 60000L / 1000L);
    }

}
