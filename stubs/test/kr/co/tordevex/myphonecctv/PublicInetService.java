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
 * which this machine is reached, as a router's public address would be. Other paths answer 404.
 */
package kr.co.tordevex.myphonecctv;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardSocketOptions;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class PublicInetService {
	public static final int PORT = 80;
	/** JVM-wide mark (system properties are shared by every Robolectric sandbox's class loader). */
	private static final String STARTED = "publicinet.stand-in.started";

	private PublicInetService() {}

	/**
	 * Starts one listener per JVM. SO_REUSEPORT lets the test JVMs that run side by side on this
	 * machine each keep their own listener on the same address, so none depends on another's life.
	 */
	public static void start() {
		if (System.getProperties().putIfAbsent(STARTED, "true") != null) return;
		ServerSocket server = null;
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
			if (server.supportedOptions().contains(StandardSocketOptions.SO_REUSEPORT))
				server.setOption(StandardSocketOptions.SO_REUSEPORT, true);
			server.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 7}), PORT));
		} catch (IOException e) {
			try { if (server != null) server.close(); } catch (IOException ignored) {}
			System.getProperties().remove(STARTED);
			return;
		}
		final ServerSocket listener = server;
		Thread thread = new Thread(() -> serve(listener), "public-address-service");
		thread.setDaemon(true);
		thread.start();
	}

	private static void serve(ServerSocket listener) {
		while (!listener.isClosed()) {
			try (Socket socket = listener.accept()) {
				socket.setSoTimeout(5000);
				answer(socket);
			} catch (IOException | RuntimeException ignored) {
			}
		}
	}

	private static void answer(Socket socket) throws IOException {
		InputStream in = new BufferedInputStream(socket.getInputStream());
		String requestLine = readLine(in);
		if (requestLine == null) return;
		int contentLength = 0;
		String header;
		while ((header = readLine(in)) != null && !header.isEmpty()) {
			if (header.toLowerCase(Locale.ROOT).startsWith("content-length:"))
				contentLength = Integer.parseInt(header.substring(15).trim());
		}
		// The form body of a POST carries nothing the answer depends on.
		in.skipNBytes(contentLength);

		String[] parts = requestLine.split(" ");
		String path = parts.length > 1 ? parts[1] : "";
		int query = path.indexOf('?');
		if (query >= 0) path = path.substring(0, query);
		boolean found = path.endsWith("/publicinet.php");
		String body = found ? socket.getLocalAddress().getHostAddress() : "not found";

		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		String head = (found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\n"
				+ "Content-Type: text/plain; charset=utf-8\r\n"
				+ "Content-Length: " + bytes.length + "\r\n"
				+ "Connection: close\r\n\r\n";
		OutputStream out = socket.getOutputStream();
		out.write(head.getBytes(StandardCharsets.US_ASCII));
		out.write(bytes);
		out.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') line.write(c);
		}
		if (c == -1 && line.size() == 0) return null;
		return line.toString(StandardCharsets.ISO_8859_1.name());
	}
}
