/*
 * Runs a local HttpServer as the crash endpoint and points the app at it through the
 * FFCrashSenderHost meta-data. It then checks two paths. In the first, an uncaught exception
 * writes a report file, and the next LauncherActivity start posts it gzipped and deletes it. In
 * the second, CrashReportDispatcher calls back only for an OK answer with no error object, passing
 * false when FFCrashSenderDeleteReport is false.
 */
package com.king.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.king.hero.rpg.tactics.LauncherActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;


@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
	private HttpServer server;
	private final List<String> received = new ArrayList<String>();
	private volatile int status = 200;
	private volatile String answer = "{}";
	private LauncherActivity activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which setUp reads back when it builds the
		// host URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/crash", exchange -> {
			InputStream in = new GZIPInputStream(exchange.getRequestBody());
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			// Each request is unzipped and stored as its Content-Encoding header plus its body, so
			// a test sees both the declared gzip and the text sent. status and answer are volatile
			// because this handler runs on the server's thread while the tests change them.
			received.add(exchange.getRequestHeaders().getFirst("Content-Encoding") + " " + body.toString("UTF-8"));
			byte[] out = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, out.length);
			OutputStream os = exchange.getResponseBody();
			os.write(out);
			os.close();
		});
		server.start();
		activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
		metaData().putString("FFCrashSenderHost", "http://127.0.0.1:" + server.getAddress().getPort() + "/crash");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private Bundle metaData() {
		return shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData;
	}

	/** Waits for the dispatcher's background task, then runs its result on the main thread. */
	private void finishDispatch() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in order, so the latch opens only after the
		// dispatch task queued before it has ended. The 10-second limit fails the test instead of
		// hanging it.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void uncaughtExceptionIsPostedOnTheNextStartAndRemoved() throws Exception {
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crashing.start();
		crashing.join();
		File report = UncaughtExceptionWriter.getCrashReportFile(activity);
		assertTrue(report.exists());
		String written = activity.getNativeApplication().getCrashReportIfAvailable();
		assertTrue(written.contains("java.lang.IllegalStateException: boom"));

		// A second activity start plays the next launch, which finds the report file and sends it.
		Robolectric.buildActivity(LauncherActivity.class).setup();
		finishDispatch();

		assertEquals(List.of("gzip " + written), received);
		assertFalse(report.exists());
	}

	@Test
	public void reportIsRemovedOnlyOnAnAnswerWithoutErrorAndTheDeleteFlag() throws Exception {
		final List<Boolean> removals = new ArrayList<Boolean>();
		CrashReportDispatcher.TaskCallback callback = removals::add;

		// An error object in a 200 answer and a 500 with "{}" both reach the server, yet neither
		// triggers the callback. Then {"a":3} calls back with true, and {"a":4}, with the delete
		// flag false, calls back with false.
		answer = "{\"error\":{\"code\":3,\"message\":\"rejected\"}}";
		new CrashReportDispatcher(callback).dispatchReport("{\"a\":1}");
		finishDispatch();
		status = 500;
		answer = "{}";
		new CrashReportDispatcher(callback).dispatchReport("{\"a\":2}");
		finishDispatch();
		assertEquals(2, received.size());
		assertTrue(removals.isEmpty());

		status = 200;
		new CrashReportDispatcher(callback).dispatchReport("{\"a\":3}");
		finishDispatch();
		metaData().putBoolean("FFCrashSenderDeleteReport", false);
		new CrashReportDispatcher(callback).dispatchReport("{\"a\":4}");
		finishDispatch();
		assertEquals(List.of(true, false), removals);

		// Without an endpoint nothing is sent
		metaData().putString("FFCrashSenderHost", "");
		// An empty host sends nothing, so the server's count stays at four.
		new CrashReportDispatcher(callback).dispatchReport("{\"a\":5}");
		finishDispatch();
		assertEquals(4, received.size());
	}
}
