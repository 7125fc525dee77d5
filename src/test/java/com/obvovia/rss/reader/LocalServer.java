package com.obvovia.rss.reader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on this machine's loopback that answers each path with the body given for it
 * (404 for any other). As the proxy of every request, it also answers for fixed hosts in the code.
 */
final class LocalServer implements AutoCloseable {

	private final HttpServer server;
	private final Map<String, String> bodies = new HashMap<>();
	private final ProxySelector previous = ProxySelector.getDefault();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * A latch of zero lets await return at once, so answers are held only after answerTogether
	 * swaps in a new latch.
	 */
	private volatile CountDownLatch together = new CountDownLatch(0);
	private final Set<Integer> clientPorts = ConcurrentHashMap.newKeySet();

	LocalServer() throws IOException {
		// Port 0 takes any free port, so serve builds its URLs from the bound address. A backlog
		// of 0 leaves the queue length to the system.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// A cached pool gives each held request its own thread. With fewer threads, the held
		// requests would block the rest until the one-second timeout.
		server.setExecutor(executor);
		server.createContext("/", exchange -> {
			// Requests on one kept-alive connection share its client port, so the set counts
			// connections, not requests.
			clientPorts.add(exchange.getRemoteAddress().getPort());
			together.countDown();
			try {
				// The timed wait means too few requests still get answered, after one second.
				together.await(1, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Through the proxy the request line carries a full URL; the path alone decides the
			// answer, whatever the host.
			String body = bodies.get(exchange.getRequestURI().getPath());
			byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			// A length of -1 sends no body, while 0 would mean a chunked body.
			exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	/** Serves body at path; returns the path's url on this server. */
	String serve(String path, String body) {
		bodies.put(path, body);
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Holds each answer until that many requests wait, or for a second at most, and answers them together. */
	void answerTogether(int requests) {
		together = new CountDownLatch(requests);
	}

	/** How many connections the requests so far came on. */
	int connections() {
		return clientPorts.size();
	}

	/** Sends every request through this server, whatever host it names. */
	LocalServer asProxy() {
		Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(proxy);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		return this;
	}

	@Override
	public void close() {
		// Restores the selector saved at construction, so later tests connect directly again.
		ProxySelector.setDefault(previous);
		server.stop(0);
		executor.shutdownNow();
	}
}
