/*
 * Drives DlnaPlayerActivity against a real DlnaService and a FakeRenderer. Each control is judged
 * by the renderer's own state, by the service's state code and by the drawable each button shows;
 * the asserts pair code 2 with PLAYING and code 3 with PAUSED_PLAYBACK. The player is opened with
 * TYPE and ITEM extras, where TYPE 0, 1 and 2 go with videos, songs and pictures, or with the play
 * notification's saved intent. The play button's one-second guard is respected through
 * clickAfterASecond and the lastClick field. The renderer answers on other threads, so every wait
 * uses runUntil or idleUntil.
 */
package com.selrinor.tcl.tv1link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrinor.tcl.tv1link.host.FakeRenderer;
import com.selrinor.tcl.tv1link.host.PhoneHost;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

/** The player drives the renderer through DlnaService and follows its state. */
@RunWith(RobolectricTestRunner.class)
public class DlnaPlayerTest {
	private FakeRenderer renderer;
	private DlnaPlayerActivity player;
	/**
	 * Wall-clock time of the last play-button click this test made, or of the player's creation,
	 * which the player also counts as a click.
	 */
	private long lastClick;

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
	public void playerPausesResumesSeeksSetsVolumeWrapsAndSwitchesModes() throws Exception {
		PhoneHost.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "one.mp4", "video/mp4", 600000, new byte[10]);
		PhoneHost.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "two.mp4", "video/mp4", 600000, new byte[10]);
		final DlnaService service = PhoneHost.startServices();
		renderer = new FakeRenderer("V102-A1B2"); // announced once the service's control point listens
		// The player needs a renderer, so the test waits until the service's control point has
		// found the fake.
		PhoneHost.idleUntil("the renderer", 10000, () -> service.controlPoint.getFirstRenderer() != null);
		// As the video grid opens it after a tap on its second item
		player = Robolectric.buildActivity(DlnaPlayerActivity.class,
				new Intent().putExtra("TYPE", 0).putExtra("ITEM", 1)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) player.findViewById(R.id.fileList);
		ImageButton play = (ImageButton) player.findViewById(R.id.playbtn);
		final SeekBar volume = (SeekBar) player.findViewById(R.id.progress_volume);
		SeekBar time = (SeekBar) player.findViewById(R.id.progress_timeposition);
		final TextView currentTime = (TextView) player.findViewById(R.id.currenttime);
		assertEquals(2, list.getAdapter().getCount());

		// The last row plays; the bar shows the renderer's volume
		shadowOf(list).performItemClick(1);
		PhoneHost.runUntil("playing", 10000, () -> service.getState() == 2 && icon(play) == R.drawable.bottom_pause
				&& volume.getProgress() == 50);
		// The second row's item is served as video-item-2 on the phone's server.
		assertEquals("http://127.0.0.1:8992/video-item-2", renderer.getUri());

		// Dragging the time bar to half of 10 minutes seeks there
		SeekBar.OnSeekBarChangeListener timeDrag = shadowOf(time).getOnSeekBarChangeListener();
		timeDrag.onStartTrackingTouch(time);
		// Progress is a percentage of the 600000 ms length, so 50 asks for 300 s. The shown time
		// must then start with 00:05:0, and the renderer must sit between 300 and 310 s, which
		// leaves room for playback moving on.
		time.setProgress(50);
		timeDrag.onStopTrackingTouch(time);
		PhoneHost.runUntil("the seek", 10000, () -> currentTime.getText().toString().startsWith("00:05:0"));
		assertTrue(renderer.getPositionSeconds() >= 300 && renderer.getPositionSeconds() < 310);

		// Pause, then play resumes at the same place (a restart would begin at 0)
		clickAfterASecond(play);
		PhoneHost.runUntil("paused", 10000, () -> renderer.getState().equals("PAUSED_PLAYBACK")
				&& service.getState() == 3 && icon(play) == R.drawable.p7_7_3);
		// pausedAt lets the next check tell a resume apart from a restart at 0.
		long pausedAt = renderer.getPositionSeconds();
		clickAfterASecond(play);
		PhoneHost.runUntil("playing again", 10000, () -> renderer.getState().equals("PLAYING")
				&& service.getState() == 2 && icon(play) == R.drawable.bottom_pause);
		assertTrue(renderer.getPositionSeconds() >= pausedAt);

		// The volume bar's value, then a volume key's step, reach the renderer
		volume.setProgress(30);
		// The drag is ended by hand after setProgress, because the test expects the bar's value to
		// reach the renderer when the touch ends.
		shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
		PhoneHost.runUntil("volume 30", 10000, () -> renderer.getVolume() == 30);
		// One volume-up key adds 5, so 30 becomes 35.
		player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		PhoneHost.runUntil("volume 35", 10000, () -> renderer.getVolume() == 35);

		// Next from the last row wraps to the first
		player.findViewById(R.id.nextbtn).performClick();
		// Next from the second, last row goes to video-item-1.
		PhoneHost.runUntil("the first video", 10000, () -> renderer.getUri().endsWith("/video-item-1")
				&& renderer.getState().equals("PLAYING") && service.getState() == 2);

		// Shuffle and repeat set the service's mode and show it
		player.findViewById(R.id.shufflebtn).performClick();
		// With shuffle on, the shuffle icon changes to p7__4 and the repeat icon shows p7__3_fin,
		// the same repeat icon that MODE_NONE shows.
		assertModeShown(service, DlnaService.MODE_SHUFFLE, R.drawable.p7__4, R.drawable.p7__3_fin);
		player.findViewById(R.id.repeatbtn).performClick();
		// Each repeat click moves on through REPEAT_ALL, REPEAT_ONE and NONE, and each mode has
		// its own repeat icon.
		assertModeShown(service, DlnaService.MODE_REPEAT_ALL, R.drawable.p7__4_fin, R.drawable.p7__3);
		player.findViewById(R.id.repeatbtn).performClick();
		assertModeShown(service, DlnaService.MODE_REPEAT_ONE, R.drawable.p7__4_fin, R.drawable.p7_one_3);
		player.findViewById(R.id.repeatbtn).performClick();
		assertModeShown(service, DlnaService.MODE_NONE, R.drawable.p7__4_fin, R.drawable.p7__3_fin);
	}

	@Test
	public void thePlayNotificationOpensThePlayerOnThePlayingSongsList() throws Exception {
		PhoneHost.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "one.mp3", "audio/mpeg", 600000, new byte[10]);
		PhoneHost.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "two.mp3", "audio/mpeg", 700000, new byte[10]);
		Application app = RuntimeEnvironment.getApplication();
		final ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		final DlnaService service = PhoneHost.startServices();
		renderer = new FakeRenderer("V102-A1B2"); // announced once the service's control point listens
		PhoneHost.idleUntil("the renderer", 10000, () -> service.controlPoint.getFirstRenderer() != null);
		ArrayAdapter<FileItem> songs = new ArrayAdapter<FileItem>(app, android.R.layout.simple_list_item_1);
		// Once setAudioAdapter returns, the adapter already holds both songs, so item 1 is
		// two.mp3.
		service.setAudioAdapter(songs);
		assertTrue(service.playAudio(songs.getItem(1)));
		// Notification id 1 is the play notification, which is posted only after playback starts.
		PhoneHost.runUntil("the play notification", 10000, () -> notifications.getNotification(1) != null);

		// A tap on the notification opens the player with the notification's intent
		Intent tap = shadowOf(notifications.getNotification(1).contentIntent).getSavedIntent();
		player = Robolectric.buildActivity(DlnaPlayerActivity.class, tap).setup().get();
		final ListView list = (ListView) player.findViewById(R.id.fileList);
		final Spinner type = (Spinner) player.findViewById(R.id.spinner_dlnaPlayerType);
		final TextView totalTime = (TextView) player.findViewById(R.id.totaltime);
		// Spinner position 1 is the songs list, and 700000 ms, the length of two.mp3, shows as
		// 0:11:40.
		PhoneHost.runUntil("the song's list", 10000, () -> type.getSelectedItemPosition() == 1
				&& list.getAdapter().getCount() == 2 && totalTime.getText().toString().equals("0:11:40"));
		// Row 1 must show the p6_4_1 bitmap, created from that resource, as the playing mark.
		PhoneHost.runUntil("the playing song marked", 10000, () -> {
			Drawable status = ((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.playstauts))
					.getDrawable();
			return status instanceof BitmapDrawable && ((BitmapDrawable) status).getBitmap() != null
					&& shadowOf(status).getCreatedFromResId() == R.drawable.p6_4_1;
		});
	}

	@Test
	public void backWhileASlideIsDueLeavesTheSlideShowNothingToCrashOn() throws Exception {
		PhoneHost.addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a.png", "image/png", 0, new byte[10]);
		PhoneHost.addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "b.png", "image/png", 0, new byte[10]);
		final DlnaService service = PhoneHost.startServices();
		renderer = new FakeRenderer("V102-A1B2"); // announced once the service's control point listens
		PhoneHost.idleUntil("the renderer", 10000, () -> service.controlPoint.getFirstRenderer() != null);
		ArrayAdapter<ImageItem2> pictures = new ArrayAdapter<ImageItem2>(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1);
		service.setImageAdapter(pictures);
		assertTrue(service.playImage(pictures.getItem(0)));
		PhoneHost.runUntil("the picture shown", 10000, () -> service.getState() == 2);
		player = Robolectric.buildActivity(DlnaPlayerActivity.class,
				new Intent().putExtra("TYPE", 2).putExtra("ITEM", 0)).setup().get();
		lastClick = System.currentTimeMillis(); // the player counts its creation as a click
		shadowOf(Looper.getMainLooper()).idle();
		final List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		// A crash after back may happen on another thread, where it would not fail the test, so a
		// temporary default handler collects it; the old handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			ImageButton play = (ImageButton) player.findViewById(R.id.playbtn);
			clickAfterASecond(play); // the slide show starts; its first slide is due a second later
			assertEquals(R.drawable.bottom_pause, icon(play));
			player.onBackPressed();
			// The clock is moved 2 s, past the slide that was due, and the test then waits half a
			// second of real time for any failure on another thread.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Thread.sleep(500);
			assertTrue(crashes.toString(), crashes.isEmpty());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
	}

	@Test
	public void aSongWhoseFileCannotBeReadShowsTheMusicIconInTheList() throws Exception {
		File song = PhoneHost.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "gone.mp3", "audio/mpeg", 60000, new byte[10]);
		// Registering an exception for this file's path makes reading its metadata fail, which is
		// the case under test.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(song.getPath()), new IllegalArgumentException());
		PhoneHost.startServices();
		player = Robolectric.buildActivity(DlnaPlayerActivity.class, new Intent().putExtra("TYPE", 1)).setup().get();
		final ListView list = (ListView) player.findViewById(R.id.fileList);
		PhoneHost.idleUntil("the song", 10000, () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		ImageView thumb = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.playthumb);
		// When the metadata read fails, the row's thumbnail falls back to the music drawable.
		assertEquals(R.drawable.music, shadowOf(thumb.getDrawable()).getCreatedFromResId());
	}

	/** The play button ignores a click within a second (wall clock) of the last one it took. */
	private void clickAfterASecond(ImageButton button) throws Exception {
		// The guard uses the wall clock, so moving the looper's clock on would not satisfy it;
		// runUntil waits until 1000 ms have really passed since lastClick.
		PhoneHost.runUntil("a second since the last click", 2000, () -> System.currentTimeMillis() - lastClick >= 1000);
		button.performClick();
		lastClick = System.currentTimeMillis();
	}

	private static int icon(ImageButton button) {
		// The shown icon is identified by the resource id it was created from.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	private void assertModeShown(DlnaService service, int mode, int shuffleIcon, int repeatIcon) {
		assertEquals(mode, service.getMode());
		assertEquals(shuffleIcon, icon((ImageButton) player.findViewById(R.id.shufflebtn)));
		assertEquals(repeatIcon, icon((ImageButton) player.findViewById(R.id.repeatbtn)));
	}
}
