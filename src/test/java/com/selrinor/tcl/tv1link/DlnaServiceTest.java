package com.selrinor.tcl.tv1link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selrinor.tcl.tv1link.host.FakeRenderer;
import com.selrinor.tcl.tv1link.host.PhoneHost;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * DlnaService serves the item it hands the renderer, plays it, posts its notifications,
 * moves on to the next item when the renderer stops at the track's end, and stops from the
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
public class DlnaServiceTest {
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
	public void servesPlaysNotifiesAdvancesAtTheEndAndStopsFromTheNotification() throws Exception {
		// The clip's bytes are recognisable, so the download can be compared byte for byte, and
		// its 3000 ms length lets its end arrive within the waits below.
		byte[] clip = "the short clip's bytes".getBytes("UTF-8");
		PhoneHost.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "short.mp4", "video/mp4", 3000, clip);
		PhoneHost.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "long.mp4", "video/mp4", 600000, new byte[10]);
		Application app = RuntimeEnvironment.getApplication();
		final ShadowNotificationManager notifications = shadowOf(
				(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		final DlnaService service = PhoneHost.startServices();
		renderer = new FakeRenderer("V102-A1B2"); // announced once the service's control point listens
		PhoneHost.idleUntil("the renderer", 10000, () -> service.controlPoint.getFirstRenderer() != null);
		ArrayAdapter<VideoMediaEntry> videos = new ArrayAdapter<VideoMediaEntry>(app, android.R.layout.simple_list_item_1);
		service.setVideoAdapter(videos);
		// The service starts in REPEAT_ALL, so the end of the first video moves on to the second.
		assertEquals(DlnaService.MODE_REPEAT_ALL, service.getMode());

		assertTrue(service.playVideo(videos.getItem(0)));
		PhoneHost.runUntil("the short video", 10000, () -> renderer.getUri().endsWith("/video-item-1")
				&& renderer.getState().equals("PLAYING"));

		// The URI the renderer holds serves the file; an unknown item is 404
		HttpURLConnection http = (HttpURLConnection) new URL(renderer.getUri()).openConnection();
		assertEquals(200, http.getResponseCode());
		assertEquals("video/mp4", http.getContentType());
		assertArrayEquals(clip, readAll(http.getInputStream()));
		// video-item-9 matches no entry in any store, so the server answers 404.
		http = (HttpURLConnection) new URL("http://127.0.0.1:8992/video-item-9").openConnection();
		assertEquals(404, http.getResponseCode());

		// At the short video's end the next one plays and, once its PLAY_OK is in, the notifications show it
		PhoneHost.runUntil("the next video with its notifications", 15000, () -> renderer.getUri().endsWith(
				"/video-item-2") && renderer.getState().equals("PLAYING") && notifications.getNotification(1) != null);
		Notification disconnect = notifications.getNotification(3);
		// The disconnect notification is id 3 and is posted as ongoing, so it cannot be swiped
		// away.
		assertTrue((disconnect.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The play notification's RemoteViews are inflated into a real view so its title can be
		// read and its buttons clicked; the title is the file name without its extension.
		View playBar = notifications.getNotification(1).contentView.apply(app, new FrameLayout(app));
		assertEquals("long", ((TextView) playBar.findViewById(R.id.notifytitle)).getText().toString());

		// The notification's stop button stops the renderer and takes the play notification away
		playBar.findViewById(R.id.imgbtnNotifyStop).performClick();
		PhoneHost.runUntil("the renderer stopped", 10000, () -> renderer.getState().equals("STOPPED")
				&& notifications.getNotification(1) == null);
		// After a stop the service reports no current type as -1.
		assertEquals(-1, service.getCurrentType());
	}

	@Test
	public void aRendererThatLeavesIsDroppedAndAVolumeItMissesIsNotResentForever() throws Exception {
		final DlnaService service = PhoneHost.startServices();
		renderer = new FakeRenderer("V102-A1B2");
		PhoneHost.idleUntil("the renderer", 10000, () -> service.controlPoint.getFirstRenderer() != null);
		UpnpRendererControl gone = service.controlPoint.getFirstRenderer();
		// Stopping the fake sends its goodbye; the control point must then forget it.
		renderer.stop(); // says goodbye and stops answering
		renderer = null;
		PhoneHost.idleUntil("the renderer dropped", 10000, () -> service.controlPoint.getFirstRenderer() == null);

		gone.setVolume(30);
		PhoneHost.runUntil("the try and its resends", 10000, () -> volumeFailures() >= 4);
		Thread.sleep(1000);
		// Four logged failures are one try and three resends; the extra second of sleep shows that
		// no fifth one follows.
		assertEquals(4, volumeFailures());
	}

	@Test
	public void destroyingTheServiceFreesItsPortAndThread() throws Exception {
		final int before = serviceThreads();
		PhoneHost.startServices().onDestroy();
		// Binding port 8992 right after onDestroy throws if the service's server still holds the
		// port.
		new ServerSocket(8992).close();
		// The thread may end a little after onDestroy, so its count is waited on rather than
		// checked once.
		PhoneHost.idleUntil("the service's thread to end", 5000, () -> serviceThreads() == before);
	}

	private static int serviceThreads() {
		int n = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("TVLinkDlnaService"))
				n++;
		return n;
	}

	private static int volumeFailures() {
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TVLinkRenderer"))
			if (item.msg.startsWith("set volume fail"))
				n++;
		return n;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Copies 4 KB at a time until read returns -1 at the end of the stream.
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}
}
