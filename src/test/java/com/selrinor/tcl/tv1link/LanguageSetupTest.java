/*
 * Checks the OSD language screen against a FakeV102Dongle whose supported list and current
 * language are set before the screen opens. The screen fetches both, enables only the radio
 * buttons of supported languages and checks the current one. A click on another button sends that
 * language to the dongle.
 */
package com.selrinor.tcl.tv1link;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.RadioGroup;

import com.selrinor.tcl.tv1link.host.FakeV102Dongle;
import com.selrinor.tcl.tv1link.host.PhoneHost;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The OSD language screen shows what the dongle supports and sends a new choice. */
@RunWith(RobolectricTestRunner.class)
public class LanguageSetupTest {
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

	static LanguageSetupActivity startLanguage(String deviceIp) {
		Intent intent = new Intent().putExtra("DeviceIP", deviceIp); // as MainActivity's Language row
		return Robolectric.buildActivity(LanguageSetupActivity.class, intent).setup().get();
	}

	@Test
	public void enablesTheSupportedLanguagesChecksTheCurrentOneAndSendsAChoice() throws Exception {
		// Cleared first, so only these three entries are supported, whatever the fake starts with.
		dongle.supportedLanguages.clear();
		dongle.supportedLanguages.addAll(Arrays.asList("$[OSD_ENGLISH]", "$[OSD_FRENCH]", "$[OSD_GERMAN]"));
		dongle.language = "$[OSD_FRENCH]";
		LanguageSetupActivity activity = startLanguage(dongle.deviceIp());
		final RadioGroup group = (RadioGroup) activity.findViewById(R.id.radioGroupLang);
		PhoneHost.idleUntil("the list and the current language", 5000,
				() -> !group.getChildAt(9).isEnabled() && group.getCheckedRadioButtonId() == R.id.radio1);

		// Of the ten buttons, only indices 0, 1 and 3 may be enabled, one for each supported
		// entry. The message names the failing button.
		for (int i = 0; i < 10; i++)
			assertEquals("radio" + i, i == 0 || i == 1 || i == 3, group.getChildAt(i).isEnabled());

		activity.findViewById(R.id.radio3).performClick(); // German
		PhoneHost.idleUntil("the new language on the dongle", 5000,
				() -> dongle.language.equals("$[OSD_GERMAN]"));
	}
}
