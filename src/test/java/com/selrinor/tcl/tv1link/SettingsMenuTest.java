/*
 * Robolectric tests of MainActivity's four-row settings menu. Each test starts a FakeV102Dongle on
 * the phone's address and stops it afterwards. startMenu passes the DeviceIP and v102MacAddr
 * extras the way TVLinkActivity does, and clickRow fires a row's item click as a user tap would.
 * The tests check three things: which screen each row opens and with which extras, that without an
 * IP only the language row still opens, and that with no extras at all the menu finds the dongle
 * from its UDP announcement.
 */
package com.selrinor.tcl.tv1link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.selrinor.tcl.tv1link.host.FakeV102Dongle;
import com.selrinor.tcl.tv1link.host.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's four rows open their screens with the device's IP (and MAC). */
@RunWith(RobolectricTestRunner.class)
public class SettingsMenuTest {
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

	/** Started as TVLinkActivity starts it: the MAC and the IP as extras (either may be null). */
	private static MainActivity startMenu(String ip, String mac) {
		// A null passed to putExtra is stored as a null value, so getStringExtra returns null just
		// as if the extra were absent.
		Intent intent = new Intent().putExtra("v102MacAddr", mac).putExtra("DeviceIP", ip);
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/**
	 * Shared with SettingsRulesTest. It builds the row's view through the adapter and then calls
	 * performItemClick, which runs the list's OnItemClickListener with that position and id.
	 */
	static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getItemIdAtPosition(position));
	}

	@Test
	public void eachRowOpensItsScreenWithTheDevice() {
		MainActivity activity = startMenu(dongle.deviceIp(), dongle.mac);
		ListView list = (ListView) activity.findViewById(R.id.tvlink_setting);
		ShadowActivity shadow = shadowOf(activity);
		Class<?>[] screens = { FirmwareUpgradeActivity.class, RemoteOSDActivity.class,
				LanguageSetupActivity.class, SystemSetupActivity.class };

		assertEquals(4, list.getAdapter().getCount());
		for (int row = 0; row < 4; row++) {
			clickRow(list, row);
			Intent started = shadow.getNextStartedActivity();
			assertEquals(screens[row].getName(), started.getComponent().getClassName());
			assertEquals(dongle.deviceIp(), started.getStringExtra("DeviceIP"));
			// Only row 3, SystemSetupActivity, receives the MAC; the other three get null for
			// v102MacAddr.
			assertEquals(row == 3 ? dongle.mac : null, started.getStringExtra("v102MacAddr"));
		}
	}

	@Test
	public void withoutADeviceOnlyLanguageOpensAndTheOthersSayNotFound() throws Exception {
		MainActivity activity = startMenu(null, dongle.mac);
		ListView list = (ListView) activity.findViewById(R.id.tvlink_setting);
		String notFound = activity.getString(R.string.v102_not_found);

		for (int row : new int[] { 0, 1, 3 }) {
			// Cleared before each click so that the toast read next comes from this row and not
			// from the previous one.
			ShadowToast.reset();
			clickRow(list, row);
			assertEquals(notFound, ShadowToast.getTextOfLatestToast());
			assertNull(shadowOf(activity).getNextStartedActivity());
		}
		clickRow(list, 2);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(LanguageSetupActivity.class.getName(), started.getComponent().getClassName());
		assertNull(started.getStringExtra("DeviceIP"));
		// The intent the menu started is reused to build the language screen, so that screen sees
		// the same missing DeviceIP.
		LanguageSetupActivity language = Robolectric.buildActivity(LanguageSetupActivity.class, started).setup().get();
		// With no device address the language list comes back empty and every language is disabled.
		final RadioGroup group = (RadioGroup) language.findViewById(R.id.radioGroupLang);
		// The wait ends when the first language button is disabled, which is what the empty reply
		// leads to.
		PhoneHost.idleUntil("the empty language list", 5000, () -> !group.getChildAt(0).isEnabled());
	}

	@Test
	public void startedWithoutExtrasItFindsTheAnnouncingV102AndShowsTheMenu() throws Exception {
		// With no extras the menu must find the device itself, here from the fake's announcements
		// on UDP port 1901.
		dongle.startAnnouncing(1901);
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PhoneHost.idleUntil("the menu", 5000,
				() -> activity.findViewById(R.id.activity_settingUI).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, activity.findViewById(R.id.AnimationViewNew).getVisibility());
		clickRow((ListView) activity.findViewById(R.id.tvlink_setting), 1);
		// The address the menu found is the one the dongle was started on, PHONE_IP, and it is
		// passed on as DeviceIP.
		assertEquals(PhoneHost.PHONE_IP, shadowOf(activity).getNextStartedActivity().getStringExtra("DeviceIP"));
	}
}
