/*
 * Runs GET and HEAD tasks against a local HttpServer on a free loopback port, and records each
 * listener callback as a string in seen. The AsyncTask executor is set to run inline, so the
 * background work runs inside execute, and idling the main looper delivers any callbacks posted to
 * it. The /vast handler can cancel a task while that task's own request is being served, through
 * cancelOnRequest. The tests cover success, a refused connection, 404 and cancellation, and check
 * that the wake lock is no longer held afterwards.
 */
package com.king.kvast.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskTest {
	private final List<String> seen = new ArrayList<String>();
	/**
	 * Each line reads "<kind> <id> <detail>", so one toString of seen checks both the order and
	 * the content of the callbacks.
	 */
	private final HttpTask.HttpListener listener = new HttpTask.HttpListener() {
		public void onFailed(int id, String url, String reason) { seen.add("failed " + id + " " + reason); }
		public void onGetSuccess(int id, String url, byte[] data) {
			seen.add("get " + id + " " + new String(data, StandardCharsets.UTF_8));
		}
		public void onHeaderSuccess(int id, String url, int size, List<String> headers) {
			// Headers arrive as a flat name/value list, so the entry after "X-ad" is its value,
			// and size % 2 gives 0 when the list holds whole pairs; the size is 7 here, the byte
			// length of "<VAST/>".
			seen.add("head " + id + " " + size + " " + headers.get(headers.indexOf("X-ad") + 1) + " " + (headers.size() % 2));
		}
	};
	private Application context;
	private HttpServer server;
	private String url;
	/**
	 * Written by the test thread and read by the server's handler thread, so it is volatile.
	 */
	private volatile HttpTask cancelOnRequest;

	@Before
	public void setUp() throws Exception {
		// Runs each task's background work on the calling thread, so a request is finished by the
		// time execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		context = RuntimeEnvironment.getApplication();
		// Port 0 lets the OS pick a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/vast", exchange -> {
			// Cancels the task before any response is written, so that task must end in onFailed
			// with "Cancelled" rather than onGetSuccess.
			if (cancelOnRequest != null)
				cancelOnRequest.cancel(false);
			byte[] body = "<VAST/>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("X-ad", "yes");
			if ("HEAD".equals(exchange.getRequestMethod())) {
				// With a length of -1, sendResponseHeaders sends no body, so the size is given
				// only through this header, and the HEAD task reports it as 7.
				exchange.getResponseHeaders().add("Content-Length", String.valueOf(body.length));
				exchange.sendResponseHeaders(200, -1);
			} else {
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		// Built from the port actually bound, because the port is picked at run time.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/vast";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void getAndHeadGiveDataSizeAndHeaders() {
		new HttpGetTask(context, listener, 1).execute(url);
		new HttpHeadTask(context, listener, 2).execute(url);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[get 1 <VAST/>, head 2 7 yes 0]", seen.toString());
		// The tasks take a wake lock, and after both callbacks it must have been released.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void unreachableServerGivesOnFailed() {
		// With the server stopped, the connection is refused, so both tasks fail with
		// ConnectException.
		server.stop(0);
		new HttpGetTask(context, listener, 3).execute(url);
		new HttpHeadTask(context, listener, 4).execute(url);
		// Both failures are expected to be recorded as soon as execute returns, with no main
		// looper idle.
		assertEquals(2, seen.size());
		assertTrue(seen.get(0), seen.get(0).startsWith("failed 3 java.net.ConnectException"));
		assertTrue(seen.get(1), seen.get(1).startsWith("failed 4 java.net.ConnectException"));
	}

	@Test
	public void notFoundAndCancelGiveOnFailedAndReleaseTheWakeLock() {
		// No context is registered for /none, so the server answers 404 to both GET and HEAD.
		String missing = url.replace("/vast", "/none");
		new HttpGetTask(context, listener, 5).execute(missing);
		new HttpHeadTask(context, listener, 6).execute(missing);
		// Set before execute, so the handler cancels this same task while serving its request.
		cancelOnRequest = new HttpGetTask(context, listener, 7);
		cancelOnRequest.execute(url);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[failed 5 java.lang.Exception: Server returned HTTP 404 Not Found, "
				+ "failed 6 java.lang.Exception: Server returned HTTP 404 Not Found, "
				+ "failed 7 java.lang.Exception: Cancelled]", seen.toString());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
