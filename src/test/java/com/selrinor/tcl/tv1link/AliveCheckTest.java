/*
 * Drives the alive-check polling of TVLinkActivity and MainActivity against a FakeV102Dongle on
 * 127.0.0.2. link() connects as the user would, and poll() then moves the main clock one interval
 * on and waits until the activity's static aliveFailCount reaches an expected value. Each test
 * switches dongle.answering to choose answered or lost polls. It counts the CheckAlive commands
 * the dongle received, and checks the lost dialog, the removeGroup calls and whether aliveTask is
 * still scheduled.
 */
package com.selrinor.tcl.tv1link;

import static com.selrinor.tcl.tv1link.WifiDirectLinkTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.selrinor.tcl.tv1link.host.FakeV102Dongle;
import com.selrinor.tcl.tv1link.host.FakeWifiP2pManagerShadow;
import com.selrinor.tcl.tv1link.host.PhoneHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * While linked, the main screen asks the V102 CheckAlive every two seconds; ten failures
 * (a lost poll counts twice) show the lost dialog and remove the P2P group. The settings screen
 * polls the same way and closes. The disconnect-done broadcast ends the link.
 */
@RunWith(RobolectricTestRunner.class)
public class AliveCheckTest {
	/**
	 * A fresh dongle is started for each test and stopped in tearDown, so its port is free for the
	 * next test.
	 */
	private FakeV102Dongle dongle;

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUpPhone();
		// Link state such as TVLinkActivity.deviceIp and p2pManager is static and outlives each
		// activity, so it is reset before every test.
		WifiDirectLinkTest.resetLink();
		dongle = new FakeV102Dongle();
		dongle.deviceName = "V102-1234";
		dongle.start("127.0.0.2", 80);
	}

	@After
	public void tearDown() {
		dongle.stop();
	}

	/** Links the saved V102 from the Setting button, as the user would. */
	private TVLinkActivity link() throws Exception {
		// The peer list must hold the saved name with the V102 MAC, and the dongle must be
		// announcing, before the Setting click can find and reach it.
		FakeWifiP2pManagerShadow.setPeers(FakeWifiP2pManagerShadow.device("V102-1234", WifiDirectLinkTest.V102_MAC));
		dongle.startAnnouncing(1901);
		TVLinkActivity activity = Robolectric.buildActivity(TVLinkActivity.class).setup().get();
		WifiDirectLinkTest.saveLastDevice(activity, "V102-1234");
		activity.findViewById(R.id.tvlinksetting).performClick();
		idle();
		assertEquals("127.0.0.2", TVLinkActivity.deviceIp);
		return activity;
	}

	private static int failures(Class<?> activityClass) {
		// aliveFailCount is static, so the polling activity's class is enough to read it by
		// reflection.
		return (Integer) ReflectionHelpers.getStaticField(activityClass, "aliveFailCount");
	}

	/** Moves the main clock on to the next poll and waits until its reply has been handled. */
	private static void poll(long delayMs, final Class<?> activityClass, final int failuresAfter) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delayMs));
		// The reply is handled only after the clock has moved, so the count is waited on for up to
		// five seconds rather than read at once.
		PhoneHost.idleUntil(failuresAfter + " alive failures", 5000, () -> failures(activityClass) == failuresAfter);
	}

	private int checkAlives() {
		int n = 0;
		for (String c : dongle.commands)
			if (c.equals("CheckAlive")) n++;
		return n;
	}

	@Test
	public void anOkKeepsTheLinkAndTheTenthFailureShowsTheLostDialogAndRemovesTheGroup() throws Exception {
		TVLinkActivity activity = link();
		AlertDialog connecting = ShadowAlertDialog.getLatestAlertDialog();
		int wait = TVLinkActivity.ALIVE_WAIT_MS;

		// A lost poll adds two, so two losses give 2 and then 4; one answered poll resets the
		// count to 0.
		dongle.answering = false;
		poll(wait, TVLinkActivity.class, 2);
		poll(wait, TVLinkActivity.class, 4);
		dongle.answering = true;
		poll(wait, TVLinkActivity.class, 0); // an OK clears the count
		dongle.answering = false;
		// Four more losses take the count to 2, 4, 6 and 8; below ten nothing changes, which the
		// next two asserts confirm.
		for (int f = 2; f <= 8; f += 2)
			poll(wait, TVLinkActivity.class, f);
		assertSame(connecting, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, FakeWifiP2pManagerShadow.removeGroupCalls);

		// The fifth loss in a row brings the count to 10, which shows the lost dialog and removes
		// the group.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(wait));
		PhoneHost.idleUntil("lost dialog", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != connecting);
		// There were 2 lost polls, 1 answered and 5 lost, which makes 8: a poll reaches the dongle
		// even when it does not answer.
		assertEquals(8, checkAlives());
		AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.v102_lost), ((TextView) shadowOf(lost).getView()).getText().toString());
		assertEquals(1, FakeWifiP2pManagerShadow.removeGroupCalls);
		// Polling stops once the link is declared lost, and only the dialog's OK schedules
		// aliveTask again.
		assertFalse(activity.aliveHandler.hasCallbacks(activity.aliveTask));
		lost.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // OK polls again
		idle();
		assertTrue(activity.aliveHandler.hasCallbacks(activity.aliveTask));
	}

	@Test
	public void disconnectDoneRemovesTheGroupAndStopsAlivePolling() throws Exception {
		TVLinkActivity activity = link();
		assertTrue(activity.aliveHandler.hasCallbacks(activity.aliveTask));

		activity.sendBroadcast(new Intent(TVLinkActivity.disconnectDoneAction));
		idle();

		assertEquals(1, FakeWifiP2pManagerShadow.removeGroupCalls);
		assertFalse(activity.aliveHandler.hasCallbacks(activity.aliveTask));
	}

	@Test
	public void theSettingsScreenClosesAfterTheTenthAliveFailure() throws Exception {
		dongle.answering = false;
		Intent intent = new Intent().putExtra("DeviceIP", dongle.deviceIp()).putExtra("v102MacAddr", dongle.mac);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();

		// The losses come at 150 ms and then at 2000, 4000, 6000 and 8000 ms after it; the fifth
		// brings ten failures, so five CheckAlive commands in all.
		poll(150, MainActivity.class, 2); // the first poll comes 150 ms after onResume
		for (int f = 4; f <= 8; f += 2)
			poll(2000, MainActivity.class, f);
		assertFalse(main.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		PhoneHost.idleUntil("MainActivity finishing", 5000, () -> main.isFinishing());
		assertEquals(5, checkAlives());
	}

	@Test
	@Config(shadows = RemoteOsdTest.DeafWifiShadow.class)
	public void withoutWifiDirectTheTenthFailureStopsRestartingWifiThatIgnoresIt() throws Exception {
		link();
		// With DeafWifiShadow the Wi-Fi restart is never answered; the lost dialog must still
		// appear, hence the longer 20-second wait.
		TVLinkActivity.p2pManager = null; // no Wi-Fi Direct: a lost link restarts Wi-Fi
		AlertDialog connecting = ShadowAlertDialog.getLatestAlertDialog();
		dongle.answering = false;
		for (int f = 2; f <= 8; f += 2)
			poll(TVLinkActivity.ALIVE_WAIT_MS, TVLinkActivity.class, f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TVLinkActivity.ALIVE_WAIT_MS));
		PhoneHost.idleUntil("lost dialog", 20000, () -> ShadowAlertDialog.getLatestAlertDialog() != connecting);
	}

	@Test
	@Config(shadows = RemoteOsdTest.DeafWifiShadow.class)
	public void withoutWifiDirectDisconnectDoneStopsRestartingWifiThatIgnoresIt() throws Exception {
		TVLinkActivity activity = link();
		// The same no-Wi-Fi-Direct path must still cancel aliveTask on disconnect-done.
		TVLinkActivity.p2pManager = null;
		activity.sendBroadcast(new Intent(TVLinkActivity.disconnectDoneAction));
		idle();
		assertFalse(activity.aliveHandler.hasCallbacks(activity.aliveTask));
	}
}
