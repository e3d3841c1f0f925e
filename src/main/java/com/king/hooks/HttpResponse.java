package com.king.hooks;

/**
 * What one task brings back: the HTTP status code, one of the HttpTask.HTTP_* result codes, the
 * response headers and the content. Unset parts stay 0 or null.
 */
public class HttpResponse {

	public void SetStatusCode(int statusCode) {
		mStatusCode = statusCode;
	}

	public void SetResultCode(int resultCode) {
		mResultCode = resultCode;
	}

	public void SetHeaders(HttpHeaders headers) {
		mHeaders = headers;
	}

	public void SetContent(byte[] content) {
		mContent = content;
	}

	public int GetStatusCode() {
		return mStatusCode;
	}

	public int GetResultCode() {
		return mResultCode;
	}

	public HttpHeaders GetHeaders() {
		return mHeaders;
	}

	public byte[] GetContent() {
		return mContent;
	}

	int mStatusCode;
	int mResultCode;
	HttpHeaders mHeaders;
	byte[] mContent;
}
