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
			// As on the site, page 1 of a category is the category's own page.
			String path = exchange.getRequestURI().getPath().replace("/page/1/", "/");
			Path file = root.resolve(path.substring(1)).normalize();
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
