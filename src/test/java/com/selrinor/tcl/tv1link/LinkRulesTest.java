/*
 * Covers link rules of TVLinkActivity: a cancelled or refused Wi-Fi Direct connect, reuse of a
 * saved link, a Wi-Fi display blocking the media buttons, a phone without Wi-Fi Direct,
 * PeerDiscovery when its listening port is taken, and how P2P action failures are logged. Each
 * test starts from a freshly set up phone and a reset link, with the activity already created.
 * FakeWifiP2pManagerShadow counts the P2P calls, and some tests start a FakeV102Dongle on the
 * loopback address.
 */
package com.selrinor.tcl.tv1link;

import static com.selrinor.tcl.tv1link.WifiDirectLinkTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Process;
import android.view.Display;

import com.selrinor.tcl.tv1link.host.FakeV102Dongle;
import com.selrinor.tcl.tv1link.host.FakeWifiP2pManagerShadow;
import com.selrinor.tcl.tv1link.host.PhoneHost;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;

/** The rules of the main screen's link that the other tests do not reach. */
@RunWith(RobolectricTestRunner.class)
public class LinkRulesTest {
	private TVLinkActivity activity;

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUpPhone();
		// The link is reset before the activity is built, so the activity starts from that reset
		// state.
		WifiDirectLinkTest.resetLink();
		activity = Robolectric.buildActivity(TVLinkActivity.class).setup().get();
	}

	@Test
	public void anAttemptEndingWithoutALinkCancelsTheConnectAndOpensNothing() {
		// A single V102 peer, so the chooser has one row.
		FakeWifiP2pManagerShadow.setPeers(FakeWifiP2pManagerShadow.device("V102-1234", WifiDirectLinkTest.V102_MAC));

		// The user cancels the chooser.
		activity.findViewById(R.id.tvlinksetting).performClick();
		idle();
		// Cancelling the chooser must cancel the pending connect once and never send a connect.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, FakeWifiP2pManagerShadow.cancelConnectCalls);
		assertTrue(FakeWifiP2pManagerShadow.connectConfigs.isEmpty());

		// The chosen device refuses the connection.
		activity.findViewById(R.id.tvlinksetting).performClick();
		idle();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		((ShadowWifiP2pManager) Shadow.extract(TVLinkActivity.p2pManager)).setNextActionFailure(WifiP2pManager.BUSY);
		shadowOf(chooser).clickOnItem(0);
		idle();
		assertEquals(1, FakeWifiP2pManagerShadow.connectConfigs.size());
		// The connect was tried once, and the refusal brought a second cancel on top of the one
		// from the first attempt.
		assertEquals(2, FakeWifiP2pManagerShadow.cancelConnectCalls);
		// After a refused connect, no device address is kept and no screen opens.
		assertNull(TVLinkActivity.deviceIp);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void onAnExistingLinkSettingAndPicturesOpenTheirScreensAtOnce() throws Exception {
		FakeV102Dongle dongle = new FakeV102Dongle();
		dongle.start("127.0.0.1", 0);
		try {
			// What an earlier link saved, and the link still up.
			activity.getPreferences(Context.MODE_PRIVATE).edit().putString("IP", dongle.deviceIp())
					.putString("MAC", dongle.mac).commit();
			// Reports the P2P connection as up, so a click uses the saved link instead of
			// discovering peers.
			FakeWifiP2pManagerShadow.sendConnectionChanged(true);
			idle();

			activity.findViewById(R.id.tvlinksetting).performClick();
			Intent main = shadowOf(activity).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
			assertEquals(dongle.deviceIp(), main.getStringExtra("DeviceIP"));
			assertEquals(dongle.mac, main.getStringExtra("v102MacAddr"));
			// apkConnected reaches the dongle in the background, and it must be the only command
			// sent.
			PhoneHost.idleUntil("apkConnected", 5000, () -> !dongle.commands.isEmpty());
			assertEquals("[apkConnected]", dongle.commands.toString());

			activity.findViewById(R.id.tvlinkpictures).performClick();
			Intent browser = shadowOf(activity).getNextStartedActivity();
			assertEquals(DlnaFileActivity.class.getName(), browser.getComponent().getClassName());
			// Pictures opens the browser on tab 2 with the ShowNF action.
			assertEquals(2, browser.getIntExtra("TAB", -1));
			assertEquals("ShowNF", browser.getStringExtra("NFACTION"));
			// Neither click started a peer discovery.
			assertEquals(0, FakeWifiP2pManagerShadow.discoverCalls);
		} finally {
			dongle.stop();
		}
	}

	@Test
	public void aWifiDisplayKeepsTheMediaButtonsFromLinking() {
		// Runs as the system uid and adds a Wi-Fi display. With these, the video button shows the
		// disconnect-Miracast toast and neither discovers nor opens anything.
		ShadowProcess.setUid(Process.SYSTEM_UID);
		ShadowDisplayManager.addDisplay("", Display.TYPE_WIFI);

		activity.findViewById(R.id.tvlinkvideo).performClick();
		idle();

		assertEquals(activity.getString(R.string.discon_miracast), ShadowToast.getTextOfLatestToast());
		assertEquals(0, FakeWifiP2pManagerShadow.discoverCalls);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void withoutWifiDirectSettingEndsTheAttemptWithoutALink() {
		// Without the Wi-Fi Direct feature, no discovery starts and nothing opens.
		shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.wifi.direct", false);

		activity.findViewById(R.id.tvlinksetting).performClick();
		idle();

		assertEquals(0, FakeWifiP2pManagerShadow.discoverCalls);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aDiscoveryThatCouldNotListenStillAnswersItsWaiter() throws Exception {
		DatagramSocket taken = new DatagramSocket(1901); // the port the discovery listens on
		try {
			final PeerDiscovery discovery = new PeerDiscovery();
			// Constructing PeerDiscovery starts its listener. The test waits until that listener's
			// failure is logged under TVLinkDiscoverPeers before asking for a peer.
			PhoneHost.idleUntil("the listener to fail", 5000, () -> logged("TVLinkDiscoverPeers", "unicast receiver thread"));
			// The wait runs on a daemon thread, so a waiter that never returns fails the test
			// through the 5 s timeout instead of hanging it, and it can't keep the JVM alive.
			FutureTask<String> waiter = new FutureTask<String>(() -> discovery.waitForPeerAddress());
			Thread thread = new Thread(waiter);
			thread.setDaemon(true);
			thread.start();
			assertNull(waiter.get(5, TimeUnit.SECONDS));
		} finally {
			taken.close();
		}
	}

	@Test
	public void aDiscoveryCommandReturnsTheDevicesReplyAsItIs() throws Exception {
		FakeV102Dongle dongle = new FakeV102Dongle();
		dongle.start("127.0.0.1", 0);
		DatagramSocket taken = new DatagramSocket(1901); // keeps the discovery from listening
		try {
			// The reply to CheckAlive comes back unchanged as "OK", even though the discovery
			// could not bind its port.
			assertEquals("OK", new PeerDiscovery().sendCommand(dongle.deviceIp(), "CheckAlive"));
		} finally {
			taken.close();
			dongle.stop();
		}
	}

	/**
	 * True when any log line under the tag starts with the given text.
	 */
	private static boolean logged(String tag, String start) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.startsWith(start))
				return true;
		return false;
	}

	@Test
	public void actionFailuresAreLoggedByName() {
		TVLinkActivity.P2pActionListener listener = activity.new P2pActionListener();
		listener.onFailure(WifiP2pManager.BUSY);
		// 7 is passed as a code with no name, to reach the unknown-reason case.
		listener.onFailure(7);

		List<String> logged = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TVLinkActivity"))
			if (item.msg.startsWith("ActionListener onFailure"))
				logged.add(item.msg);
		// Each failure is logged as name(code), in call order.
		assertEquals("[ActionListener onFailure(BUSY(2)), ActionListener onFailure(UNKNOWN REASON CODE(7))]",
				logged.toString());
	}
}
