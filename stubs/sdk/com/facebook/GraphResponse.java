package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK: a Graph reply, its raw text and either the JSON object it holds
 * or the error it reports.
 */
public final class GraphResponse {
	private final String rawResponse;
	private final JSONObject jsonObject;
	private final FacebookRequestError error;

	GraphResponse(String rawResponse, JSONObject jsonObject, FacebookRequestError error) {
		this.rawResponse = rawResponse;
		this.jsonObject = jsonObject;
		this.error = error;
	}

	/** Parses a reply body: an object with an "error" member is an error, any other object is the result. */
	static GraphResponse fromBody(String body) {
		try {
			JSONObject object = new JSONObject(body);
			JSONObject error = object.optJSONObject("error");
			if (error != null) {
				return new GraphResponse(body, null, new FacebookRequestError(error.optInt("code", -1),
						error.optInt("error_subcode", -1), error.optString("message")));
			}
			return new GraphResponse(body, object, null);
		} catch (JSONException e) {
			return new GraphResponse(body, null, new FacebookRequestError(-1, -1, "Unparsable reply: " + e.getMessage()));
		}
	}

	public String getRawResponse() {
		return rawResponse;
	}

	public JSONObject getJSONObject() {
		return jsonObject;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
