package com.lanretec.framework.os;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanretec.framework.os.impl.FactoryHTTPConnector;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HTTPConnectorTest {
	private HttpServer server;
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private final byte[] page = new byte[12000];

	/** Collects what the connector reports; the end of a response is a call with size -1. */
	private static class Listener implements HTTPConnector.HTTPListener {
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		int code;
		int chunks;
		Integer end;

		public void httpOnResponse(int httpCode, byte[] data, int size, Hashtable headers) {
			code = httpCode;
			if (size < 0)
				end = 0;
			else {
				body.write(data, 0, size);
				chunks++;
			}
		}

		public void httpOnError(int reason) {
			end = reason;
		}

		void await() throws InterruptedException {
			for (long until = System.currentTimeMillis() + 10000; end == null && System.currentTimeMillis() < until;) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(5);
			}
		}
	}

	/** The worker holds its own lock while it waits for a chunk to be taken, and none while idle. */
	private static boolean waitsOnChunk(HTTPConnector http) {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("HTTPConnector_" + http.hashCode())) {
				ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(new long[] {t.getId()}, true, false)[0];
				return info.getThreadState() == Thread.State.WAITING && info.getLockedMonitors().length > 0;
			}
		return false;
	}

	@Before
	public void startServer() throws Exception {
		for (int i = 0; i < page.length; i++)
			page[i] = (byte)(i / 7);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				ByteArrayOutputStream in = new ByteArrayOutputStream();
				InputStream is = ex.getRequestBody();
				for (int c; (c = is.read()) >= 0;)
					in.write(c);
				requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("Authorization") + " " + in);
				byte[] out = ex.getRequestURI().getPath().equals("/page") ? page : "ok".getBytes();
				int code = ex.getRequestURI().getPath().equals("/missing") ? 404 : 200;
				ex.sendResponseHeaders(code, out.length);
				ex.getResponseBody().write(out);
				ex.close();
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void responsesArriveInChunksOnTheListenersLoop() throws Exception {
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		HTTPConnector http = FactoryHTTPConnector.getHTTPConnector();
		http.setAuthentication("user", "pass");

		Listener get = new Listener();
		http.setListener(get);
		http.makeRequest(base + "/page?x=1");
		get.await();
		assertEquals(Integer.valueOf(0), get.end);
		assertEquals(200, get.code);
		assertTrue(get.chunks > 1);
		assertArrayEquals(page, get.body.toByteArray());
		assertEquals("GET /page?x=1 Basic dXNlcjpwYXNz ", requests.get(0));

		// the same connector serves the next request
		Listener post = new Listener();
		http.setListener(post);
		byte[] data = "greeting".getBytes();
		http.makeRequest(base + "/upload", HTTPConnector.POST, new Hashtable(), new ByteArrayInputStream(data), data.length);
		post.await();
		assertEquals(Integer.valueOf(0), post.end);
		assertEquals("ok", post.body.toString());
		assertEquals("POST /upload Basic dXNlcjpwYXNz greeting", requests.get(1));

		Listener missing = new Listener();
		http.setListener(missing);
		http.makeRequest(base + "/missing");
		missing.await();
		assertEquals(Integer.valueOf(HTTPConnector.HTTPListener.ERROR_NETWORK), missing.end);

		// a body whose stream gives it in pieces is sent whole
		Listener pieces = new Listener();
		http.setListener(pieces);
		http.makeRequest(base + "/upload", HTTPConnector.POST, new Hashtable(),
				new SequenceInputStream(new ByteArrayInputStream("greet".getBytes()), new ByteArrayInputStream("ing".getBytes())), data.length);
		pieces.await();
		assertEquals("POST /upload Basic dXNlcjpwYXNz greeting", requests.get(3));

		// a request started at the end of the previous one gets its body whole, however late that
		// listener returns
		Listener next = new Listener();
		http.setListener(new HTTPConnector.HTTPListener() {
			public void httpOnResponse(int httpCode, byte[] data, int size, Hashtable headers) {
				if (size >= 0)
					return;
				http.setListener(next);
				http.makeRequest(base + "/page");
				// returns once the worker waits for the page's first chunk to be taken
				for (long until = System.currentTimeMillis() + 5000; !waitsOnChunk(http) && System.currentTimeMillis() < until;)
					Thread.yield();
			}

			public void httpOnError(int reason) {
			}
		});
		http.makeRequest(base + "/ok");
		next.await();
		assertArrayEquals(page, next.body.toByteArray());
		http.destroy();
	}
}
