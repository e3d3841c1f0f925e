package com.king.hooks;

import javax.net.ssl.SSLContext;

/**
 * Holds the SSL context with pinned certificates for https requests. None is set up, so
 * getSSLContext gives null and connections keep the platform default.
 */
public class CertificateManager {

	private static final CertificateManager sInstance = new CertificateManager();

	public static CertificateManager GetInstance() {
		return sInstance;
	}

	public SSLContext getSSLContext() {
		return mSSLContext;
	}

	private SSLContext mSSLContext;
}
