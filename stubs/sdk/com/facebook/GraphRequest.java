package com.facebook;

import android.os.Bundle;

import com.facebook.internal.ServerProtocol;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): a Graph API request made
 * over HTTP to the base URL named by the system property "facebook.graph.url". The callback runs
 * on the SDK's executor thread.
 */
public class GraphRequest {
	public static final String GRAPH_URL_PROPERTY = "facebook.graph.url";

	public interface Callback {
		void onCompleted(GraphResponse response);
	}

	public interface GraphJSONObjectCallback {
		void onCompleted(org.json.JSONObject object, GraphResponse response);
	}

	private final AccessToken accessToken;
	private final String graphPath;
	private final Bundle parameters;
	private final Callback callback;

	/**
	 * httpMethod is ignored and every request goes out as a GET, while the Facebook SDK's
	 * GraphRequest sends the method it is given.
	 */
	public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.accessToken = accessToken;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? parameters : new Bundle();
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, "/me", null, HttpMethod.GET,
				response -> callback.onCompleted(response.getJSONObject(), response));
	}

	public void executeAsync() {
		// The callback is called on the executor thread, unlike the Facebook SDK, whose
		// executeAsync delivers it on the main thread.
		FacebookSdk.getExecutor().execute(() -> callback.onCompleted(executeAndWait()));
	}

	private GraphResponse executeAndWait() {
		String base = System.getProperty(GRAPH_URL_PROPERTY);
		if (base == null) {
			return new GraphResponse(null, null, new FacebookRequestError(-1, -1, "No Graph URL: set " + GRAPH_URL_PROPERTY));
		}
		StringBuilder url = new StringBuilder(base).append('/').append(ServerProtocol.getAPIVersion()).append(graphPath).append('?');
		for (String key : parameters.keySet()) {
			url.append(encode(key)).append('=').append(encode(String.valueOf(parameters.get(key)))).append('&');
		}
		if (accessToken != null) {
			url.append("access_token=").append(encode(accessToken.getToken()));
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
			try {
				InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
				return GraphResponse.fromBody(in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : "");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return new GraphResponse(null, null, new FacebookRequestError(-1, -1, e.toString()));
		}
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
