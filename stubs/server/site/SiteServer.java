/*
 * Stand-in for the news site: serves the pages and images under stubs/site on 127.0.0.1:80.
 * stubs/hosts (given to the JVM as jdk.net.hosts.file) maps the site's host to this machine.
 */
package site;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public class SiteServer {

	private static HttpServer server;

	/** Starts the server once for the whole JVM. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		Path root = Paths.get("stubs/site").toAbsolutePath();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
			if (Files.isDirectory(file)) {
				file = file.resolve("index.html");
			}
			if (!file.startsWith(root) || !Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = Files.readAllBytes(file);
				boolean html = file.toString().endsWith(".html");
				exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "image/jpeg");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}
}
