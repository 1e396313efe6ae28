package com.selrinor.tcl.tv1link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TabHost;

import com.selrinor.tcl.tv1link.host.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app builds into one piece: the launcher screen and the media browser with its service. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUpPhone();
	}

	@After
	public void tearDown() {
		PhoneHost.stopServices();
	}

	@Test
	public void launcherShowsItsFiveButtonsWithTheirWords() {
		TVLinkActivity activity = Robolectric.buildActivity(TVLinkActivity.class).setup().get();

		assertEquals("Miracast", ((Button) activity.findViewById(R.id.tvlinkmiracast)).getText().toString());
		assertEquals("Settings", ((Button) activity.findViewById(R.id.tvlinksetting)).getText().toString());
		assertEquals("Video", ((ImageButton) activity.findViewById(R.id.tvlinkvideo)).getContentDescription());
		assertEquals("Music", ((ImageButton) activity.findViewById(R.id.tvlinkmusic)).getContentDescription());
		assertEquals("Pictures", ((ImageButton) activity.findViewById(R.id.tvlinkpictures)).getContentDescription());
	}

	@Test
	public void mediaBrowserSwitchesItsThreeTabsEachShowingItsGrid() throws Exception {
		PhoneHost.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video/mp4", 5000, new byte[10]);
		PhoneHost.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "song.mp3", "audio/mpeg", 5000, new byte[10]);
		PhoneHost.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "tune.mp3", "audio/mpeg", 5000, new byte[10]);
		PhoneHost.addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.png", "image/png", 0, new byte[10]);
		PhoneHost.startServices();

		Intent intent = new Intent().putExtra("TAB", 0);
		ActivityController<DlnaFileActivity> controller = Robolectric.buildActivity(DlnaFileActivity.class, intent);
		DlnaFileActivity activity = controller.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.service);

		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		assertEquals(3, tabHost.getTabWidget().getTabCount());
		// The service was bound after the first tab was built: switching there and back fills it.
		int[] tabs = { 1, 2, 0 };
		int[] rows = { 2, 1, 1 };
		String[] titles = { "song", "a", "clip" };
		for (int i = 0; i < 3; i++) {
			int tab = tabs[i];
			tabHost.setCurrentTab(tab);
			shadowOf(Looper.getMainLooper()).idle();
			GridView grid = (GridView) activity.findViewById(android.R.attr.theme).findViewById(R.id.fileList);
			assertTrue(grid.isShown());
			assertEquals(tab, tabHost.getCurrentTab());
			assertEquals(rows[i], grid.getAdapter().getCount());
			assertEquals(titles[i], ((MediaItem) grid.getAdapter().getItem(0)).getTitle());
		}
	}
}
