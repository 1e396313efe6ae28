/*
 * Exercises DlnaFileActivity, the media browser, with media rows added through PhoneHost and the
 * DLNA services started in each test. A FakeRenderer announced after the service starts lets a
 * grid tap play on a renderer and open DlnaPlayerActivity; without a renderer, a tap must not
 * block and a toast follows. Further tests cover the fallback icon for an unreadable song, the
 * immutability of the connection notification's PendingIntent, and the music tab's fragment
 * surviving a recreate. Services and any renderer are stopped after each test.
 */
package com.selrinor.tcl.tv1link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;

import com.selrinor.tcl.tv1link.host.FakeRenderer;
import com.selrinor.tcl.tv1link.host.PhoneHost;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** A tap in the media browser's grid plays that item on the renderer and opens the player. */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserTest {
	/**
	 * Set only by the test that needs a renderer; tearDown stops it when it is not null.
	 */
	private FakeRenderer renderer;

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUpPhone();
	}

	@After
	public void tearDown() {
		PhoneHost.stopServices();
		if (renderer != null)
			renderer.stop();
	}

	@Test
	public void tapOnSecondVideoPlaysItOnTheRendererAndOpensThePlayer() throws Exception {
		PhoneHost.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "one.mp4", "video/mp4", 60000, new byte[10]);
		PhoneHost.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "two.mp4", "video/mp4", 60000, new byte[10]);
		final DlnaService service = PhoneHost.startServices();
		renderer = new FakeRenderer("V102-A1B2"); // announced once the service's control point listens
		DlnaFileActivity activity = Robolectric.buildActivity(DlnaFileActivity.class, new Intent().putExtra("TAB", 0))
				.setup().get();
		// Waits until the service's control point knows the renderer before tapping; otherwise the
		// tap would take the no-renderer path.
		PhoneHost.idleUntil("the renderer", 10000, () -> service.controlPoint.getFirstRenderer() != null);
		GridView grid = (GridView) activity.findViewById(android.R.attr.theme).findViewById(R.id.fileList);
		// Two videos were added, so the grid has two cells.
		assertEquals(2, grid.getAdapter().getCount());

		// Taps the second cell, index 1.
		shadowOf(grid).performItemClick(1);

		PhoneHost.runUntil("the renderer playing", 10000, () -> renderer.getState().equals("PLAYING"));
		assertEquals("http://127.0.0.1:8992/video-item-2", renderer.getUri());
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(DlnaPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(0, player.getIntExtra("TYPE", -1));
		// The player opens with TYPE 0 and ITEM 1, the tapped position.
		assertEquals(1, player.getIntExtra("ITEM", -1));
	}

	@Test
	public void aTapBeforeAnyRendererLeavesTheScreenFreeThenSaysThereIsNone() throws Exception {
		PhoneHost.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "one.mp4", "video/mp4", 60000, new byte[10]);
		PhoneHost.startServices();
		DlnaFileActivity activity = open(0, "DoNothing");
		GridView grid = (GridView) activity.findViewById(android.R.attr.theme).findViewById(R.id.fileList);
		// Times the tap itself, which must return within one second.
		long start = System.currentTimeMillis();
		shadowOf(grid).performItemClick(0);
		assertTrue(System.currentTimeMillis() - start < 1000); // the wait for a renderer is not on the UI thread
		PhoneHost.idleUntil("the no-renderer toast", 10000, () -> activity.getString(R.string.no_dlna_renderer_exist)
				.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void aSongWhoseFileCannotBeReadShowsTheMusicIcon() throws Exception {
		File song = PhoneHost.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "gone.mp3", "audio/mpeg", 60000, new byte[10]);
		// The metadata retriever throws for this file's path, so no picture can be read from the
		// song.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(song.getPath()), new IllegalArgumentException());
		PhoneHost.startServices();
		DlnaFileActivity activity = open(1, "DoNothing");
		GridView grid = (GridView) activity.findViewById(android.R.attr.theme).findViewById(R.id.fileList);
		ImageView icon = (ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.imageicon);
		// The cell falls back to the music drawable.
		assertEquals(R.drawable.music, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theConnectedNotificationCannotBeFilledInByAnotherApp() throws Exception {
		PhoneHost.startServices();
		DlnaFileActivity activity = open(0, "ShowNF");
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted under id 2 after the ShowNF action, and requires its
		// content intent to be immutable.
		assertTrue(shadowOf(shadowOf(notifications).getNotification(2).contentIntent).isImmutable());
	}

	@Test
	public void aRebuiltScreenKeepsTheMusicTabsFragment() throws Exception {
		PhoneHost.startServices();
		ActivityController<DlnaFileActivity> controller = Robolectric.buildActivity(DlnaFileActivity.class,
				new Intent().putExtra("TAB", 0)).setup();
		((TabHost) controller.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		// After the recreate, the music fragment is found under its tag. Switching to tab 1 again
		// must reuse that same instance and show it, not add a new one.
		Fragment music = controller.get().getSupportFragmentManager().findFragmentByTag("AudioFrament");
		((TabHost) controller.get().findViewById(android.R.id.tabhost)).setCurrentTab(1);
		assertSame(music, controller.get().getSupportFragmentManager().findFragmentByTag("AudioFrament"));
		assertTrue(music.isVisible());
	}

	private static DlnaFileActivity open(int tab, String notifyAction) {
		DlnaFileActivity activity = Robolectric.buildActivity(DlnaFileActivity.class,
				new Intent().putExtra("TAB", tab).putExtra("NFACTION", notifyAction)).setup().get();
		// Idling lets the screen's posted work run before the test looks at it.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}
}
