/*
 * Stands in for the phone's Wi-Fi Direct. Keeps Robolectric's ShadowWifiP2pManager and adds
 * what it does not shadow: discoverPeers, cancelConnect and requestPeers over a configurable
 * peer list. As the system does, a successful connect is followed by the
 * WIFI_P2P_CONNECTION_CHANGED_ACTION broadcast with a connected NetworkInfo, and removeGroup by a
 * disconnected one. Robolectric runs @Resetter methods only of shadows its generated providers
 * list, so PhoneHost.setUpPhone() calls resetFake() itself.
 */
package com.selrinor.tcl.tv1link.host;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class FakeWifiP2pManagerShadow extends ShadowWifiP2pManager {
	private static final List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
	public static final List<WifiP2pConfig> connectConfigs = new ArrayList<WifiP2pConfig>();
	public static int discoverCalls;
	public static int requestPeersCalls;
	public static int cancelConnectCalls;
	public static int removeGroupCalls;

	public static WifiP2pDevice device(String name, String address) {
		WifiP2pDevice d = new WifiP2pDevice();
		d.deviceName = name;
		d.deviceAddress = address;
		d.status = WifiP2pDevice.AVAILABLE;
		return d;
	}

	public static void setPeers(WifiP2pDevice... devices) {
		peers.clear();
		for (WifiP2pDevice d : devices)
			peers.add(d);
	}

	@Implementation
	protected void discoverPeers(Channel c, ActionListener al) {
		discoverCalls++;
		succeed(al);
	}

	@Implementation
	protected void cancelConnect(Channel c, ActionListener al) {
		cancelConnectCalls++;
		succeed(al);
	}

	@Implementation
	protected void requestPeers(Channel c, final PeerListListener listener) {
		requestPeersCalls++;
		final WifiP2pDeviceList list = new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(peers));
		post(new Runnable() {
			public void run() {
				listener.onPeersAvailable(list);
			}
		});
	}

	@Implementation
	@Override
	protected void connect(Channel c, WifiP2pConfig config, final ActionListener al) {
		connectConfigs.add(config);
		// Robolectric's connect reports success, or the failure set by setNextActionFailure.
		super.connect(c, config, new ActionListener() {
			public void onSuccess() {
				if (al != null)
					al.onSuccess();
				sendConnectionChanged(true);
			}

			public void onFailure(int reason) {
				if (al != null)
					al.onFailure(reason);
			}
		});
	}

	@Implementation
	@Override
	protected void removeGroup(Channel c, ActionListener al) {
		removeGroupCalls++;
		super.removeGroup(c, al);
		sendConnectionChanged(false);
	}

	/** The broadcast the system sends when the P2P link comes up or goes down. */
	public static void sendConnectionChanged(boolean connected) {
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED;
		final Intent intent = new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intent.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI_P2P, 0, true, state));
		post(new Runnable() {
			public void run() {
				RuntimeEnvironment.getApplication().sendBroadcast(intent);
			}
		});
	}

	private static void succeed(final ActionListener al) {
		if (al != null)
			post(new Runnable() {
				public void run() {
					al.onSuccess();
				}
			});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void resetFake() {
		ShadowWifiP2pManager.reset();
		peers.clear();
		connectConfigs.clear();
		discoverCalls = 0;
		requestPeersCalls = 0;
		cancelConnectCalls = 0;
		removeGroupCalls = 0;
	}
}
