// Stand-in for the remote config server that tells Unlock which unlock type to use; the real
// server cannot be had here. It answers GET /statistics_play/<package>.html with the type it was
// started with ("1" rate, "2" install, or any other body) and 404 for any other path.
// Start: java stubs/config/ConfigServer.java <port> <type>
package config;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ConfigServer {

	public static HttpServer start(int port, final String unlockType) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				boolean found = "GET".equals(exchange.getRequestMethod())
						&& path.startsWith("/statistics_play/") && path.endsWith(".html");
				byte[] body = (found ? unlockType : "").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(found ? 200 : 404, body.length == 0 ? -1 : body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Config stand-in on http://127.0.0.1:" + args[0]
				+ "/statistics_play/ answering " + args[1]);
	}

}
