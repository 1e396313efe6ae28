/*
 * Robolectric tests of which settings screen TVLinkActivity starts when its Miracast button is
 * clicked. Each test sets up the phone host and clears the static Wi-Fi Direct link that other
 * tests may leave behind, then builds the activity. clickMiracast clicks the button, drains the
 * main looper and takes the next started intent. The tests check three cases: the first Wireless
 * Display entry is used, entries that resolve to nothing are passed over for a later one, and a
 * live P2P link with no Wi-Fi display gives a toast and no intent.
 */
package com.selrinor.tcl.tv1link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Process;
import android.view.Display;

import com.selrinor.tcl.tv1link.host.FakeWifiP2pManagerShadow;
import com.selrinor.tcl.tv1link.host.PhoneHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** The Miracast button opens the phone's Wireless Display settings. */
@RunWith(RobolectricTestRunner.class)
public class MiracastTest {
	static final String SETTINGS = "com.android.settings";
	private TVLinkActivity activity;

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUpPhone();
		// Needed before the activity is built, because TVLinkActivity keeps the link in static
		// fields that would otherwise carry a connected state over from an earlier test.
		WifiDirectLinkTest.resetLink();
		activity = Robolectric.buildActivity(TVLinkActivity.class).setup().get();
	}

	private Intent clickMiracast() {
		activity.findViewById(R.id.tvlinkmiracast).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes the intent it returns and gives null when nothing was
		// started, so a second call checks that only one screen was launched.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void miracastOpensTheFirstWirelessDisplaySettingsEntry() {
		Intent settings = clickMiracast();

		assertEquals(new ComponentName(SETTINGS, SETTINGS + ".Settings$WifiDisplaySettingsActivity"),
				settings.getComponent());
		assertEquals(Intent.ACTION_VIEW, settings.getAction());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void miracastTriesTheNextEntriesWhenOneIsMissing() {
		Application app = RuntimeEnvironment.getApplication();
		// Only com.android.settings.Settings is installed: the first two entries are not found.
		shadowOf(app).checkActivities(true);
		ComponentName plainSettings = new ComponentName(SETTINGS, SETTINGS + ".Settings");
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		// With checkActivities on, starting an intent that resolves to no activity throws
		// ActivityNotFoundException. The VIEW filter with the DEFAULT category makes only plain
		// Settings resolve, so the test passes only if the app moves past the two entries before
		// it.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(plainSettings);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(plainSettings, view);

		assertEquals(plainSettings, clickMiracast().getComponent());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void withP2pLinkedAndNoWifiDisplayMiracastAsksToDisconnectFirst() {
		// Delivers a Wi-Fi Direct connected broadcast; the idle call that follows lets the
		// activity handle it before the click.
		FakeWifiP2pManagerShadow.sendConnectionChanged(true);
		shadowOf(Looper.getMainLooper()).idle();

		// Null means no settings screen was started at all.
		assertNull(clickMiracast());
		assertEquals("Please disconnect Media Share first.", ShadowToast.getTextOfLatestToast());

		// Once a Wi-Fi display is up the settings entry opens even with P2P linked.
		ShadowProcess.setUid(Process.SYSTEM_UID);
		ShadowDisplayManager.addDisplay("", Display.TYPE_WIFI);
		assertEquals(SETTINGS + ".Settings$WifiDisplaySettingsActivity", clickMiracast().getComponent().getClassName());
	}
}
