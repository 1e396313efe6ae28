// Stands in for the dongle's DLNA MediaRenderer on the network: its own jUPnP service on loopback (the loopback
// configuration of stubs/cling) announcing a FakeRendererDevice; the getters show the renderer's state to tests.
package com.selrinor.tcl.tv1link.host;

import org.fourthline.cling.android.LoopbackUpnpServiceConfiguration;
import org.jupnp.UpnpServiceImpl;

public class FakeRenderer {
	private final FakeRendererDevice device;
	private final UpnpServiceImpl upnpService;

	/** Starts the renderer and announces it. */
	public FakeRenderer(String friendlyName) throws Exception {
		device = new FakeRendererDevice(friendlyName);
		upnpService = new UpnpServiceImpl(new LoopbackUpnpServiceConfiguration());
		upnpService.startup();
		upnpService.getRegistry().addDevice(device.device);
	}

	/** The AVTransport URI last set ("" before any). */
	public String getUri() {
		return device.avTransport.getUri();
	}

	/** The transport state name: NO_MEDIA_PRESENT, STOPPED, PLAYING or PAUSED_PLAYBACK. */
	public String getState() {
		return device.avTransport.getState().name();
	}

	public long getPositionSeconds() {
		return device.avTransport.getPositionSeconds();
	}

	public int getVolume() {
		return device.renderingControl.getStoredVolume();
	}

	/** Says goodbye on the network and stops the service. */
	public void stop() {
		upnpService.shutdown();
	}
}
