/*
 * Checks the two answers of DisconnCfmActivity's dialog against the DlnaService that PhoneHost
 * starts, with three notifications already posted. The negative button only finishes the activity
 * and unbinds from the service; the service, the notifications and the broadcasts stay untouched.
 * The positive button stops the service, cancels every notification and sends the disconnect-done
 * broadcast. Both activities bind to the same running service.
 */
package com.selrinor.tcl.tv1link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.selrinor.tcl.tv1link.host.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** The disconnect confirmation from the notification. */
@RunWith(RobolectricTestRunner.class)
public class DisconnectConfirmTest {

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUpPhone();
	}

	@After
	public void tearDown() {
		// Stops the service started in the test so it does not carry into the next one.
		PhoneHost.stopServices();
	}

	@Test
	public void noOnlyUnbindsWhileYesStopsTheServiceClearsNotificationsAndBroadcastsDone() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		DlnaService service = PhoneHost.startServices();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);
		// Notification ids 1 to 3 give the positive answer something to cancel; each needs a small
		// icon to be posted.
		for (int id = 1; id <= 3; id++)
			manager.notify(id, new Notification.Builder(app).setSmallIcon(R.drawable.ic_item_close).build());

		DisconnCfmActivity no = Robolectric.buildActivity(DisconnCfmActivity.class).setup().get();
		assertEquals(service, no.service);
		// The unbind count is taken before the click, so the assertion can demand exactly one more
		// unbind, from this activity.
		int unbound = shadowOf(app).getUnboundServiceConnections().size();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(no.isFinishing());
		assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
		assertFalse(shadowOf(service).isStoppedBySelf());
		assertEquals(3, notifications.size());
		// broadcast scans every intent sent so far, so the broadcast's absence here is what makes
		// its later presence a result of the positive answer.
		assertFalse(broadcast(app, "com.selrinor.tcl.tvlink.disconnectdone"));

		DisconnCfmActivity yes = Robolectric.buildActivity(DisconnCfmActivity.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(yes.isFinishing());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(0, notifications.size());
		assertTrue(broadcast(app, "com.selrinor.tcl.tvlink.disconnectdone"));
	}

	private static boolean broadcast(Application app, String action) {
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (action.equals(intent.getAction()))
				return true;
		return false;
	}
}
