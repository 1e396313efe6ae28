/*
 * Binds to Cling's Android UPnP service and, once connected, registers a registry listener and
 * searches for MediaRenderer devices. The first renderer found is wrapped in an
 * UpnpRendererControl and kept under its display string; later renderers are ignored while one is
 * held. Additions and removals are reported to the handler as DlnaActivity messages so the UI can
 * call fillAdapter or getFirstRenderer. disconnect unbinds the same connection the constructor
 * bound.
 */
package com.selrinor.tcl.tv1link;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.ArrayAdapter;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.fourthline.cling.android.AndroidUpnpService;
import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.fourthline.cling.model.message.header.UDADeviceTypeHeader;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.registry.DefaultRegistryListener;
import org.fourthline.cling.registry.Registry;

public class UpnpControlPoint {
	private static final String logTag = "ControlPoint";
	
	private AndroidUpnpService upnpService;
	// Discovered media renderers, added and removed on the registry's threads
	private ConcurrentHashMap<String, UpnpRendererControl> renderers = new ConcurrentHashMap<String, UpnpRendererControl>();
	private Handler handler;
	private Context context;

	public UpnpControlPoint(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;

		//start a upnp service
		this.context.bindService(
				new Intent(this.context, AndroidUpnpServiceImpl.class),
				serviceConnection,
				Context.BIND_AUTO_CREATE
				);
	}

	public void disconnect() {
		context.unbindService(serviceConnection);
	}

	/**
	 * Iterating a ConcurrentHashMap tolerates renderers being added or removed by registry threads
	 * during the copy.
	 */
	public void fillAdapter(ArrayAdapter<UpnpRendererControl> adapter) {
		Iterator<Map.Entry<String, UpnpRendererControl>> iter = renderers.entrySet().iterator();
		Map.Entry<String, UpnpRendererControl> entry;
		adapter.clear();
		while (iter.hasNext()) {
			entry = iter.next();
			adapter.add(entry.getValue());
		}
	}

	/**
	 * Since at most one renderer is ever added, this returns that renderer, or null when none is
	 * known.
	 */
	public UpnpRendererControl getFirstRenderer() {
		Iterator<Map.Entry<String, UpnpRendererControl>> iter = renderers.entrySet().iterator();
		Map.Entry<String, UpnpRendererControl> entry;
		if (iter.hasNext()) {
			entry = iter.next();
			return entry.getValue();
		}
		return null;
	}
	
	public UpnpRendererControl getRenderer(String friendlyName) {
		if (renderers.containsKey(friendlyName)) {
			return renderers.get(friendlyName);
		}
		return null;
	}

	public boolean hasRenderer(String friendlyName) {
		return renderers.containsKey(friendlyName);
	}

	private void addRenderer(String friendlyName, UpnpRendererControl renderer) {
		renderers.put(friendlyName, renderer);
	}

	private void removeRenderer(String friendlyName) {
		renderers.remove(friendlyName);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.v(logTag, "Connected to UPnP Service");
			upnpService = (AndroidUpnpService) service;

			// Listen for discovered devices
			upnpService.getRegistry().addListener(registryListener);
			// Search for media renderers
			upnpService.getControlPoint().search(
					new UDADeviceTypeHeader(
							new UDADeviceType("MediaRenderer")
							));
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Renderer wrappers created earlier keep the service reference they were given.
			upnpService = null;
		}
	};

	// Receives events about added and removed UPnP devices
	private DefaultRegistryListener registryListener =
		new DefaultRegistryListener() {

		@Override
		public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
			String friendlyName = device.getDisplayString();
			String deviceType = device.getType().getDisplayString();
			Log.v(logTag, "Remote Device Found: " + friendlyName + " ,Type: "+deviceType);
			// The type's display string must equal "MediaRenderer" exactly, and a renderer is
			// added only while the map is empty, so a second renderer found later is dropped
			// without any message.
			if (deviceType.compareTo("MediaRenderer")==0) {
				if (renderers.size()==0) {
					Log.v(logTag, "Add Rendere:r " + friendlyName + " ,Type: "+deviceType);
					addRenderer(
						friendlyName,
						new UpnpRendererControl(
							upnpService,
							device,context));
					
					Message msg = new Message();
					msg.what = DlnaActivity.MSG_UPDATE_RENDERER_LIST;
					handler.sendMessage(msg);
				} 
			} 
		}

		@Override
		public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
			// Removal is keyed by display string for any device type, and the removal message is
			// sent even when that name was never stored.
			String friendlyName = device.getDisplayString();
			Log.v(logTag, "remoteDeviceRemoved: " + friendlyName);
			Log.v(logTag,"  ------- remoteDeviceRemoved: ----- " + friendlyName);
			removeRenderer(friendlyName);
			Message msg = new Message();
			msg.what = DlnaActivity.MSG_REMOVE_RENDERER_LIST;
			handler.sendMessage(msg);
		}
	};

}
