package com.selrinor.tcl.tv1link;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 6: the remote OSD screen reads the dongle's zoom and sets a new one. */
@RunWith(RobolectricTestRunner.class)
public class RemoteOsdTest {
	private FakeV102Dongle dongle = new FakeV102Dongle();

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
		PhoneHost.idleUntil("the result dialog", 5000, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d != before && d.isShowing();
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String text = ((TextView) shadowOf(dialog).getView()).getText().toString();
		dialog.dismiss(); // its OK drops the Wi-Fi link
		return text;
	}

	@Test
	public void readsTheZoomAndSubmitsANewOne() throws Exception {
		dongle.zoom = 95;
		RemoteOSDActivity activity = startOsd();
		final SeekBar bar = (SeekBar) activity.findViewById(R.id.sb_zoom);
		PhoneHost.idleUntil("the zoom on the bar", 5000, () -> bar.getProgress() == 5);

		bar.setProgress(3);
		activity.findViewById(R.id.btn_submit).performClick();
		assertEquals(activity.getString(R.string.remote_osd_submit), awaitResultDialog(null));
		assertEquals(93, dongle.zoom);

		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		bar.setProgress(10);
		activity.findViewById(R.id.btn_submit).performClick();
		assertEquals(activity.getString(R.string.remote_osd_submit), awaitResultDialog(first));
		assertEquals("CgiSetVideoZoom:$[OFF]", dongle.commands.get(dongle.commands.size() - 1));
		assertEquals(100, dongle.zoom);
	}

	@Test
	public void aRefusedZoomShowsTheFailure() throws Exception {
		dongle = new FakeV102Dongle() {
			@Override
			protected synchronized String command(String cmd) {
				return cmd.startsWith("CgiSetVideoZoom") ? "NG" : super.command(cmd);
			}
		};
		RemoteOSDActivity activity = startOsd();
		final SeekBar bar = (SeekBar) activity.findViewById(R.id.sb_zoom);
		PhoneHost.idleUntil("the zoom on the bar", 5000, () -> bar.getProgress() == 10);

		bar.setProgress(4);
		activity.findViewById(R.id.btn_submit).performClick();
		assertEquals(activity.getString(R.string.remote_osd_set_failed), awaitResultDialog(null));
		assertEquals(100, dongle.zoom);
	}
}
