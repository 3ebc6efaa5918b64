/*
 * Stand-in for the feed server at Constants.URL, which can't be had here. It answers every GET
 * with the current content of the RSS file named on its command line, read again at each request,
 * so editing the file changes what the next refresh gets. The app reaches it through the JVM's
 * proxy setting: -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT.
 *
 * Run: java stubs/feed/FeedServer.java FILE PORT
 */
package feed;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FeedServer {

	/**
	 * Serves the file on this machine's loopback address; port 0 takes a free one.
	 */
	public static HttpServer start(Path file, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] rss = Files.readAllBytes(file);
			exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
			exchange.sendResponseHeaders(200, rss.length);
			exchange.getResponseBody().write(rss);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Paths.get(args[0]), Integer.parseInt(args[1]));
		System.out.println("Serving " + args[0] + " on port " + args[1]);
	}
}
