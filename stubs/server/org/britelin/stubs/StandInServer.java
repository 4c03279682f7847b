package org.britelin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the outside hosts the app talks to (voice samples, OPDS catalogues and books, the dictionary).
 * It serves files from a folder: a request for http://HOST/PATH answers ROOT/HOST/PATH, the query left aside,
 * and 404 when there is no such file. The test JVM's hosts file (src/test/resources/hosts, set with
 * -Djdk.net.hosts.file) points those hosts at this machine, so the addresses in the code stay as they are.
 * Run by hand: java org.britelin.stubs.StandInServer ROOT [PORT]
 */
public class StandInServer {
	private final HttpServer server;

	public StandInServer(File root, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> serve(root, exchange));
		server.start();
	}

	private static void serve(File root, HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		if (host != null && host.contains(":"))
			host = host.substring(0, host.indexOf(':'));
		File file = new File(new File(root, String.valueOf(host)), exchange.getRequestURI().getPath());
		boolean inside = file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
		if (!inside || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new StandInServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
	}
}
