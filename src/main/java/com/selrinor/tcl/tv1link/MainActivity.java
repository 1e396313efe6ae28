/*
 * Shows a settings menu for a networked device and opens other screens for it, passing the device
 * IP, and for one item the MAC, as extras. When started without extras it searches for devices:
 * one thread broadcasts a UDP query from the first 192.168. address on a p2p interface, while
 * another listens on port 1901 for replies carrying a device name. The names collected feed a
 * chooser. While the activity is resumed, pollRunnable asks the chosen device every two seconds
 * over HTTP whether it is alive, and the activity finishes after enough failures. Worker threads
 * never touch views; they post codes to messageHandler, which runs on the main thread, while
 * deviceIp, apAddressMap and aliveStatus are shared between those threads and the handler.
 */
package com.selrinor.tcl.tv1link;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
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
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity {

	private static final String LOG_TAG = "TVLinkSetting";

	static final String DEVICE_IP_KEY = "DeviceIP";
	static final String MAC_ADDR_KEY = "v102MacAddr";

	/**
	 * Counts failure messages since the last good reply. It is static, so every instance of this
	 * activity shares it, and onResume sets it back to 0.
	 */
	private static int aliveFailCount = 0;

	private ListView settingList;
	private SimpleAdapter ad;
	private ImageButton settingBack;

	View activity_settingUI;
	TextView infoNew;
	View AnimationViewNew;
	TextView titleText;
	ProgressDialog pd;
	ProgressDialog busyDialog;

	final int MSG_SHOW_LOADING = 1;
	final int MSG_SHOW_SETTINGS = 2;
	final int MSG_CHOOSE_DEVICE = 3;
	final int MSG_CHOOSE_DEVICE_AGAIN = 4;
	final int MSG_AP_DISCONNECTED = 5;
	final int MSG_ALIVE_OK = 6;
	final int MSG_ALIVE_FAILED = 7;

	/**
	 * Port the discovery query is broadcast to; localPort is where replies are received and is
	 * also advertised in the query's HOST line.
	 */
	final Integer remotePort = 1901;
	final Integer altPort = 1902;
	final Integer localPort = 1901;

	final int shortDelayMs = 500;
	final int longDelayMs = 2500;
	/**
	 * Used twice: as the listening socket's receive timeout and as the total listening window in
	 * discoverDevice.
	 */
	final int receiveTimeoutMs = 1000;

	Boolean enabledFlag = true;
	Boolean disabledFlag = false;

	// variable for transport parameter to next Activity
	String deviceIp = null;
	/**
	 * deviceIp comes from the launch extras or from discovery, and every menu screen and each
	 * alive poll targets it; deviceMac is set only from the launch extras.
	 */
	String deviceMac = null;

	String selectedApName = null;

	String pendingName = null;
	String pendingAddress = null;

	HashMap<String, String> cachedApMap = null;
	/**
	 * Maps each device name from a discovery reply to the address it came from. It is filled on
	 * the listener thread and read by showDeviceChooser after MSG_CHOOSE_DEVICE.
	 */
	HashMap<String, String> apAddressMap = new HashMap<String, String>();

	final String FIRMWARE_VERSION_KEY = "FW_Version";
	/**
	 * Written by the alive-check thread just before it posts MSG_ALIVE_OK, and read by the handler
	 * when that message runs.
	 */
	private String aliveStatus = null;
	private boolean connected = false;

	/**
	 * Created as a field while the activity is constructed, so it is bound to the main looper and
	 * every case below runs on the UI thread, even when a worker thread posts the message.
	 */
	Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_LOADING:
				showLoading();
				break;
			case MSG_SHOW_SETTINGS:
				showSettings();
				break;
			case MSG_CHOOSE_DEVICE:
				showDeviceChooser();
				break;
			case MSG_CHOOSE_DEVICE_AGAIN:
				showDeviceChooser();
				break;
			case MSG_ALIVE_OK:
				// A reply body other than OK is ignored here: neither the counter nor the
				// connected flag changes.
				if (aliveStatus.equals("OK")) {
					aliveFailCount = 0;
					connected = true;
					Log.d(LOG_TAG, "V102 alive.");
				}
				break;
			case MSG_ALIVE_FAILED:
				aliveFailCount++;
				Log.d(LOG_TAG, "GotCheckAliveFailed count :" + aliveFailCount);
				// Once the count reaches 10 failure messages since the last reset, connected is
				// cleared and the screen closes.
				if (aliveFailCount > 9) {
					connected = false;
					finish();
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getIntent().getExtras();
		Log.d(LOG_TAG, "Bundle (MainActivity) " + bundle);
		if (bundle != null) {
			deviceMac = (String) bundle.get(MAC_ADDR_KEY);
			deviceIp = (String) bundle.get(DEVICE_IP_KEY);
			Log.d(LOG_TAG, "Device IP " + deviceIp + " MAC " + deviceMac);

		} else {
			// MSG_SHOW_LOADING is only handled after onCreate returns, so initViews has already
			// set the views that showLoading touches. The listener posts MSG_CHOOSE_DEVICE when
			// it ends, which shows the settings.
			discoverDevice();
		}

		setContentView(R.layout.activity_setting);
		initViews();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removing the poll here and posting it again in onResume means alive checks run only
		// while the screen is in the foreground.
		pollHandler.removeCallbacks(pollRunnable);
	}

	@Override
	public void onResume() {
		super.onResume();
		aliveFailCount = 0;
		// Starts the poll chain after 150 ms. The fail count is cleared first, so failures from
		// before the pause don't count toward finishing.
		pollHandler.postDelayed(pollRunnable, 150);
	}

	@Override
	public boolean onKeyDown(int inKeyCode, KeyEvent event) {
		switch (inKeyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back finishes the activity and then still passes the key on to the default handling.
			finish();
			break;
		}
		return super.onKeyDown(inKeyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	private void initViews() {
		// remove the navigator bar
		android.app.ActionBar bar = getActionBar();
		bar.hide();

		// initial the list view,set the rows
		settingList = (ListView) findViewById(R.id.tvlink_setting);

		// Each row map supplies the text under textView_row_setting and the drawable id under
		// setting_icon, bound in that order to the row layout's view ids.
		ad = new SimpleAdapter(this, buildMenuItems(),
				R.layout.activity_setting_rowlayout, new String[] {
						"textView_row_setting", "setting_icon" }, new int[] {
						R.id.textView_row_setting, R.id.setting_icon });
		settingList.setAdapter(ad);
		settingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				ListView listView = (ListView) parent;
				Log.i("TVLinkSetting", "ID" + id + "   ID Text "
						+ listView.getItemAtPosition(position).toString());

				Intent intent = new Intent();

				// SimpleAdapter returns the position as the item id, so cases 0 to 3 follow the
				// order in which buildMenuItems adds the rows.
				switch ((int) listView.getItemIdAtPosition(position)) {
				case 0:
					Log.i("TVLinkSetting", "Upgrade!!!!!!!!!!!");
					if (deviceIp == null) {
						Toast toast = Toast.makeText(
								settingList.getContext(),
								getString(R.string.v102_not_found),
								Toast.LENGTH_SHORT);
						toast.show();
						break;
					}
					// The upgrade screen opens only when no wireless display is active; otherwise
					// isMiracastActive has already shown a toast.
					if (!isMiracastActive()) {
						Bundle bundleFU = new Bundle();
						bundleFU.putString(DEVICE_IP_KEY, deviceIp);

						intent.putExtras(bundleFU);
						intent.setClass(MainActivity.this,
								FirmwareUpgradeActivity.class);
						startActivity(intent);
					}
					break;
				case 1:
					Log.i("TVLinkSetting", "Remote OSD!!!!!!!!!!!");
					if (deviceIp == null) {
						Toast toast = Toast.makeText(
								settingList.getContext(),
								getString(R.string.v102_not_found),
								Toast.LENGTH_SHORT);
						toast.show();
						break;
					}
					Bundle bundleOSD = new Bundle();
					bundleOSD.putString(DEVICE_IP_KEY, deviceIp);
					intent.putExtras(bundleOSD);

					intent.setClass(MainActivity.this, RemoteOSDActivity.class);
					startActivity(intent);
					break;
				case 2:
					Log.i("TVLinkSetting", "Languge!!!!!!!!!!!");
					// This item opens its screen with whatever deviceIp holds, including null,
					// without the not-found toast.
					Bundle bundleLS = new Bundle();
					bundleLS.putString(DEVICE_IP_KEY, deviceIp);
					intent.putExtras(bundleLS);
					intent.setClassName("com.selrinor.tcl.tv1link",
							"com.selrinor.tcl.tv1link.LanguageSetupActivity");
					startActivity(intent);
					break;
				case 3:
					Log.i("TVLinkSetting", "Information!!!!!!!!!!!");
					if (deviceIp == null) {
						Toast toast = Toast.makeText(
								settingList.getContext(),
								getString(R.string.v102_not_found),
								Toast.LENGTH_SHORT);
						toast.show();
						break;
					}
					Bundle bundleSS = new Bundle();
					bundleSS.putString(DEVICE_IP_KEY, deviceIp);
					bundleSS.putString(MAC_ADDR_KEY, deviceMac);
					intent.putExtras(bundleSS);
					Log.d(LOG_TAG, "Bundle " + deviceIp + " " + deviceMac);
					intent.setClassName("com.selrinor.tcl.tv1link",
							"com.selrinor.tcl.tv1link.SystemSetupActivity");
					startActivity(intent);
					break;
				case 999:
					Log.i("TVLinkSetting", "Access Point!!!!!!!!!!!");
					break;
				}
			}
		});

		// initial the back button,set the layout
		settingBack = (ImageButton) findViewById(R.id.settingBack_btn);
		settingBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		activity_settingUI = findViewById(R.id.activity_settingUI);
		infoNew = (TextView) findViewById(R.id.infoNew);
		AnimationViewNew = findViewById(R.id.AnimationViewNew);
		pd = new ProgressDialog(this);
		pd.setIcon(R.drawable.ic_launcher);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);
	}

	/**
	 * Row order here fixes the ids handled in the click listener: upgrade 0, remote OSD 1,
	 * language 2, information 3.
	 */
	private List<? extends Map<String, ?>> buildMenuItems() {
		List<Map<String, Object>> menuData = new ArrayList<Map<String, Object>>();
		Map<String, Object> item;

		// menu item 1
		item = new HashMap<String, Object>();
		item.put("textView_row_setting", getString(R.string.upgrade));
		item.put("setting_icon", R.drawable.setting_icon_3);
		menuData.add(item);

		// menu item 2
		item = new HashMap<String, Object>();
		item.put("textView_row_setting", getString(R.string.remote_osd));
		item.put("setting_icon", R.drawable.setting_icon_2);
		menuData.add(item);

		// menu item 3
		item = new HashMap<String, Object>();
		item.put("textView_row_setting", getString(R.string.language));
		item.put("setting_icon", R.drawable.setting_icon__3);
		menuData.add(item);

		// menu item 4
		item = new HashMap<String, Object>();
		item.put("textView_row_setting", getString(R.string.information));
		item.put("setting_icon", R.drawable.setting_icon_6);

		menuData.add(item);

		return menuData;
	}

	private void discoverDevice() {
		messageHandler.sendMessage(Message.obtain(messageHandler,
				MSG_SHOW_LOADING));

		// The previous result is cleared so that the device chosen afterwards comes only from this
		// round's replies.
		deviceIp = null;

		selectedApName = null;
		apAddressMap.clear();
		Log.d(LOG_TAG, "MainActivty -> discoverDevice()");
		Enumeration<NetworkInterface> interfaces;
		try {
			interfaces = NetworkInterface.getNetworkInterfaces();
		} catch (SocketException e) {
			e.printStackTrace();
			return;
		}
		String currentHostAddress = null;
		// Takes the first address starting with 192.168. on the first p2p interface that has one;
		// other interfaces are only logged. If none matches, currentHostAddress stays null and
		// only the listener thread does any work.
		while (interfaces.hasMoreElements() && currentHostAddress == null) {
			NetworkInterface iface = interfaces.nextElement();
			if (!iface.getDisplayName().startsWith("p2p")) {
				Log.d(LOG_TAG, "Found Interface: " + iface.getDisplayName());
				continue;
			}
			Enumeration<InetAddress> addresses = iface.getInetAddresses();
			while (addresses.hasMoreElements()) {
				InetAddress address = addresses.nextElement();
				Log.d(LOG_TAG, "Found Address: " + address.getHostAddress());
				if (address.getHostAddress().startsWith("192.168.")) {
					currentHostAddress = address.getHostAddress();
					break;
				}
			}
		}

		new Thread() {
			@Override
			public void run() {
				byte[] buffer = new byte[256];
				DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
				DatagramSocket ds = null;
				try {
					// Binding to localPort matches the HOST port advertised in the query, so
					// replies sent to that port land on this socket.
					ds = new DatagramSocket(localPort);
					ds.setSoTimeout(receiveTimeoutMs);

					long ts = System.currentTimeMillis();
					// The first receive timeout throws and ends listening, so this runs for at
					// most about one second. Each device that answers is kept in apAddressMap by
					// name, and the last reply sets deviceIp.
					do {
						ds.receive(dp);
						String str = new String(dp.getData(), 0, dp
								.getLength());
						Log.d(LOG_TAG, "Received: " + str);
						// A reply is used only if it contains the name marker. The name is the
						// text after the marker up to the next newline: a reply holding
						// selrinor_device_name:Box and then a newline gives Box. A repeated name
						// overwrites the earlier address.
						if (str.contains("selrinor_device_name:")) {
							String name = str.substring(
									str.indexOf("selrinor_device_name:"))
									.split("\n")[0];
							name = name.substring("selrinor_device_name:"
									.length());
							deviceIp = dp.getAddress().getHostAddress();
							apAddressMap.put(name, deviceIp);
							Log.d(LOG_TAG, "V102's IP is " + deviceIp);
						}
					} while (System.currentTimeMillis() - ts < receiveTimeoutMs);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (ds != null && !ds.isClosed())
					ds.close();
				// Posted however listening ended, whether by timeout, by the window running out or
				// by an error, so the chooser runs once this thread is done.
				messageHandler.sendMessage(Message.obtain(messageHandler,
						MSG_CHOOSE_DEVICE));
			}
		}.start();

		// Copied into a final local so the anonymous thread can read it.
		final String localAddress = currentHostAddress;
		new Thread() {
			@Override
			public void run() {
				// no p2p address found, nothing to broadcast from
				if (localAddress == null)
					return;
				// The broadcast address keeps the first three dotted parts and replaces the last
				// with 255, so a.b.c.d becomes a.b.c.255, which suits a /24 network.
				int idx = localAddress.lastIndexOf(".");
				String broadCastAddress = localAddress.substring(0, idx)
						+ ".255";
				Log.d(LOG_TAG, broadCastAddress);

				String datagram = "HOST: " + localAddress + ":" + localPort
						+ "\nST: selrinor:device\n";
				// The post-decrement loop sends the query twice, 250 ms apart, both inside the
				// listener's one-second window.
				int counter = 2;

				DatagramSocket ds = null;
				try {
					ds = new DatagramSocket();
					ds.setBroadcast(true);
					// The length uses the string's char count, which equals its byte count because
					// the query holds only ASCII text.
					DatagramPacket dp = new DatagramPacket(datagram.getBytes(),
							datagram.length(),
							InetAddress.getByName(broadCastAddress),
							remotePort);

					while (counter-- > 0) {
						ds.send(dp);
						Log.d(LOG_TAG, "Data sent!");
						Thread.sleep(250);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (ds != null && !ds.isClosed())
					ds.close();
			}
		}.start();
	}

	Handler pollHandler = new Handler();
	// checks every two seconds whether the device is still alive
	Runnable pollRunnable = new Runnable() {
		public void run() {
			if (deviceIp != null) {
				startAliveCheck(deviceIp);
			}
			// Reschedules itself every time, even when no device IP is known, so the chain
			// continues until onPause removes it.
			pollHandler.postDelayed(pollRunnable, 2000);
		}
	};

	/**
	 * Runs the HTTP check on a new thread because Android forbids network calls on the main
	 * thread. It sends to whatever deviceIp holds when the thread runs.
	 */
	private void startAliveCheck(final String ip) {
		new Thread() {
			public void run() {
				if (deviceIp != null) {
					String result = sendCommand(deviceIp, "CheckAlive");

					try {
						// The response arrives as "NG" plus the body, so characters 2 to 4 are the
						// first two characters of the body. For example, a reply of "OK" gives
						// "NGOK\n" and then "OK". A failed request leaves only "NG", so
						// substring throws and this poll counts as a failure.
						aliveStatus = result.substring(2, 4);
					} catch (RuntimeException e) {
						messageHandler.sendMessage(Message.obtain(
								messageHandler, MSG_ALIVE_FAILED));
						Log.e(LOG_TAG, "V102 Lost : " + e.getMessage());
						return;
					}
					messageHandler.sendMessage(Message.obtain(messageHandler,
							MSG_ALIVE_OK));

				} else {
					// check network disconnect here
					connected = false;
					Log.d(LOG_TAG, "V102 disconnect!");
				}
			}
		}.start();
	}

	private void showLoading() {
		AnimationViewNew.setVisibility(View.VISIBLE);
		activity_settingUI.setVisibility(View.GONE);
	}

	private void showSettings() {
		activity_settingUI.setVisibility(View.VISIBLE);
		AnimationViewNew.setVisibility(View.GONE);
	}

	private void showNoDeviceFound() {
		infoNew.setText(R.string.no_device_found);
	}

	private void showDeviceChooser() {
		// With two or more devices the user must pick one, and the HashMap gives the names in no
		// fixed order. With fewer, the else branch takes the map's first entry directly.
		if (apAddressMap.size() > 1) {
			final String[] deviceNames = apAddressMap.keySet().toArray(
					new String[apAddressMap.size()]);

			AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
					.setTitle(R.string.select_device)
					.setIcon(R.drawable.ic_launcher)
					.setCancelable(false)
					.setItems(deviceNames,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Log.d(LOG_TAG, "Selected AP: "
											+ deviceNames[which]);
									// Both fields are set from the tapped name before the settings
									// view replaces the loading view.
									selectedApName = deviceNames[which];
									deviceIp = apAddressMap
											.get(selectedApName);
									showSettings();
								}
							}).create();
			dialog.show();
			try {
				Resources resources = dialog.getContext().getResources();
				// Looks up framework view ids by name to recolor the title and divider. If the
				// platform lacks either id, findViewById returns null, and the resulting exception
				// is caught, leaving the default look.
				int alertTitleId = resources.getIdentifier("alertTitle", "id",
						"android"); // 获取title的id
				TextView title = (TextView) dialog.getWindow().getDecorView()
						.findViewById(alertTitleId);
				title.setTextColor(0xfff7b400);

				int dividerID = resources.getIdentifier("titleDivider", "id",
						"android");
				View divider = dialog.getWindow().getDecorView()
						.findViewById(dividerID);
				divider.setBackgroundColor(0xfff7b400);

			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// With an empty map, toArray into a one-slot array sets that slot to null, so
			// selectedApName and deviceIp both become null and the menu items that check deviceIp
			// show the not-found toast.
			selectedApName = apAddressMap.keySet().toArray(new String[1])[0];
			deviceIp = apAddressMap.values().toArray(new String[1])[0];
			showSettings();
		}
	}

	private String parseLocationUrl(String input) {
		String[] lines = input.split("\r\n");
		String location = null;
		for (String line : lines) {
			if (line.contains("LOCATION:"))
				location = line.substring(line.indexOf("http://"));
		}
		return location;
	}

	private String sendCommand(String ipAddress, String command) {
		// "NG" is always kept as a prefix. On success each body line is appended with "\n".
		// Callers index past the first two characters.
		String result = "NG";

		// A null IP logs the current stack and returns the bare prefix, which the alive check
		// treats as a failure.
		if (ipAddress == null) {
			Thread.dumpStack();
			return result;
		}

		HttpURLConnection urlc = null;
		try {
			String urlString = "http://" + ipAddress
					+ "/cgi-bin/web.cgi?command=" + command;
			urlc = (HttpURLConnection) new URL(urlString).openConnection();
			// Connecting and each read are bounded, at 900 ms. Any exception leaves result as
			// "NG" plus whatever lines were already read.
			urlc.setConnectTimeout(900);
			urlc.setReadTimeout(900);
			BufferedInputStream in = new BufferedInputStream(
					urlc.getInputStream());
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in));
			String str = null;
			do {
				str = reader.readLine();
				if (str != null)
					result += (str + "\n");
			} while (str != null);
		} catch (SocketTimeoutException e) {
			Log.e(LOG_TAG, "sendcommand timeout: " + e.getMessage());
			// Only CheckAlive failures feed the alive counter; any other command just logs.
			if (command.contentEquals("CheckAlive"))
				messageHandler.sendMessage(Message.obtain(messageHandler,
						MSG_ALIVE_FAILED));
		} catch (IOException e) {
			Log.e(LOG_TAG, "sendcommand IOException: " + e.getMessage());
			if (command.contentEquals("CheckAlive"))
				messageHandler.sendMessage(Message.obtain(messageHandler,
						MSG_ALIVE_FAILED));
		} catch (Exception e) {
			Log.e(LOG_TAG, "sendcommand Exception: " + e.getMessage());
			if (command.contentEquals("CheckAlive"))
				messageHandler.sendMessage(Message.obtain(messageHandler,
						MSG_ALIVE_FAILED));
		} finally {
			if (urlc != null) {
				urlc.disconnect();
			}
		}

		return result;
	}

	/**
	 * Returns the text between the first <Context> and the first </Context>. For
	 * <Context>abc</Context>, start is 0, the body starts at 9 and end is 12, giving abc. If
	 * either tag is missing its index is -1 and substring throws.
	 */
	private String extractContext(String source) {
		int start = source.indexOf("<Context>");
		int end = source.indexOf("</Context>");
		return source.substring(start + "<Context>".length(), end);
	}

	/**
	 * Sends a command on a new thread to the current deviceIp and discards the reply.
	 */
	private void sendCommandAsync(final String command) {
		new Thread() {
			public void run() {
				sendCommand(deviceIp, command);
			}
		}.start();
	}

	@SuppressLint("NewApi")
	private boolean isMiracastActive() {
		DisplayManager dm = null;
		try {
			dm = (DisplayManager) getSystemService(DISPLAY_SERVICE);
		} catch (NoClassDefFoundError e) {
			return false;
		}
		Display[] displays = dm.getDisplays(null);
		for (Display d : displays) {
			String info = d.toString();
			Log.v(LOG_TAG, info);
			// A display whose description contains type WIFI counts as a wireless display. The
			// toast tells the user, and true stops the caller from opening the upgrade screen.
			if (info.contains("type WIFI")) {
				Toast toast = Toast.makeText(this,
						getString(R.string.discon_miracast), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return true;
			}
		}
		return false;
	}
}
