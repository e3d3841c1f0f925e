/*
 * Base for asynchronous HTTP tasks that take an HttpRequest, report Integer progress and finish
 * with a Long. OpenConnection builds the shared mConnection from the request. GetResultCode turns
 * HTTP status codes into the HTTP_* constants. mListener holds the HttpTaskListener that receives
 * progress, responses and cancellation.
 */
package com.king.hooks;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

abstract public class HttpTask
		extends
		AsyncTask<HttpRequest, Integer, Long> {

	enum MethodType {
		METHOD_GET, METHOD_HEAD, METHOD_POST
	}

	static final int HTTP_SUCCESS = 0;
	static final int HTTP_ERROR = 1;
	static final int HTTP_CORRUPT = 2;
	static final int HTTP_TIMEOUT = 3;
	static final int HTTP_TASK_ERROR_INVALID_URL = 4;
	final static String tag = "HttpTaskBase";

	public interface HttpTaskListener {
		public int OnProgress(int downloaded, int fileSize, byte[] buffer);

		public int OnResponse(HttpResponse response);

		public void OnCancel();
	}

	/**
	 * Opens the connection for the request, applying its timeout and headers,
	 * and the certificate manager's SSL context when one is available.
	 * 
	 * @param request
	 * @throws IOException
	 */
	public void OpenConnection(HttpRequest request)
			throws IOException {
		URL url = new URL(request.GetURL());
		mConnection = (HttpURLConnection) url.openConnection();

		// A timeout of zero or less keeps the connection's default timeouts; otherwise the same
		// value, cast to int, is used for both connect and read.
		if (request.mTimeOut > 0) {
			mConnection.setConnectTimeout((int) request.mTimeOut);
			mConnection.setReadTimeout((int) request.mTimeOut);
		}

		// The request's headers must have been set, since GetHeaders is dereferenced directly.
		HttpHeaders.HeaderEntry[] headers = request.GetHeaders().GetHeadersArray();
		for (HttpHeaders.HeaderEntry header : headers) {
			mConnection.setRequestProperty(header.GetKey(),
					header.GetValue());
		}

		// Only HTTPS connections get the certificate manager's socket factory, and only when it
		// has an SSL context.
		if (mConnection instanceof HttpsURLConnection
				&& CertificateManager.GetInstance().getSSLContext() != null) {
			((HttpsURLConnection) mConnection)
					.setSSLSocketFactory(CertificateManager.GetInstance()
							.getSSLContext().getSocketFactory());
			Log.d(tag, "Using SSL");
		}

	}

	/**
	 * Maps an HTTP status code to one of the HTTP_* result codes.
	 * 
	 * @param responseCode
	 * @return
	 */
	public int GetResultCode(int responseCode) {
		// Anything outside 2xx that is not 408 or 504 stays HTTP_ERROR: 204 gives HTTP_SUCCESS,
		// 504 gives HTTP_TIMEOUT, 404 gives HTTP_ERROR.
		int result = HTTP_ERROR;
		if (200 <= responseCode && responseCode < 300)
			result = HTTP_SUCCESS;
		else if (responseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT || responseCode == HttpURLConnection.HTTP_GATEWAY_TIMEOUT)
			result = HTTP_TIMEOUT;

		return result;
	}

	HttpTaskListener mListener;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	HttpURLConnection mConnection;
}
