package com.king.core;

import android.content.Context;

import com.king.logging.Logging;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Installs itself as the default uncaught exception handler. An uncaught exception is written as
 * the crash report (JSON) that NativeApplication finds on the next start, then handed on to the
 * handler that was installed before.
 */
class UncaughtExceptionWriter implements Thread.UncaughtExceptionHandler {
	private static final String TAG = UncaughtExceptionWriter.class.getSimpleName();
	private static final String CRASH_REPORT_FILE = "crash_report.json";

	private final Context mContext;
	private final Thread.UncaughtExceptionHandler mPreviousHandler;

	UncaughtExceptionWriter(Context context) {
		mContext = context;
		mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	static File getCrashReportFile(Context context) {
		return new File(context.getFilesDir(), CRASH_REPORT_FILE);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		try {
			StringWriter stackTrace = new StringWriter();
			throwable.printStackTrace(new PrintWriter(stackTrace));

			JSONObject report = new JSONObject();
			report.put("thread", thread.getName());
			report.put("exception", throwable.toString());
			report.put("stacktrace", stackTrace.toString());

			FileOutputStream out = new FileOutputStream(getCrashReportFile(mContext));
			out.write(report.toString().getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			Logging.logError(TAG, "Failed to write the crash report: " + e.getMessage());
		}

		if (mPreviousHandler != null) {
			mPreviousHandler.uncaughtException(thread, throwable);
		}
	}
}
