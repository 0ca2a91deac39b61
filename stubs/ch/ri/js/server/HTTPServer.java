/*
 * Stand-in for the ch.ri.js.server library, which cannot be had here. It serves, on the JDK's own
 * HTTP server, the resources of the context class loader of the thread that creates it.
 */
package ch.ri.js.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;

public class HTTPServer {

	private final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

	private final HttpServer server;

	public HTTPServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", this::serve);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		if (path.isEmpty() || path.endsWith("/"))
			path += "index.html";
		try (InputStream in = classLoader.getResourceAsStream(path)) {
			if (in == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			String type = URLConnection.guessContentTypeFromName(path);
			if (type != null)
				exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;)
					out.write(buffer, 0, n);
			}
		} finally {
			exchange.close();
		}
	}
}
