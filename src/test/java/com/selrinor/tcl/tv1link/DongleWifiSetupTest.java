/*
 * Drives the Wi-Fi setup screen against a FakeV102Dongle that is started on the phone's address
 * before each test and stopped after it. Helpers fake the phone's scan results, start the activity
 * with the dongle's address in the "DeviceIP" extra, pick a spinner row and type a key as a user
 * would, and count shown alert dialogs by message. The first test tries a secured AP without a key
 * and then with one, and checks what reached the dongle. The second checks that the screen still
 * lists the scan when Wi-Fi is off.
 */
package com.selrinor.tcl.tv1link;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.selrinor.tcl.tv1link.host.FakeV102Dongle;
import com.selrinor.tcl.tv1link.host.PhoneHost;

import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

/** The dongle joins a Wi-Fi AP chosen from the phone's scan, with the key typed here. */
@RunWith(RobolectricTestRunner.class)
public class DongleWifiSetupTest {
	/**
	 * JUnit builds a new test instance for each test, so every test gets a fresh fake dongle and
	 * its recorded commands and AP fields never carry over.
	 */
	private final FakeV102Dongle dongle = new FakeV102Dongle();

	@Before
	public void setUp() throws Exception {
		// The phone is set up first, so the dongle can then be started on PhoneHost.PHONE_IP.
		PhoneHost.setUpPhone();
		dongle.start(PhoneHost.PHONE_IP, 0);
	}

	@After
	public void tearDown() {
		dongle.stop();
	}

	/** Sets the phone's scan results (SSID, capabilities pairs). */
	static void scan(String... ssidAndCaps) {
		// Arguments come in pairs, and the integer division drops an odd trailing SSID; four
		// strings give two results.
		ScanResult[] results = new ScanResult[ssidAndCaps.length / 2];
		for (int i = 0; i < results.length; i++)
			results[i] = ShadowScanResult.newInstance(ssidAndCaps[2 * i], "02:00:00:00:00:0" + i,
					ssidAndCaps[2 * i + 1], -50, 2412);
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(results));
	}

	/** Chooses the spinner's row, types the key and presses Enter, as a user does. */
	static void choose(android.app.Activity activity, int row, String key) {
		((Spinner) activity.findViewById(R.id.spinner_ssid)).setSelection(row);
		// Idling the main looper for 100 ms lets the new selection be delivered before the key is
		// entered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		EditText password = (EditText) activity.findViewById(R.id.passwd_AP);
		password.setText(key);
		// Only an Enter key-down is sent, so the screen must send its request on that event alone.
		password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	static WifiSetupActivity startWifiSetup(String deviceIp) {
		Intent intent = new Intent().putExtra("DeviceIP", deviceIp);
		// setup() runs the lifecycle through resume and visible, so the spinner already holds the
		// scan when this returns.
		return Robolectric.buildActivity(WifiSetupActivity.class, intent).setup().get();
	}

	/** How many dialogs with this message were shown. */
	static int shown(String message) {
		int n = 0;
		// Counts every dialog shown so far, dismissed ones included. String.valueOf turns a null
		// message into "null", so dialogs without a message don't match.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				n++;
		return n;
	}

	@Test
	public void theDongleJoinsTheChosenApWithTheTypedKey() throws Exception {
		scan("Cafe", "[ESS]", "HomeNet", "[WPA2-PSK-CCMP][ESS]");
		WifiSetupActivity activity = startWifiSetup(dongle.deviceIp());
		Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_ssid);
		// Both SSIDs appear in scan order, the open one and the secured one alike.
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("Cafe", spinner.getAdapter().getItem(0));
		assertEquals("HomeNet", spinner.getAdapter().getItem(1));
		final String joining = activity.getString(R.string.set_wifi_successful);

		// No key for a secured AP: the dongle refuses it and the failure is shown.
		choose(activity, 1, "");
		// Waits for exactly one command at the dongle, the refused join, before looking for the
		// failure dialog.
		PhoneHost.idleUntil("the refused request", 5000, () -> dongle.commands.size() == 1);
		final String failed = activity.getString(R.string.set_wifi_failed);
		PhoneHost.idleUntil("the failure dialog", 5000, () -> shown(failed) == 1);

		// Picks the same row again, now with a key. The earlier failure dialog stays in the shown
		// list, which is why success is counted by its own message.
		choose(activity, 1, "secret key");
		PhoneHost.idleUntil("the success dialog", 5000, () -> shown(joining) == 1);
		assertEquals("HomeNet", dongle.apSsid);
		// The dongle records the encryption as "2" for the entry whose capabilities carry
		// WPA2-PSK.
		assertEquals("2", dongle.apEncryption);
		assertEquals("secret key", dongle.apKey);
		// Asserted once more, so more than one success dialog for the one request fails the test.
		assertEquals(1, shown(joining));
	}

	@Test
	@Config(shadows = RemoteOsdTest.DeafWifiShadow.class)
	public void opensWhenWifiIsOffAndIgnoresBeingTurnedOn() throws Exception {
		scan("Cafe", "[ESS]");
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// Runs with RemoteOsdTest.DeafWifiShadow installed. With the state set to disabled, the
		// screen must still open and list the one scanned AP.
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
		WifiSetupActivity activity = startWifiSetup(dongle.deviceIp());
		assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_ssid)).getAdapter().getCount());
	}
}
