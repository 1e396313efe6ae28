package com.selrinor.tcl.tv1link;

import static com.selrinor.tcl.tv1link.host.FakeWifiP2pManagerShadow.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.os.Looper;
import android.widget.TextView;

import com.selrinor.tcl.tv1link.host.FakeV102Dongle;
import com.selrinor.tcl.tv1link.host.FakeWifiP2pManagerShadow;
import com.selrinor.tcl.tv1link.host.PhoneHost;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen links to a V102 over Wi-Fi Direct, finds its address over UDP and opens
 * the settings screen or the media browser. The dongle stand-in announces itself from 127.0.0.2
 * and serves web.cgi on that address's port 80.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDirectLinkTest {
	/**
	 * The MAC the connect config and the v102MacAddr extra are checked against.
	 */
	static final String V102_MAC = "02:11:22:33:44:55";
	private FakeV102Dongle dongle;

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUpPhone();
		resetLink();
		dongle = new FakeV102Dongle();
		// Set before start. The peer names in the tests must equal this name for the app to treat
		// a peer as this dongle.
		dongle.deviceName = "V102-1234";
		dongle.start("127.0.0.2", 80);
	}

	@After
	public void tearDown() {
		dongle.stop();
	}

	/** TVLinkActivity keeps the link in static fields: start each test unlinked. */
	static void resetLink() {
		TVLinkActivity.deviceIp = null;
		TVLinkActivity.p2pManager = null;
		TVLinkActivity.p2pChannel = null;
		// connected is set by reflection; the other three fields are assigned directly.
		ReflectionHelpers.setStaticField(TVLinkActivity.class, "connected", false);
	}

	static void saveLastDevice(Context context, String name) throws Exception {
		// The app reads the last device name from this file in its files directory, as plain ASCII
		// bytes, and connects to that device without showing the chooser.
		FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "lastV102.dat"));
		out.write(name.getBytes(StandardCharsets.US_ASCII));
		out.close();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void settingLinksTheChosenV102AndOpensItsSettingsWithTheFoundAddress() throws Exception {
		FakeWifiP2pManagerShadow.setPeers(device("V102-1234", V102_MAC), device("Other", "02:aa:bb:cc:dd:ee"));
		dongle.startAnnouncing(1901);
		TVLinkActivity activity = Robolectric.buildActivity(TVLinkActivity.class).setup().get();

		activity.findViewById(R.id.tvlinksetting).performClick();
		idle();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// Only the V102 peer is offered: the peer named Other is left out of the chooser.
		assertEquals(1, shadowOf(chooser).getItems().length);
		assertEquals("V102-1234", shadowOf(chooser).getItems()[0].toString());

		shadowOf(chooser).clickOnItem(0);
		idle(); // connect, the connected broadcast, the UDP announcement, MSG_DEVICE_FOUND

		assertEquals(1, FakeWifiP2pManagerShadow.connectConfigs.size());
		WifiP2pConfig config = FakeWifiP2pManagerShadow.connectConfigs.get(0);
		assertEquals(V102_MAC, config.deviceAddress);
		// The connect uses push-button WPS and a group-owner intent of 0, the lowest value, so the
		// phone prefers not to become group owner.
		assertEquals(WpsInfo.PBC, config.wps.setup);
		assertEquals(0, config.groupOwnerIntent);
		assertEquals("V102-1234", new String(Files.readAllBytes(
				new File(activity.getFilesDir(), "lastV102.dat").toPath()), StandardCharsets.US_ASCII));
		// The found address is also kept in the activity's private preferences under the key "IP".
		assertEquals("127.0.0.2", activity.getPreferences(Context.MODE_PRIVATE).getString("IP", null));
		// The apkConnected command reaches the dongle over the network, off the main looper, so
		// the test waits for it instead of asserting at once.
		PhoneHost.idleUntil("apkConnected", 5000, () -> dongle.commands.contains("apkConnected"));
		Intent main = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals("127.0.0.2", main.getStringExtra("DeviceIP"));
		assertEquals(V102_MAC, main.getStringExtra("v102MacAddr"));
	}

	@Test
	public void musicConnectsTheSavedV102WithoutChooserAndOpensTheMusicTab() throws Exception {
		// The saved device is second in the peer list, so connecting to it shows that the app
		// matches by name and not by position.
		FakeWifiP2pManagerShadow.setPeers(device("V102-5678", "02:99:88:77:66:55"), device("V102-1234", V102_MAC));
		dongle.startAnnouncing(1901);
		TVLinkActivity activity = Robolectric.buildActivity(TVLinkActivity.class).setup().get();
		saveLastDevice(activity, "V102-1234");

		activity.findViewById(R.id.tvlinkmusic).performClick();
		idle();

		// No chooser: the last dialog shown is the connecting progress.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		assertEquals(V102_MAC, FakeWifiP2pManagerShadow.connectConfigs.get(0).deviceAddress);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(DlnaFileActivity.class.getName(), browser.getComponent().getClassName());
		// TAB 1 and the ShowNF action are what the music button passes to the media browser.
		assertEquals(1, browser.getIntExtra("TAB", -1));
		assertEquals("ShowNF", browser.getStringExtra("NFACTION"));
		// The discovery started for media mode finds the dongle and tells it the app is connected.
		PhoneHost.idleUntil("apkConnected from discovery", 5000, () -> dongle.commands.contains("apkConnected"));
	}

	@Test
	public void withoutAV102PeerTheNotFoundDialogAppearsAfterTheSixthMiss() throws Exception {
		FakeWifiP2pManagerShadow.setPeers(device("Other", "02:aa:bb:cc:dd:ee"));
		TVLinkActivity activity = Robolectric.buildActivity(TVLinkActivity.class).setup().get();

		activity.findViewById(R.id.tvlinksetting).performClick();
		idle(); // six peer requests, one second apart

		// The app gives up after six peer requests that find no V102.
		assertEquals(6, FakeWifiP2pManagerShadow.requestPeersCalls);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.v102_not_found),
				((TextView) shadowOf(dialog).getView()).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// OK on the not-found dialog cancels the pending connect once, and no connect is ever
		// issued.
		assertEquals(1, FakeWifiP2pManagerShadow.cancelConnectCalls);
		assertTrue(FakeWifiP2pManagerShadow.connectConfigs.isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	@Config(shadows = RemoteOsdTest.DeafWifiShadow.class)
	public void theMainScreenStopsAskingForWifiThatStaysOff() {
		// With Wi-Fi off and DeafWifiShadow ignoring every request to switch it on, the activity
		// must stop asking within ten switches and still show its main screen.
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
		assertTrue(Robolectric.buildActivity(TVLinkActivity.class).setup().get().findViewById(R.id.tvlinksetting).isShown());
	}
}
