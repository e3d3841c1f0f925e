package com.facebook;

/** Stand-in for the Facebook SDK: the HTTP method of a Graph request. */
public enum HttpMethod {
	GET
}
