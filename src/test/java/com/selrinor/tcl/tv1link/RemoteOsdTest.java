/*
 * Robolectric tests of RemoteOSDActivity against a FakeV102Dongle listening on the phone's
 * address. startOsd starts the dongle and opens the screen with the dongle's IP as the DeviceIP
 * extra. The screen queries the zoom and puts it on the seek bar; submit sends the bar's value and
 * shows a result dialog, which awaitResultDialog waits for, reads and dismisses. The dongle field
 * is replaced in one test before startOsd, and tearDown stops whichever dongle was used.
 * DeafWifiShadow covers Wi-Fi that never changes state when the OK button tries to restart it.
 */
package com.selrinor.tcl.tv1link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selrinor.tcl.tv1link.host.FakeV102Dongle;
import com.selrinor.tcl.tv1link.host.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiManager;

/** The remote OSD screen reads the dongle's zoom and sets a new one. */
@RunWith(RobolectricTestRunner.class)
public class RemoteOsdTest {
	/**
	 * Not final: aRefusedZoomShowsTheFailure swaps in a subclass before startOsd, so tearDown must
	 * stop the current instance.
	 */
	private FakeV102Dongle dongle = new FakeV102Dongle();

	/** Wi-Fi that ignores being switched on or off; switching it more often than a bounded wait does fails. */
	@Implements(WifiManager.class)
	public static class DeafWifiShadow extends ShadowWifiManager {
		private int switches;

		@Implementation
		protected boolean setWifiEnabled(boolean enabled) {
			// The eleventh call throws, so a screen that keeps retrying fails the test instead of
			// looping without end.
			if (++switches > 10)
				throw new AssertionError("Wi-Fi switched " + switches + " times");
			// Returns false every time and never changes the Wi-Fi state, so the code under test
			// never sees the switch happen.
			return false;
		}
	}

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUpPhone();
	}

	@After
	public void tearDown() {
		dongle.stop();
	}

	private RemoteOSDActivity startOsd() throws Exception {
		dongle.start(PhoneHost.PHONE_IP, 0);
		Intent intent = new Intent().putExtra("DeviceIP", dongle.deviceIp()); // as MainActivity's row
		return Robolectric.buildActivity(RemoteOSDActivity.class, intent).setup().get();
	}

	/** Waits for a new result dialog and returns its text. */
	private static String awaitResultDialog(final AlertDialog before) throws Exception {
		// getLatestAlertDialog keeps returning a dialog after it is dismissed, so the earlier
		// dialog is passed in and must not match. Otherwise the second submit would be satisfied
		// at once by the first result.
		PhoneHost.idleUntil("the result dialog", 5000, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d != before && d.isShowing();
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The result text is read from the dialog's custom view, which is a TextView, and not from
		// a dialog message.
		String text = ((TextView) shadowOf(dialog).getView()).getText().toString();
		dialog.dismiss(); // its OK drops the Wi-Fi link
		return text;
	}

	@Test
	public void readsTheZoomAndSubmitsANewOne() throws Exception {
		dongle.zoom = 95;
		RemoteOSDActivity activity = startOsd();
		final SeekBar bar = (SeekBar) activity.findViewById(R.id.sb_zoom);
		// The bar shows the zoom minus 90: a zoom of 95 appears as progress 5.
		PhoneHost.idleUntil("the zoom on the bar", 5000, () -> bar.getProgress() == 5);

		bar.setProgress(3);
		activity.findViewById(R.id.btn_submit).performClick();
		assertEquals(activity.getString(R.string.remote_osd_submit), awaitResultDialog(null));
		// Progress 3 is sent back as 90 + 3 = 93.
		assertEquals(93, dongle.zoom);

		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		bar.setProgress(10);
		activity.findViewById(R.id.btn_submit).performClick();
		assertEquals(activity.getString(R.string.remote_osd_submit), awaitResultDialog(first));
		// The top of the bar, progress 10, goes out as $[OFF] instead of a number, and the dongle
		// then reports a zoom of 100.
		assertEquals("CgiSetVideoZoom:$[OFF]", dongle.commands.get(dongle.commands.size() - 1));
		assertEquals(100, dongle.zoom);
	}

	@Test
	public void aRefusedZoomShowsTheFailure() throws Exception {
		// Replies NG to every set-zoom command and handles all other commands as the normal fake
		// does, so only the submit fails.
		dongle = new FakeV102Dongle() {
			@Override
			protected synchronized String command(String cmd) {
				return cmd.startsWith("CgiSetVideoZoom") ? "NG" : super.command(cmd);
			}
		};
		RemoteOSDActivity activity = startOsd();
		final SeekBar bar = (SeekBar) activity.findViewById(R.id.sb_zoom);
		// The fake's default zoom of 100 shows as progress 10.
		PhoneHost.idleUntil("the zoom on the bar", 5000, () -> bar.getProgress() == 10);

		bar.setProgress(4);
		activity.findViewById(R.id.btn_submit).performClick();
		assertEquals(activity.getString(R.string.remote_osd_set_failed), awaitResultDialog(null));
		// The refused set leaves the dongle's zoom unchanged.
		assertEquals(100, dongle.zoom);
	}

	@Test
	public void aZoomQueryThatFailsLeavesTheScreenWorking() throws Exception {
		// The dongle still records the commands it gets, which is why the wait below can see the
		// query, but it sends no useful reply.
		dongle.answering = false;
		RemoteOSDActivity activity = startOsd();
		PhoneHost.idleUntil("the zoom query", 5000, () -> dongle.commands.contains("CgiGetVideoZoom"));
		Thread.sleep(500); // time for the failed reply to reach the screen
		shadowOf(Looper.getMainLooper()).idle();

		// A submit made after the failed query must still work and give the normal success text.
		dongle.answering = true;
		activity.findViewById(R.id.btn_submit).performClick();
		assertEquals(activity.getString(R.string.remote_osd_submit), awaitResultDialog(null));
	}

	@Test
	@Config(shadows = DeafWifiShadow.class)
	public void okClosesTheScreenWhenWifiIgnoresTheRestart() throws Exception {
		TVLinkActivity.p2pManager = null; // no Wi-Fi Direct: OK restarts Wi-Fi
		RemoteOSDActivity activity = startOsd();
		activity.findViewById(R.id.btn_submit).performClick();
		PhoneHost.idleUntil("the result dialog", 5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// OK asks for a Wi-Fi restart that DeafWifiShadow never carries out; the screen must give
		// up after a bounded number of switches and finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
