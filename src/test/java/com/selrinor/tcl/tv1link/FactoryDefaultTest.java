/*
 * Opens the factory-default screen with a FakeV102Dongle's address, presses the restore button and
 * accepts the confirmation dialog. It then waits for the rebooting message while the fake dongle
 * records the reset. The dongle is started before each test and stopped after it.
 */
package com.selrinor.tcl.tv1link;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.selrinor.tcl.tv1link.host.FakeV102Dongle;
import com.selrinor.tcl.tv1link.host.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Factory default asks first, then resets the dongle and says it reboots. */
@RunWith(RobolectricTestRunner.class)
public class FactoryDefaultTest {
	private final FakeV102Dongle dongle = new FakeV102Dongle();

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUpPhone();
		dongle.start(PhoneHost.PHONE_IP, 0);
	}

	@After
	public void tearDown() {
		dongle.stop();
	}

	@Test
	public void confirmedRestoreResetsTheDongleAndShowsRebooting() throws Exception {
		Intent intent = new Intent().putExtra("DeviceIP", dongle.deviceIp());
		FactoryDefaultActivity activity = Robolectric.buildActivity(FactoryDefaultActivity.class, intent).setup().get();

		activity.findViewById(R.id.restore_burron).performClick();
		// The confirmation is the latest alert dialog, and the reset is expected only after its
		// positive button is pressed.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		final String rebooting = activity.getString(R.string.system_rebooting);
		// Polls until the newest alert dialog is showing the rebooting text, because the dongle's
		// reply arrives asynchronously and that dialog follows it.
		PhoneHost.idleUntil("the rebooting dialog", 5000, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d.isShowing() && rebooting.equals(shadowOf(d).getMessage());
		});
		// The flag is read only after the dialog appears, so the reset request has reached the
		// dongle by then.
		assertTrue(dongle.restoredToDefault);
	}
}
