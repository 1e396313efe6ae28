/*
 * Opens the system setup screen with the dongle's address and a MAC in the "v102MacAddr" extra. It
 * checks that the MAC is shown straight from the intent, then waits for the firmware version
 * fetched from a FakeV102Dongle to appear.
 */
package com.selrinor.tcl.tv1link;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.selrinor.tcl.tv1link.host.FakeV102Dongle;
import com.selrinor.tcl.tv1link.host.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The information screen shows the MAC it was given and the dongle's firmware version. */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {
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
	public void showsTheMacAndTheDevicesFirmwareVersion() throws Exception {
		// Set before the screen starts, so the first version request already sees it.
		dongle.firmwareName = "V102_V2.0.7";
		Intent intent = new Intent().putExtra("DeviceIP", dongle.deviceIp()).putExtra("v102MacAddr", "00:11:22:33:44:55");
		SystemSetupActivity activity = Robolectric.buildActivity(SystemSetupActivity.class, intent).setup().get();
		final TextView version = (TextView) activity.findViewById(R.id.textView_version);

		// The MAC is shown at once without a round trip to the dongle, while the version needs the
		// polling below.
		assertEquals("00:11:22:33:44:55", ((TextView) activity.findViewById(R.id.textView_MAC)).getText().toString());
		PhoneHost.idleUntil("the firmware version", 5000, () -> version.getText().toString().equals("V102_V2.0.7"));
	}
}
