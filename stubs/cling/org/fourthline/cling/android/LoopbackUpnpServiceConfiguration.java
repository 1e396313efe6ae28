// Part of the Cling stand-in: a loopback-only jUPnP configuration, shared by AndroidUpnpServiceImpl and the test
// renderer. Only "lo" / 127.0.0.1 is used; SSDP is sent from 127.0.0.1 with multicast TTL 0 (never leaves the
// host); HTTP is JDK-only (JdkHttpStreamServer/Client: one server per UPnP service, so two services can run in one
// JVM, unlike jUPnP's JVM-wide Jetty container). Ports are ephemeral.
package org.fourthline.cling.android;

import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.transport.impl.DatagramIOConfigurationImpl;
import org.jupnp.transport.impl.DatagramIOImpl;
import org.jupnp.transport.spi.DatagramIO;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

public class LoopbackUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {

	public LoopbackUpnpServiceConfiguration() {
		// checkRuntime=false: the public constructors throw when android.os.Build is on the class path
		super(0, 0, false);
	}

	@Override
	protected NetworkAddressFactory createNetworkAddressFactory(int streamListenPort, int multicastResponsePort) {
		return new LoopbackNetworkAddressFactory(streamListenPort, multicastResponsePort);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public DatagramIO createDatagramIO(NetworkAddressFactory networkAddressFactory) {
		return new DatagramIOImpl(new DatagramIOConfigurationImpl(0, 640)); // multicast TTL 0: host-local only
	}

	@Override
	@SuppressWarnings("rawtypes")
	public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
		return new JdkHttpStreamServer(networkAddressFactory.getStreamListenPort());
	}

	@Override
	@SuppressWarnings("rawtypes")
	public StreamClient createStreamClient() {
		return new JdkHttpStreamClient(getSyncProtocolExecutorService());
	}
}
