// Part of the Cling stand-in: a JDK-only jUPnP StreamServer (com.sun.net.httpserver + jUPnP's
// HttpExchangeUpnpStream), one independent HTTP server per UPnP service.
package org.fourthline.cling.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.jupnp.model.message.Connection;
import org.jupnp.transport.Router;
import org.jupnp.transport.impl.HttpExchangeUpnpStream;
import org.jupnp.transport.spi.InitializationException;
import org.jupnp.transport.spi.StreamServer;
import org.jupnp.transport.spi.StreamServerConfiguration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class JdkHttpStreamServer implements StreamServer<StreamServerConfiguration> {
	private final int listenPort;
	private HttpServer server;
	private ExecutorService executor;

	public JdkHttpStreamServer(int listenPort) {
		this.listenPort = listenPort;
	}

	@Override
	public synchronized void init(InetAddress bindAddress, final Router router) throws InitializationException {
		try {
			server = HttpServer.create(new InetSocketAddress(bindAddress, listenPort), 0);
		} catch (IOException e) {
			throw new InitializationException("Could not bind HTTP server to " + bindAddress + ":" + listenPort, e);
		}
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "jdk-upnp-http");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(final HttpExchange exchange) {
				new HttpExchangeUpnpStream(router.getProtocolFactory(), exchange) {
					@Override
					protected Connection createConnection() {
						return new ExchangeConnection(exchange);
					}
				}.run();
			}
		});
	}

	@Override
	public synchronized int getPort() {
		return server.getAddress().getPort();
	}

	@Override
	public StreamServerConfiguration getConfiguration() {
		return new StreamServerConfiguration() {
			@Override
			public int getListenPort() {
				return listenPort;
			}
		};
	}

	@Override
	public synchronized void run() {
		server.start(); // returns at once; HttpServer has its own dispatcher thread
	}

	@Override
	public synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
		}
	}

	private static final class ExchangeConnection implements Connection {
		private final HttpExchange exchange;

		ExchangeConnection(HttpExchange exchange) {
			this.exchange = exchange;
		}

		@Override
		public boolean isOpen() {
			return true;
		}

		@Override
		public InetAddress getRemoteAddress() {
			return exchange.getRemoteAddress() != null ? exchange.getRemoteAddress().getAddress() : null;
		}

		@Override
		public InetAddress getLocalAddress() {
			return exchange.getLocalAddress() != null ? exchange.getLocalAddress().getAddress() : null;
		}
	}
}
