package com.selrinor.tcl.tv1link;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.MediaStore;
import android.widget.GridView;

import com.selrinor.tcl.tv1link.host.FakeRenderer;
import com.selrinor.tcl.tv1link.host.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 12: a tap in the media browser's grid plays that item on the renderer and opens the player. */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserTest {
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
		PhoneHost.idleUntil("the renderer", 10000, () -> service.controlPoint.getFirstRenderer() != null);
		GridView grid = (GridView) activity.findViewById(android.R.attr.theme).findViewById(R.id.fileList);
		assertEquals(2, grid.getAdapter().getCount());

		shadowOf(grid).performItemClick(1);

		PhoneHost.runUntil("the renderer playing", 10000, () -> renderer.getState().equals("PLAYING"));
		assertEquals("http://127.0.0.1:8992/video-item-2", renderer.getUri());
		Intent player = shadowOf(activity).getNextStartedActivity();
		assertEquals(DlnaPlayerActivity.class.getName(), player.getComponent().getClassName());
		assertEquals(0, player.getIntExtra("TYPE", -1));
		assertEquals(1, player.getIntExtra("ITEM", -1));
	}
}
