/*
 * Checks, under Robolectric on a prepared phone, that AccessPointActivity turns a chosen scan
 * entry and a typed key into one enabled WPA-PSK network and then finishes. It also checks that
 * the strongest-AP search returns null for an empty scan. Scanning and choosing go through helpers
 * shared with DongleWifiSetupTest.
 */
package com.selrinor.tcl.tv1link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import com.selrinor.tcl.tv1link.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The phone joins the Wi-Fi AP chosen from its scan, with the key typed here. */
@RunWith(RobolectricTestRunner.class)
public class AccessPointTest {

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUpPhone();
	}

	@Test
	public void addsAndEnablesAWpaNetworkForTheChosenApAndCloses() {
		// The scan is given as SSID and capabilities pairs, so the asserts below show that index 1
		// picks the WPA2 HomeNet rather than the open Cafe.
		DongleWifiSetupTest.scan("Cafe", "[ESS]", "HomeNet", "[WPA2-PSK-CCMP][ESS]");
		AccessPointActivity activity = Robolectric.buildActivity(AccessPointActivity.class).setup().get();
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);

		DongleWifiSetupTest.choose(activity, 1, "secret key");

		List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
		assertEquals(1, networks.size());
		WifiConfiguration added = networks.get(0);
		// WifiConfiguration holds an ASCII SSID and key inside double quotes, so the raw typed
		// values appear quoted.
		assertEquals("\"HomeNet\"", added.SSID);
		assertEquals("\"secret key\"", added.preSharedKey);
		assertTrue(added.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
		assertTrue(shadowOf(wifi).isNetworkEnabled(added.networkId));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void anEmptyScanHasNoStrongestAp() {
		AccessPointActivity activity = Robolectric.buildActivity(AccessPointActivity.class).setup().get();
		assertNull(activity.findStrongest(new ArrayList<ScanResult>()));
	}
}
