/*
 * Stands in for the servers the libraries fetch files from or post to, other than the game
 * server: the patch server (TOC files and the assets they list), the image host, the ZTrack
 * endpoint and analytics links. A plain HTTP server on loopback (port chosen at start) that
 * serves the files put into it by path (404 for any other GET), takes every POST (a ZTrack batch)
 * with an empty 200, and keeps each request it got as "METHOD uri body".
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileServerStandIn {

	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
	private final List<String> mRequests = new ArrayList<String>();
	private HttpServer mServer;

	/** Starts serving on 127.0.0.1 at a free port and returns the base URL (scheme, host and port). */
	public synchronized String start() throws IOException {
		// Port 0 lets the system pick a free port, which getAddress then reads back.
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		mServer.start();
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public synchronized void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	/** Serves the data at the given path ("/patch/hud.txt") from now on. */
	public synchronized void putFile(String path, byte[] data) {
		mFiles.put(path, data);
	}

	/** The requests received so far, each "METHOD uri body", in the order they came. */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(mRequests);
	}

	private void serve(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		byte[] file;
		synchronized (this) {
			// Every request is logged before the reply is chosen, so POSTs and 404s are recorded
			// too.
			mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.toString("UTF-8"));
			file = mFiles.get(exchange.getRequestURI().getPath());
		}
		if ("POST".equals(exchange.getRequestMethod())) {
			// Length -1 sends no body, so every POST gets an empty 200 whatever its path.
			exchange.sendResponseHeaders(200, -1);
		} else if (file == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			// plain bytes for every file: for image/* the desktop JVM's URL.getContent gives an
			// AWT image source where Android gives the stream
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, file.length);
			OutputStream out = exchange.getResponseBody();
			out.write(file);
		}
		exchange.close();
	}
}
