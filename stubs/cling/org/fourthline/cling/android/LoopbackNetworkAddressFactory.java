// Part of the Cling stand-in (used by LoopbackUpnpServiceConfiguration): jUPnP's NetworkAddressFactoryImpl skips
// the loopback interface and 127.x addresses; this one uses only those, so every socket binds 127.0.0.1 and every
// LOCATION / CALLBACK URL is http://127.0.0.1:port/... The super constructor calls these overrides: no fields here.
package org.fourthline.cling.android;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

import org.jupnp.transport.impl.NetworkAddressFactoryImpl;

public class LoopbackNetworkAddressFactory extends NetworkAddressFactoryImpl {

	public LoopbackNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
		super(streamListenPort, multicastResponsePort);
	}

	@Override
	protected boolean isUsableNetworkInterface(NetworkInterface iface) throws Exception {
		return iface.isUp() && iface.isLoopback();
	}

	@Override
	protected boolean isUsableAddress(NetworkInterface iface, InetAddress address) {
		return address instanceof Inet4Address && address.isLoopbackAddress();
	}
}
