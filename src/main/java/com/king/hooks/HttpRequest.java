/*
 * Holds the settings for one HTTP request: method, URL, timeout, an optional body and headers,
 * plus flags for security, version, compression, connection attempts and low-speed limits. Callers
 * build it with one of the two constructors and adjust it through the setters. The task classes
 * then read it back through the getters or the package-visible fields.
 */
package com.king.hooks;

import java.util.Arrays;

public class HttpRequest {

	/**
	 * Request without a body: content stays null with length 0. Headers stay null until SetHeaders
	 * is called, and HttpTask.OpenConnection needs them set.
	 */
	public HttpRequest(HttpTask.MethodType method, String url, long timeOut) {
		mMethod = method;
		mURL = url;
		mSecure = false;
		mVersion = "";
		mContentLength = 0;
		mCompressContent = false;
		mTimeOut = timeOut;
		mConnectionAttempts = 0;
		mLowSpeedLimit = 0;
		mLowSpeedTime = 0;
		mContent = null;
	}

	/**
	 * The body is copied to exactly contentSize bytes, cast to int. If contentSize exceeds
	 * content.length the copy is padded with zeros, so a 3-byte array with size 5 gives 5 bytes
	 * ending in two zeros.
	 */
	public HttpRequest(HttpTask.MethodType method, String url, long timeOut,
			byte[] content, long contentSize) {
		mMethod = method;
		mURL = url;
		mSecure = false;
		mVersion = "";
		mContentLength = (int) contentSize;
		mCompressContent = false;
		mTimeOut = timeOut;
		mConnectionAttempts = 0;
		mLowSpeedLimit = 0;
		mLowSpeedTime = 0;
		mContent = Arrays.copyOf(content, (int) contentSize);
	}

	public void SetURL(String url) {
		mURL = url;
	}

	public void SetSecure(boolean secure) {
		mSecure = secure;
	}

	public void SetVersion(String version) {
		mVersion = version;
	}

	/**
	 * Stores a copy, so later changes to the caller's array do not reach the request, and takes
	 * the length from the array.
	 */
	public void SetContent(byte[] content) {
		mContent = Arrays.copyOf(content, content.length);
		mContentLength = content.length;
	}

	public void SetCompressContent(boolean compressContent) {
		mCompressContent = compressContent;
	}

	public void SetTimeOut(int timeOut) {
		mTimeOut = timeOut;
	}

	public void SetConnectionAttempts(int connectionAttempts) {
		mConnectionAttempts = connectionAttempts;
	}

	public void SetLowSpeedLimit(int lowSpeedLimit) {
		mLowSpeedLimit = lowSpeedLimit;
	}

	public void SetLowSpeedTime(int lowSpeedTime) {
		mLowSpeedTime = lowSpeedTime;
	}

	public void SetHeaders(HttpHeaders headers) {
		mHeaders = new HttpHeaders(headers);
	}

	public void SetHeaders(HttpHeaders.HeaderEntry[] headers) {
		mHeaders = new HttpHeaders(headers);
	}

	public HttpTask.MethodType GetMethod() {
		return mMethod;
	}

	public String GetURL() {
		return mURL;
	}

	public boolean IsSecure() {
		return mSecure;
	}

	public String GetVersion() {
		return mVersion;
	}

	public byte[] GetContent() {
		return mContent;
	}

	public int GetContentLength() {
		return mContentLength;
	}

	public boolean IsCompressContent() {
		return mCompressContent;
	}

	public long GetTimeOut() {
		return mTimeOut;
	}

	public int GetConnectionAttempts() {
		return mConnectionAttempts;
	}

	public int GetLowSpeedLimit() {
		return mLowSpeedLimit;
	}

	public int GetLowSpeedTime() {
		return mLowSpeedTime;
	}

	public HttpHeaders GetHeaders() {
		return mHeaders;
	}

	HttpTask.MethodType mMethod;
	String mURL;
	boolean mSecure;
	String mVersion;
	byte[] mContent;
	HttpHeaders mHeaders;
	int mContentLength;
	boolean mCompressContent;
	long mTimeOut;
	int mConnectionAttempts;
	int mLowSpeedLimit;
	int mLowSpeedTime;
}
