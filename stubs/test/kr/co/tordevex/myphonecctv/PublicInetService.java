/*
 * Stand-in for the public-address web service (http://publicip.example/mobile/publicinet.php and
 * http://www.app-host.example/mobile/publicinet.php) that the settings dialogs ask for this
 * phone's public IP. That service can't be had, so this small HTTP server answers on this machine:
 * it listens on the loopback address 127.0.0.7, port 80 (the port of the code's URLs), and the
 * tests' JVM resolves the code's host names to it through -Djdk.net.hosts.file=stubs/test/hosts
 * (pom.xml, surefire argLine). TestAppApplication starts it for every Robolectric test, once per
 * JVM; it stops with the JVM.
 *
 * The answer is the caller's address as the service sees it from the outside: the caller runs on
 * this machine, and the address it reached the service through (127.0.0.7) is the address at
 * which this machine is reached, as a router's public address would be.
 */
package kr.co.tordevex.myphonecctv;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class PublicInetService {
	public static final int PORT = 80;
	/** JVM-wide mark (system properties are shared by every Robolectric sandbox's class loader). */
	private static final String STARTED = "publicinet.stand-in.started";

	private PublicInetService() {}

	/** Starts one listener per JVM. */
	public static void start() {
		if (System.getProperties().putIfAbsent(STARTED, "true") != null) return;
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 7}), PORT), 0);
			server.createContext("/mobile/publicinet.php", exchange -> {
				byte[] body = exchange.getLocalAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
		} catch (IOException e) {
			System.getProperties().remove(STARTED);
		}
	}
}
