/*
 * Bridges native code to the HTTP tasks. A Setup method stores a request together with two native
 * identifiers, StartTask creates and runs the matching HttpGetTask, HttpHeadTask or HttpPostTask
 * on the UI thread, and CancelTask stops it. The handle is its own listener, so progress,
 * responses and cancellation are forwarded to native methods tagged with mInstance and
 * mTaskInstance. A Setup method must run before StartTask or CancelTask, since both read mRequest.
 */
package com.king.hooks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

public class HttpTaskHandle
		implements
		HttpTask.HttpTaskListener {

	public HttpTaskHandle() {
		mRequest = null;
		mListener = null;
		mInstance = 0;
		mTask = null;
		mTaskInstance = 0;
		mCanceled = false;
	}

	public void SetupHeadTask(String url, HttpHeaders headers,
			long timeOut, long instance, long taskInstance) {
		HttpRequest request = new HttpRequest(HttpTask.MethodType.METHOD_HEAD,
				url, timeOut);
		request.SetHeaders(headers);

		mInstance = instance;
		mRequest = request;
		mListener = this;
		mTaskInstance = taskInstance;
	}

	public void SetupGetTask(String url, HttpHeaders headers,
			long timeOut, long instance, long taskInstance) {

		Log.d(tag, "instance:0x" + Long.toHexString(instance));
		HttpRequest request = new HttpRequest(HttpTask.MethodType.METHOD_GET,
				url, timeOut);
		request.SetHeaders(headers);

		mInstance = instance;
		mRequest = request;
		mListener = this;
		mTaskInstance = taskInstance;
	}

	public void SetupPostTask(String url, HttpHeaders headers,
			long timeOut, byte[] body, int bodySize, long instance,
			long taskInstance) {

		// The body is copied to bodySize bytes when the request is built.
		HttpRequest request = new HttpRequest(HttpTask.MethodType.METHOD_POST,
				url, timeOut, body, bodySize);
		request.SetHeaders(headers);

		mInstance = instance;
		mRequest = request;
		mListener = this;
		mTaskInstance = taskInstance;

	}

	public void StartTask(Activity activity) {

		final String method = mRequest.GetMethod() == HttpTask.MethodType.METHOD_POST ? "Post"
				: mRequest.GetMethod() == HttpTask.MethodType.METHOD_HEAD ? "Head"
						: "Get";

		Log.d(tag,
				"StartTask:" + Long.toHexString(mTaskInstance)
						+ ":url:" + mRequest.GetURL() + ":method:" + method);

		// Task creation is deferred to the UI thread. Because this shares a lock with CancelTask,
		// a cancel that arrives before this runnable runs sets mCanceled, and then no task is ever
		// created.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				synchronized (HttpTaskHandle.this) {
					if (!mCanceled) {
						if (mRequest.mMethod == HttpTask.MethodType.METHOD_GET)
							mTask = new HttpGetTask(HttpTaskHandle.this);
						else if (mRequest.mMethod == HttpTask.MethodType.METHOD_HEAD)
							mTask = new HttpHeadTask(HttpTaskHandle.this);
						else if (mRequest.mMethod == HttpTask.MethodType.METHOD_POST)
							mTask = new HttpPostTask(HttpTaskHandle.this);
						else
							Log.e(tag, "Unknow");
						if (mTask == null)
							Log.e(tag, "Invalid Handle");

						// From Honeycomb on, the request runs on the thread pool executor; older
						// versions use execute.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							mTask.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, mRequest);
						else
							mTask.execute(mRequest);
					}
				}
			}
		});
	}

	public boolean CancelTask() {
		synchronized (this) {
			Log.d(tag, "Cancelling...task:"
					+ Long.toHexString(mTaskInstance) + "url:"
					+ mRequest.GetURL());
			// Returns false when no task exists yet, but mCanceled is still set so a pending
			// StartTask will not create one.
			boolean result = true;
			mCanceled = true;
			if (mTask == null) {
				result = false;
				Log.e(tag, "Task is not started.");
			} else {
				mTask.cancel(true);
			}
			return result;
		}
	}

	@Override
	public int OnResponse(HttpResponse response) {
		// Null response headers are passed to native code as a null array rather than an empty
		// one.
		return OnResponseJNI(response.GetContent(),
				response.GetResultCode(), response.GetStatusCode(),
				response.GetHeaders() == null ? null : response.GetHeaders()
						.GetHeadersArray(), mInstance, mTaskInstance);
	}

	@Override
	public int OnProgress(int downloadLength, int contentLength,
			byte[] content) {
		// Progress values and the buffer are passed through unchanged, with the same two
		// identifiers.
		return OnProgressJNI(downloadLength, contentLength, content,
				mInstance, mTaskInstance);
	}

	@Override
	public void OnCancel() {
		Log.d(tag, "Task Canceled");
		OnCancelJNI(mInstance, mTaskInstance);
	}

	public native int OnResponseJNI(byte[] content, int resultcode, int statusCode,
			HttpHeaders.HeaderEntry[] headers, long instance, long taskInstance);

	public native int OnProgressJNI(int downloadLength, int contentLength,
			byte[] content, long instance, long taskInstance);

	public native int OnCancelJNI(long instance, long taskInstance);

	final String tag = "HttpTaskHandle";
	HttpRequest mRequest;
	HttpTask.HttpTaskListener mListener;
	long mInstance;
	HttpTask mTask;
	long mTaskInstance;
	boolean mCanceled;

}
