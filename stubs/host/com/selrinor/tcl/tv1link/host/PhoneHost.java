/*
 * Stands in for what the phone and its system do for the app under Robolectric. The phone's Wi-Fi
 * address is 127.0.0.1 with no other active network, its media store keeps videos, music and
 * pictures apart, and its services are created as the system would (the UPnP service first,
 * then DlnaService) with their binders handed to whoever binds them.
 */
package com.selrinor.tcl.tv1link.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.selrinor.tcl.tv1link.DlnaService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

public final class PhoneHost {
	public static final String PHONE_IP = "127.0.0.1";
	public static AndroidUpnpServiceImpl upnpService;
	public static DlnaService dlnaService;

	private PhoneHost() {
	}

	public static void setUpPhone() throws IOException {
		Application app = RuntimeEnvironment.getApplication();
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName(PHONE_IP));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.setupContentProvider(FakeMediaStoreProvider.class, "media");
		FakeWifiP2pManagerShadow.resetFake();
	}

	/**
	 * Writes a media file to external storage and enters it in the media store collection
	 * (MediaStore.Video/Audio/Images.Media.EXTERNAL_CONTENT_URI). A duration of 0 is left out.
	 */
	public static File addMedia(Uri collection, String fileName, String mimeType, long durationMs, byte[] data)
			throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, fileName.substring(0, fileName.lastIndexOf('.')));
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.MediaColumns.SIZE, (long) data.length);
		values.put(MediaStore.MediaColumns.ARTIST, "TV Link");
		values.put(MediaStore.MediaColumns.ALBUM, "TV Link");
		values.put(MediaStore.MediaColumns.RESOLUTION, "320x240");
		values.put(MediaStore.MediaColumns.WIDTH, 320);
		values.put(MediaStore.MediaColumns.HEIGHT, 240);
		if (durationMs > 0)
			values.put(MediaStore.MediaColumns.DURATION, durationMs);
		RuntimeEnvironment.getApplication().getContentResolver().insert(collection, values);
		return file;
	}

	/** Creates the UPnP service and DlnaService and registers their binders for the app's intents. */
	public static DlnaService startServices() {
		Application app = RuntimeEnvironment.getApplication();
		startUpnpService();
		dlnaService = Robolectric.buildService(DlnaService.class).create().get();
		register(app, DlnaService.class, dlnaService);
		shadowOf(Looper.getMainLooper()).idle();
		return dlnaService;
	}

	/** Creates the UPnP service alone and registers its binder (for screens that bind only that one). */
	public static void startUpnpService() {
		Application app = RuntimeEnvironment.getApplication();
		upnpService = Robolectric.buildService(AndroidUpnpServiceImpl.class).create().get();
		register(app, AndroidUpnpServiceImpl.class, upnpService);
	}

	private static void register(Application app, Class<?> type, android.app.Service service) {
		Intent intent = new Intent(app, type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
				service.onBind(intent));
	}

	/** Stops DlnaService the app's way (freeing its media server port), then the UPnP service. */
	public static void stopServices() {
		if (dlnaService != null)
			dlnaService.stopService();
		if (upnpService != null)
			upnpService.onDestroy();
		dlnaService = null;
		upnpService = null;
	}

	/** Runs the main looper until the condition holds; fails after timeoutMs. */
	public static void idleUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/**
	 * As idleUntil, but the phone's clock runs with real time while waiting, so delayed work (postDelayed on the
	 * main looper and on the app's HandlerThreads, e.g. DlnaService's delayed play and its polling) comes due.
	 */
	public static void runUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			long start = System.currentTimeMillis();
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - start));
		}
	}
}
