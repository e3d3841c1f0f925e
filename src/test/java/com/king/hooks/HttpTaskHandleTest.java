/*
 * Runs HttpTaskHandle GET, HEAD and POST tasks against a local HttpServer and checks both what the
 * server received and what the task reports to the engine. The server handler logs each request
 * into received as method, path, X-Req header and body. It answers with a status taken from a
 * /status/<code> path, echoes the body on /echo, and stalls on /slow until released. Each test
 * sets a task up, starts it on the activity, then polls the engine for its callback while idling
 * the main looper, where results are delivered. The two latches let a test hold a /slow request
 * open at the server long enough to cancel it.
 */
package com.king.hooks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.engine.Engine;

@RunWith(RobolectricTestRunner.class)
public class HttpTaskHandleTest {
	/**
	 * Synchronized because the server's handler threads add to it while the test thread reads it.
	 */
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Counted down when the /slow request reaches the server, so the cancel happens while that
	 * request is in flight.
	 */
	private final CountDownLatch slowArrived = new CountDownLatch(1);
	/**
	 * Released by the test or by tearDown; the handler waits at most 5 seconds for it.
	 */
	private final CountDownLatch slowRelease = new CountDownLatch(1);
	private HttpServer server;
	private String base;
	private Activity activity;

	@Before
	public void setUp() throws IOException {
		Engine.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Port 0 lets the OS pick a free port, which is read back below to build base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				byte[] body = exchange.getRequestBody().readAllBytes();
				received.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("X-Req") + " " + new String(body, "UTF-8"));
				if (path.equals("/slow")) {
					slowArrived.countDown();
					try {
						slowRelease.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
				}
				// For example /status/404 gives 404, since the prefix "/status/" is 8 characters
				// long.
				int status = path.startsWith("/status/") ? Integer.parseInt(path.substring(8)) : 200;
				byte[] reply = path.equals("/echo") ? body : "hello world".getBytes("UTF-8");
				// Two values under one header name let tests check that repeated response headers
				// are both reported.
				exchange.getResponseHeaders().add("X-Test", "a");
				exchange.getResponseHeaders().add("X-Test", "b");
				boolean head = exchange.getRequestMethod().equals("HEAD");
				// HEAD replies send -1 as the length, meaning no body is written.
				exchange.sendResponseHeaders(status, head ? -1 : reply.length);
				if (!head) {
					OutputStream out = exchange.getResponseBody();
					out.write(reply);
				}
				exchange.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown() {
		// Releasing the latch first keeps a stalled /slow handler from holding up server shutdown.
		slowRelease.countDown();
		server.stop(0);
	}

	/**
	 * Tries up to 500 times with 10 ms sleeps, about 5 seconds, idling the main looper each round;
	 * returns null if the call never came.
	 */
	private Engine.Call await(String name) throws InterruptedException {
		for (int i = 0; i < 500 && Engine.last(name) == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return Engine.last(name);
	}

	private HttpHeaders headers() {
		HttpHeaders headers = new HttpHeaders();
		headers.AddHeader("X-Req", "1");
		return headers;
	}

	/**
	 * Starts the task and renders the response callback's arguments, nested arrays included, as
	 * one string.
	 */
	private String response(HttpTaskHandle handle) throws InterruptedException {
		handle.StartTask(activity);
		return Arrays.deepToString(await("HttpTaskHandle.OnResponseJNI").args);
	}

	@Test
	public void getReportsProgressAndResponse() throws Exception {
		HttpTaskHandle handle = new HttpTaskHandle();
		handle.SetupGetTask(base + "/data", headers(), 5000, 7, 8);
		String response = response(handle);

		assertEquals("[GET /data 1 ]", received.toString());
		// Progress reports 11 of 11 bytes for the 11-byte body "hello world", followed by the two
		// caller tags.
		assertEquals("[11, 11, hello world, 7, 8]", Arrays.toString(Engine.last("HttpTaskHandle.OnProgressJNI").args));
		assertTrue(response, response.startsWith("[hello world, 0, 200, ["));
		// The server's header map normalizes the name to X-test, and the two values may arrive in
		// either order.
		assertTrue(response, response.contains("X-test: b, a") || response.contains("X-test: a, b"));
		assertTrue(response, response.endsWith("], 7, 8]"));
	}

	@Test
	public void headAndPostReachTheServer() throws Exception {
		HttpTaskHandle head = new HttpTaskHandle();
		head.SetupHeadTask(base + "/data", headers(), 5000, 1, 2);
		String response = response(head);
		assertTrue(response, response.startsWith("[null, 0, 200, ["));

		Engine.clear();
		HttpTaskHandle post = new HttpTaskHandle();
		// The 4 after the body limits the upload to its first 4 bytes, so the server receives and
		// echoes "ping" rather than "ping!".
		post.SetupPostTask(base + "/echo", headers(), 5000, "ping!".getBytes("UTF-8"), 4, 3, 4);
		response = response(post);
		assertTrue(response, response.startsWith("[ping, 0, 200, ["));
		assertEquals("[HEAD /data 1 , POST /echo 1 ping]", received.toString());
	}

	@Test
	public void headIsSentAndAnsweredInTheBackground() throws Exception {
		// Checks only that the HEAD request reaches the server, without the test idling the main
		// looper.
		HttpTaskHandle head = new HttpTaskHandle();
		head.SetupHeadTask(base + "/data", headers(), 5000, 1, 2);
		head.StartTask(activity);
		for (int i = 0; i < 300 && received.isEmpty(); i++) {
			Thread.sleep(10);
		}
		assertEquals("[HEAD /data 1 ]", received.toString());
	}

	@Test
	public void resultCodesFollowTheStatusAndFailures() throws Exception {
		HttpTaskHandle timeout = new HttpTaskHandle();
		timeout.SetupHeadTask(base + "/status/504", headers(), 5000, 1, 2);
		// A 504 is reported with result 3 and still carries headers.
		assertTrue(response(timeout).startsWith("[null, 3, 504, ["));

		Engine.clear();
		HttpTaskHandle missing = new HttpTaskHandle();
		missing.SetupGetTask(base + "/status/404", headers(), 5000, 1, 2);
		// A 404 is reported with result 1 and null headers.
		assertEquals("[null, 1, 404, null, 1, 2]", response(missing));

		// Binding and then closing a socket yields a local port with nothing listening, so the
		// connection fails and is reported with status 0 and result 1.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int closedPort = socket.getLocalPort();
		socket.close();
		Engine.clear();
		HttpTaskHandle refused = new HttpTaskHandle();
		refused.SetupGetTask("http://127.0.0.1:" + closedPort + "/", headers(), 5000, 1, 2);
		assertEquals("[null, 1, 0, null, 1, 2]", response(refused));
	}

	@Test
	public void cancelBeforeStartRunsNothingAndAfterStartReportsCancel() throws Exception {
		HttpTaskHandle early = new HttpTaskHandle();
		early.SetupGetTask(base + "/data", headers(), 5000, 1, 2);
		// Cancelling before start returns false; the final assertion below shows that this task
		// then sends nothing to the server.
		assertFalse(early.CancelTask());
		early.StartTask(activity);

		HttpTaskHandle late = new HttpTaskHandle();
		late.SetupGetTask(base + "/slow", headers(), 5000, 3, 4);
		late.StartTask(activity);
		assertTrue(slowArrived.await(5, TimeUnit.SECONDS));
		// Cancelling a request in flight returns true and leads to OnCancelJNI with the tags, with
		// no response callback.
		assertTrue(late.CancelTask());
		slowRelease.countDown();
		assertEquals("[3, 4]", Arrays.toString(await("HttpTaskHandle.OnCancelJNI").args));
		assertNull(Engine.last("HttpTaskHandle.OnResponseJNI"));
		assertEquals("[GET /slow 1 ]", received.toString());
	}
}
