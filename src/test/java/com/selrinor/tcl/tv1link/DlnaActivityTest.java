/*
 * Runs DlnaActivity with a real UPnP service and a FakeRenderer. One test taps a video, picks the
 * renderer in the chooser dialog, and checks play, volume up and stop on the renderer itself. The
 * other checks that list updates posted in onResume are dropped when a pause comes before they
 * run. tearDown takes the activity through pause, stop and destroy before stopping the services
 * and the renderer.
 */
package com.selrinor.tcl.tv1link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selrinor.tcl.tv1link.host.FakeRenderer;
import com.selrinor.tcl.tv1link.host.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The simple video list sends the chosen video to the chosen renderer and controls it. */
@RunWith(RobolectricTestRunner.class)
public class DlnaActivityTest {
	private FakeRenderer renderer;
	private ActivityController<DlnaActivity> controller;

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUpPhone();
		PhoneHost.startUpnpService();
	}

	@After
	public void tearDown() {
		// The controller is null when a test fails before building it.
		if (controller != null)
			controller.pause().stop().destroy(); // frees the media server's port
		PhoneHost.stopServices();
		if (renderer != null)
			renderer.stop();
	}

	@Test
	public void chosenVideoPlaysOnTheChosenRendererThenVolumeUpAndStop() throws Exception {
		// A song is added as well, so a list holding a single entry shows that only videos are
		// listed.
		PhoneHost.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "song.mp3", "audio/mpeg", 5000, new byte[10]);
		PhoneHost.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video/mp4", 60000, new byte[10]);
		controller = Robolectric.buildActivity(DlnaActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Announced once the screen's control point listens
		renderer = new FakeRenderer("V102-A1B2");
		ListView videos = (ListView) controller.get().findViewById(R.id.fileList);
		// The list fills after setup, so it is waited on rather than read at once.
		PhoneHost.idleUntil("the video list", 5000, () -> videos.getAdapter().getCount() == 1);
		assertEquals("clip", videos.getAdapter().getItem(0).toString());

		shadowOf(videos).performItemClick(0);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(chooser.isShowing());
		ListView renderers = (ListView) ((ViewGroup) shadowOf(chooser).getView()).getChildAt(0);
		PhoneHost.idleUntil("the renderer list", 10000, () -> renderers.getAdapter().getCount() == 1);
		assertEquals("Selrinor V102", renderers.getAdapter().getItem(0).toString()); // manufacturer and model
		shadowOf(renderers).performItemClick(0);

		// Picking a renderer closes the chooser and opens the control dialog, which becomes the
		// latest dialog.
		Dialog control = ShadowDialog.getLatestDialog();
		assertFalse(chooser.isShowing());
		assertTrue(control.isShowing());
		PhoneHost.runUntil("the renderer playing", 10000, () -> renderer.getState().equals("PLAYING"));
		// The renderer is handed a URL on the phone's own media server at port 8992.
		assertEquals("http://127.0.0.1:8992/video-item-2", renderer.getUri());

		control.findViewById(R.id.dlna_volume_up).performClick();
		// One press of volume up takes the renderer from 50 to 51.
		PhoneHost.runUntil("volume up", 10000, () -> renderer.getVolume() == 51);
		control.findViewById(R.id.dlna_stop).performClick();
		PhoneHost.runUntil("the renderer stopped", 10000, () -> renderer.getState().equals("STOPPED"));
		// Stop also closes the control dialog.
		assertFalse(control.isShowing());
	}

	@Test
	public void listUpdatesDeliveredAfterAPauseAreDropped() throws Exception {
		PhoneHost.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video/mp4", 60000, new byte[10]);
		// The listers post their updates in onResume; the pause comes before the main looper runs them
		controller = Robolectric.buildActivity(DlnaActivity.class).create().start();
		// runPaused holds the main looper, so the updates posted in onResume are still queued when
		// pause runs; idle then delivers them to a paused activity.
		shadowOf(Looper.getMainLooper()).runPaused(() -> controller.resume().pause());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ((ListView) controller.get().findViewById(R.id.fileList)).getAdapter().getCount());
		// Resuming again leaves the controller in a state from which the teardown's pause, stop
		// and destroy can proceed.
		controller.resume();
	}
}
