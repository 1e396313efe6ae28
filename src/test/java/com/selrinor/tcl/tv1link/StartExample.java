package com.selrinor.tcl.tv1link;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.MediaStore;
import android.view.View;

import com.selrinor.tcl.tv1link.host.FakeRenderer;
import com.selrinor.tcl.tv1link.host.FakeV102Dongle;
import com.selrinor.tcl.tv1link.host.FakeWifiP2pManagerShadow;
import com.selrinor.tcl.tv1link.host.PhoneHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): does the host's part and no more, then launches TVLinkActivity and writes a
 * screenshot of its screen. Kept out of the normal test run; run it with
 * mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		PhoneHost.setUpPhone();
		FakeV102Dongle dongle = new FakeV102Dongle();
		// The same address and port WifiDirectLinkTest uses for the dongle.
		dongle.start("127.0.0.2", 80);
		dongle.startAnnouncing(1901);
		// The peer carries the dongle's own name and MAC, so a Wi-Fi Direct scan finds this
		// dongle.
		FakeWifiP2pManagerShadow.setPeers(FakeWifiP2pManagerShadow.device(dongle.deviceName, dongle.mac));
		for (int i = 1; i <= 3; i++) {
			PhoneHost.addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "Movies/clip" + i + ".mp4", "video/mp4",
					20000, new byte[4096]);
			PhoneHost.addMedia(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "Music/song" + i + ".mp3", "audio/mpeg",
					20000, new byte[4096]);
			PhoneHost.addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/picture" + i + ".jpg",
					"image/jpeg", 0, new byte[4096]);
		}
		PhoneHost.startServices();
		// after the services, so that their registry listener hears the renderer's announcement
		FakeRenderer renderer = new FakeRenderer(dongle.deviceName);
		try {
			TVLinkActivity activity = Robolectric.buildActivity(TVLinkActivity.class).setup().get();
			View screen = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; under NATIVE graphics mode, draw
			// puts real pixels into it.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			// A path relative to the working directory, made absolute so that the printed location
			// is complete.
			File file = new File("target/start/tvlink.png").getAbsoluteFile();
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot of TVLinkActivity: " + file);
		} finally {
			PhoneHost.stopServices();
			renderer.stop();
			dongle.stop();
		}
	}
}
