/*
 * Checks the media stores, time conversions and DlnaService rules directly, without any screen.
 * Media rows are added through PhoneHost in order, so each gets the next id. VideoStore,
 * AudioLibrary and ImageStore are then built with a handler on the main looper and queried by
 * position and by id. Services are started where a test needs them and stopped after each test.
 */
package com.selrinor.tcl.tv1link;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ArrayAdapter;

import com.selrinor.tcl.tv1link.host.PhoneHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the media share rests on that the other tests do not reach. */
@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUpPhone();
	}

	@After
	public void tearDown() {
		PhoneHost.stopServices();
	}

	@Test
	public void storesKeepOnlyPlayableItemsOfTheirTypeUnderTheirIds() throws Exception {
		Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		Uri audio = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		byte[] data = new byte[10];
		PhoneHost.addMedia(videos, "clip.mp4", "video/mp4", 5000, data); // id 1, kept
		PhoneHost.addMedia(videos, "old.wmv", "video/x-ms-wmv", 5000, data); // 2: WMV is left out
		PhoneHost.addMedia(videos, "film.mkv", "VIDEO/X-MATROSKA", 5000, data); // 3: so is MKV, in any case
		PhoneHost.addMedia(videos, "broken.mp4", "video/mp4", 0, data); // 4: no duration
		PhoneHost.addMedia(videos, "odd.mp4", null, 5000, data); // 5: no mime type
		PhoneHost.addMedia(videos, "blink.3gp", "video/3gpp", 1, data); // 6: kept, 1 ms is a video
		PhoneHost.addMedia(audio, "song.mp3", "audio/mpeg", 5000, data); // 7: kept
		PhoneHost.addMedia(audio, "song.wma", "audio/x-ms-wma", 5000, data); // 8: WMA is left out
		PhoneHost.addMedia(audio, "click.mp3", "audio/mpeg", 1, data); // 9: 1 ms is not a song
		PhoneHost.addMedia(images, "a.png", "image/png", 0, data); // 10
		PhoneHost.addMedia(images, "b.jpg", "image/jpeg", 0, data); // 11
		Application app = RuntimeEnvironment.getApplication();
		Handler handler = new Handler(Looper.getMainLooper());

		// Of the six video rows, only ids 1 and 6 pass, so the store holds two items in id order.
		VideoStore videoStore = new VideoStore(app, handler);
		assertEquals(2, videoStore.size());
		assertEquals("video-item-1", videoStore.getItemAt(0).getItemId());
		// Looks up by id and maps back to a position: id 6 is second.
		assertEquals(1, videoStore.indexOf(videoStore.findById("video-item-6")));
		assertNull(videoStore.findById("video-item-2"));

		AudioLibrary audioLibrary = new AudioLibrary(app, handler);
		// Only song.mp3 passes, and its title is the file name without its extension.
		assertEquals(1, audioLibrary.size());
		assertEquals("song", audioLibrary.getItemById("audio-item-7").getTitle());

		ImageStore imageStore = new ImageStore(app, handler);
		// Images are kept without a duration check, so both rows remain, with the png first.
		assertEquals(2, imageStore.size());
		assertEquals(1, imageStore.indexOf(imageStore.getItemById("image-item-11")));
		assertEquals("image/png", imageStore.getItemAt(0).getMimeType());
	}

	@Test
	public void timesConvertBetweenTextAndNumbers() {
		// "1:02:03" is 3600 + 120 + 3 = 3723 seconds, and text that is not a time gives 0.
		assertEquals(3723, UpnpRendererControl.parseTimeToSeconds("1:02:03"));
		assertEquals(0, UpnpRendererControl.parseTimeToSeconds("NOT_IMPLEMENTED"));
		// 3725000 ms is 3725 s, which is 1 h, 2 min and 5 s.
		assertEquals("1:02:05", DlnaPlayerActivity.formatTime(3725000));
	}

	@Test
	public void serviceKeepsOnlyValidModesAndRefusesToPlayWithoutRenderer() throws Exception {
		PhoneHost.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "video/mp4", 5000, new byte[10]);
		Application app = RuntimeEnvironment.getApplication();
		DlnaService service = PhoneHost.startServices();

		service.setMode(DlnaService.MODE_SHUFFLE);
		service.setMode(4);
		service.setMode(-1);
		// Modes 4 and -1 are ignored, so the shuffle mode set before them stays.
		assertEquals(DlnaService.MODE_SHUFFLE, service.getMode());

		ArrayAdapter<VideoMediaEntry> videos = new ArrayAdapter<VideoMediaEntry>(app, android.R.layout.simple_list_item_1);
		service.setVideoAdapter(videos);
		// Item 0 is the added clip, put into the adapter by the service. With no renderer found,
		// playVideo returns false, shows the no-renderer toast and leaves the current type at -1.
		assertFalse(service.playVideo(videos.getItem(0)));
		assertEquals(app.getString(R.string.no_dlna_renderer_exist), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, service.getCurrentType());
	}
}
