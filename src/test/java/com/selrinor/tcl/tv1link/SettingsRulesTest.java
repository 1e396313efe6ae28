/*
 * Robolectric tests of rules behind the settings screens: which firmware images are offered, what
 * happens with an unknown language, and how an AP's encryption is sent. Each test runs a
 * FakeV102Dongle on the phone's address and borrows helpers from the screens' own test classes.
 * firmwareOffered opens a fresh upgrade screen for each call, so one test can compare two device
 * answers.
 */
package com.selrinor.tcl.tv1link;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.selrinor.tcl.tv1link.host.FakeV102Dongle;
import com.selrinor.tcl.tv1link.host.PhoneHost;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules the settings screens rest on that their other tests do not reach. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {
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

	/** Opens the upgrade screen, enters folder fw in its file dialog and returns what it lists. */
	private static HashSet<String> firmwareOffered(String deviceIp) {
		// startUpgrade opens the screen with its file dialog already showing; the dialog's view is
		// the ListView of entry names.
		FirmwareUpgradeActivity activity = FirmwareUpgradeTest.startUpgrade(deviceIp);
		ListView list = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		// Clicking the fw row enters that folder, and the same ListView then lists its contents.
		SettingsMenuTest.clickRow(list, FirmwareUpgradeTest.names(list).indexOf("fw"));
		activity.finish();
		return new HashSet<String>(FirmwareUpgradeTest.names(list));
	}

	@Test
	public void firmwareFilesCompareMajorAndMinorOnlyAndKeepToTheDevicesName() throws Exception {
		// With the device at 1.2.3, only major and minor are compared. 1.2.0 counts as 1.2, equal
		// to the device, and stays. 2.0.0 is newer and stays. 1.1.9 and 0.9.9 are older and go.
		// V200 belongs to another device and goes, and the .txt file is not an image, so it goes
		// as well.
		String[] files = { "V102_V1.2.0_install.img", "V102_V2.0.0_install.img", "V102_V1.1.9_install.img",
				"V102_V0.9.9_install.img", "V200_V3.0.0_install.img", "V102_V1.3.0_notes.txt" };
		for (String name : files)
			FirmwareUpgradeTest.writeFile("fw/" + name, new byte[] { 1 });
		// Folders are always listed, together with the ".." entry.
		new File(Environment.getExternalStorageDirectory(), "fw/older").mkdirs();

		// Device 1.2.3: an older patch of 1.2 and a newer major with a lower minor stay; older ones
		// and other devices' images go.
		dongle.firmwareName = "V102_V1.2.3";
		assertEquals(new HashSet<String>(Arrays.asList("..", "older", files[0], files[1])),
				firmwareOffered(dongle.deviceIp()));

		// No version from the device: every versioned image is offered.
		dongle.answering = false;
		assertEquals(new HashSet<String>(Arrays.asList("..", "older", files[0], files[1], files[2], files[3],
				files[4])), firmwareOffered(dongle.deviceIp()));
	}

	@Test
	public void aLanguageTheScreenDoesNotKnowChecksNothing() throws Exception {
		// A language that has no button on the screen.
		dongle.language = "$[OSD_PORTUGUESE]";
		LanguageSetupActivity activity = LanguageSetupTest.startLanguage(dongle.deviceIp());
		final RadioGroup group = (RadioGroup) activity.findViewById(R.id.radioGroupLang);
		PhoneHost.idleUntil("the current language's request", 5000, () -> dongle.commands.contains("GetSystemControl"));
		Thread.sleep(500); // time for the reply to reach the screen
		shadowOf(Looper.getMainLooper()).idle();
		// -1 is RadioGroup's value when no button is checked.
		assertEquals(-1, group.getCheckedRadioButtonId());
	}

	@Test
	public void theDongleIsToldEachApsEncryption() throws Exception {
		// The arguments are SSID and capability pairs: Cafe is open and OldNet uses WEP.
		DongleWifiSetupTest.scan("Cafe", "[ESS]", "OldNet", "[WEP][ESS]");
		WifiSetupActivity activity = DongleWifiSetupTest.startWifiSetup(dongle.deviceIp());

		// An open AP goes without the typed key: the app sends String.valueOf(null).
		DongleWifiSetupTest.choose(activity, 0, "ignored");
		PhoneHost.idleUntil("the open AP", 5000, () -> "Cafe".equals(dongle.apSsid));
		// The dongle receives the encryption as a code: "0" for the open AP and "1" for WEP.
		assertEquals("0", dongle.apEncryption);
		assertEquals("null", dongle.apKey);

		DongleWifiSetupTest.choose(activity, 1, "abcde");
		PhoneHost.idleUntil("the WEP AP", 5000, () -> "OldNet".equals(dongle.apSsid));
		assertEquals("1", dongle.apEncryption);
		assertEquals("abcde", dongle.apKey);
	}
}
