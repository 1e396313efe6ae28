// Part of the Cling stand-in: a JDK-only jUPnP StreamClient on java.net.http.HttpClient (which, unlike
// HttpURLConnection, sends SUBSCRIBE / NOTIFY). It refuses any URL whose host is not a literal loopback address.
package org.fourthline.cling.android;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.transport.spi.AbstractStreamClientConfiguration;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamClientConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JdkHttpStreamClient implements StreamClient<StreamClientConfiguration> {
	private static final Logger logger = LoggerFactory.getLogger(JdkHttpStreamClient.class);
	// java.net.http refuses to let callers set these
	private static final Set<String> RESTRICTED = Set.of("connection", "content-length", "expect", "host", "upgrade");

	private final StreamClientConfiguration configuration;
	private final HttpClient client;

	public JdkHttpStreamClient(ExecutorService executorService) {
		configuration = new AbstractStreamClientConfiguration(executorService) {
		};
		client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).proxy(HttpClient.Builder.NO_PROXY)
				.connectTimeout(Duration.ofSeconds(5)).build();
	}

	@Override
	public StreamResponseMessage sendRequest(StreamRequestMessage msg) throws InterruptedException {
		URI uri = msg.getUri();
		if (!isLoopback(uri)) {
			logger.warn("Refusing HTTP request to non-loopback URI {}", uri);
			return null;
		}
		try {
			HttpRequest.Builder b = HttpRequest.newBuilder(uri)
					.timeout(Duration.ofSeconds(configuration.getTimeoutSeconds()));
			for (Map.Entry<String, List<String>> h : msg.getHeaders().entrySet()) {
				// Headers that java.net.http forbids are dropped silently, and the JDK client
				// writes its own versions of them.
				if (!RESTRICTED.contains(h.getKey().toLowerCase())) {
					for (String v : h.getValue()) {
						b.header(h.getKey(), v);
					}
				}
			}
			if (!msg.getHeaders().containsKey(UpnpHeader.Type.USER_AGENT)) {
				b.header("User-Agent", configuration.getUserAgentValue(msg.getUdaMajorVersion(), msg.getUdaMinorVersion()));
			}
			HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.noBody();
			if (msg.hasBody()) {
				Charset charset = msg.getContentTypeCharset() != null ? msg.getContentTypeCharset() : StandardCharsets.UTF_8;
				body = HttpRequest.BodyPublishers.ofByteArray(msg.getBodyType() == UpnpMessage.BodyType.STRING
						? msg.getBodyString().getBytes(charset)
						: msg.getBodyBytes());
			}
			b.method(msg.getOperation().getHttpMethodName(), body);

			HttpResponse<byte[]> r = client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());

			UpnpResponse.Status status = UpnpResponse.Status.getByStatusCode(r.statusCode());
			StreamResponseMessage response = new StreamResponseMessage(
					new UpnpResponse(r.statusCode(), status != null ? status.getStatusMsg() : ""));
			response.setHeaders(new UpnpHeaders(r.headers().map()));
			if (r.body() != null && r.body().length > 0) {
				response.setBodyCharacters(r.body());
			}
			return response;
		} catch (IOException | RuntimeException e) {
			logger.warn("HTTP request failed: {} ({})", msg, e.toString());
			return null;
		}
	}

	/** Literal loopback addresses and "localhost" only: never resolves a name. */
	private static boolean isLoopback(URI uri) {
		String host = uri == null ? null : uri.getHost();
		if (host == null) {
			return false;
		}
		if (host.equalsIgnoreCase("localhost")) {
			return true;
		}
		if (!host.matches("\\d{1,3}(\\.\\d{1,3}){3}") && !host.startsWith("[")) {
			return false;
		}
		try {
			return InetAddress.getByName(host).isLoopbackAddress();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void stop() {
		// JDK 17 HttpClient has no close(); its daemon threads end once it is unreachable
	}

	@Override
	public StreamClientConfiguration getConfiguration() {
		return configuration;
	}
}
