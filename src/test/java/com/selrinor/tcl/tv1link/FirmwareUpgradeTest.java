/*
 * Tests the firmware upgrade screen against a FakeV102Dongle that reports firmware V102_V1.2.3.
 * Files are written under the emulated external storage. The screen opens with a
 * FirmwareFileDialog listing that directory, and a file can be chosen from that list or through
 * the select button's content picker. Either way a confirmation dialog follows, and its positive
 * button starts the upload, which ends in a success or a failure dialog. The tests then inspect
 * what the fake dongle received or whether the screen finishes.
 */
package com.selrinor.tcl.tv1link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;

import com.selrinor.tcl.tv1link.host.FakeV102Dongle;
import com.selrinor.tcl.tv1link.host.PhoneHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The firmware upgrade screen offers the right files and uploads the chosen one. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
	private final FakeV102Dongle dongle = new FakeV102Dongle();

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUpPhone();
		// Set before start, so the dongle reports this version from its first reply; the offered
		// files are judged against it.
		dongle.firmwareName = "V102_V1.2.3";
		dongle.start(PhoneHost.PHONE_IP, 0);
	}

	@After
	public void tearDown() {
		dongle.stop();
	}

	static File writeFile(String path, byte[] data) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		// Creates any missing parent folders; for a top-level name that parent is the storage root
		// itself.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		return file;
	}

	/** The names a FirmwareFileDialog lists, in its order. */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add((String) ((Map<?, ?>) adapter.getItem(i)).get("name"));
		return names;
	}

	static FirmwareUpgradeActivity startUpgrade(String deviceIp) {
		Intent intent = new Intent().putExtra("DeviceIP", deviceIp); // as MainActivity's Upgrade row
		return Robolectric.buildActivity(FirmwareUpgradeActivity.class, intent).setup().get();
	}

	/** Closes the file dialog and picks the file with the select button's picker; returns the picker's intent. */
	static Intent pick(FirmwareUpgradeActivity activity, File file) {
		// The file dialog opens together with the screen, so it is dismissed before the select
		// button is clicked.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		activity.findViewById(R.id.select_button).performClick();
		// Takes the picker request the button started and answers it with RESULT_OK and a file
		// URI, as a picker app would.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// Idling delivers the result to the screen, so the confirmation dialog is up when this
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
		return request;
	}

	@Test
	public void offersNewerFirmwareAndUploadsTheChosenFile() throws Exception {
		// An empty Download folder makes the list show a folder entry as well as files.
		new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
		byte[] image = "V102 firmware image 1.3.0".getBytes("US-ASCII");
		writeFile("V102_V1.3.0_install.img", image);
		// An older image, V1.1.0 against the dongle's V1.2.3, which must not be offered.
		writeFile("V102_V1.1.0_install.img", new byte[] { 1 });

		final FirmwareUpgradeActivity activity = startUpgrade(dongle.deviceIp());
		AlertDialog fileDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(fileDialog instanceof FirmwareFileDialog);
		ListView list = (ListView) shadowOf(fileDialog).getView();
		List<String> names = names(list);
		// The three rows are the parent entry "..", the folder and the newer image only. Their
		// order is not asserted, which is why containsAll is used.
		assertEquals(3, names.size());
		assertTrue(names.containsAll(Arrays.asList("..", "Download", "V102_V1.3.0_install.img")));

		int newer = names.indexOf("V102_V1.3.0_install.img");
		// Clicks by the index found above, because the test does not fix the list order.
		SettingsMenuTest.clickRow(list, newer);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.fw_upgrade_confirm), shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		final String succeeded = activity.getString(R.string.upgrade_succeeded);
		// Waits up to 10 s, because the upload goes over a socket to the fake dongle before the
		// success dialog appears.
		PhoneHost.idleUntil("the success dialog", 10000, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d.isShowing() && succeeded.equals(shadowOf(d).getMessage());
		});
		// The dongle received the file's exact bytes under the file's own name.
		assertArrayEquals(image, dongle.uploadedBytes);
		assertEquals("V102_V1.3.0_install.img", dongle.uploadedName);
		// The progress dialog was shown during the upload and is closed by the time the success
		// dialog is up.
		assertTrue(ShadowDialog.getShownDialogs().contains(activity.mUploadProgress));
		assertFalse(activity.mUploadProgress.isShowing());
	}

	@Test
	public void selectButtonPicksAFileThatIsUploadedOnConfirm() throws Exception {
		File image = writeFile("picked/install.img", new byte[] { 7 });
		FirmwareUpgradeActivity activity = startUpgrade(dongle.deviceIp());
		// The select button asks for content with ACTION_GET_CONTENT.
		assertEquals(Intent.ACTION_GET_CONTENT, pick(activity, image).getAction());

		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.fw_upgrade_confirm), shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits only until bytes arrive; the single byte 7 shows that the picked file is what was
		// sent.
		PhoneHost.idleUntil("the upload", 10000, () -> dongle.uploadedBytes != null);
		assertArrayEquals(new byte[] { 7 }, dongle.uploadedBytes);
	}

	@Test
	public void anUploadThatFailsEndsInTheUpgradeFailedDialog() throws Exception {
		File image = writeFile("picked/install.img", new byte[] { 7 });
		FirmwareUpgradeActivity activity = startUpgrade(dongle.deviceIp());
		pick(activity, image);

		dongle.stop(); // gone when the upload starts: the connection is refused
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final String failed = activity.getString(R.string.upgrade_failed);
		// Matches on the latest dialog's message alone, since the failure dialog follows the
		// confirmation as the newest.
		PhoneHost.idleUntil("the failure dialog", 10000,
				() -> failed.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	@Config(shadows = RemoteOsdTest.DeafWifiShadow.class)
	public void okAfterTheUpgradeClosesTheScreenWhenWifiIgnoresTheRestart() throws Exception {
		TVLinkActivity.p2pManager = null; // no Wi-Fi Direct: OK restarts Wi-Fi
		FirmwareUpgradeActivity activity = startUpgrade(dongle.deviceIp());
		pick(activity, writeFile("picked/install.img", new byte[] { 7 }));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final String succeeded = activity.getString(R.string.upgrade_succeeded);
		PhoneHost.idleUntil("the success dialog", 10000,
				() -> succeeded.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// Presses OK on the success dialog, after which the screen must finish even though Wi-Fi
		// ignores the restart.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}
}
