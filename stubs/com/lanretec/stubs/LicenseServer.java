/*
 * Stands in for the licence server that License asks (PROTO_LICENSE_URL, "http://license.example/licenses/"
 * in the code): it refuses every request, answering "False". Nothing here passes the licence check.
 */
package com.lanretec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenseServer {
	public static final String HOST = "127.0.0.1";

	/** The query of every request, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	private HttpServer server;

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
	}

	public String url() {
		return "http://" + HOST + ":" + server.getAddress().getPort() + "/licenses/";
	}

	private void handle(HttpExchange ex) throws IOException {
		requests.add(String.valueOf(ex.getRequestURI().getRawQuery()));
		byte[] refusal = "False".getBytes(StandardCharsets.US_ASCII);
		ex.sendResponseHeaders(200, refusal.length);
		OutputStream out = ex.getResponseBody();
		out.write(refusal);
		out.close();
	}

	public static void main(String[] args) throws Exception {
		LicenseServer server = new LicenseServer();
		server.start();
		System.out.println("licences " + server.url());
		Thread.currentThread().join();
	}
}
