/*
 * Fetches a URL's body as text through one HttpClient and parses it as a single JSON object, so a
 * body that is not an object throws JSONException. The no-argument constructor supplies a default
 * GET client.
 */
package ru.daldatia.assistant.utils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {
	private final HttpClient fHttpClient;
	// constructor
	public JSONParser(HttpClient httpClient) {
		fHttpClient  = httpClient;
	}
	public JSONParser() {
		this(new HttpClient());
	}
	public HttpClient getHttpClient() {
		return fHttpClient;
	}
	public String getStringFromUrl(String url) throws IOException {
		return getHttpClient().readString(url);
	}

	public JSONObject getJSONFromUrl(String url) throws IOException, JSONException {
		return new JSONObject(getStringFromUrl(url));
	}
}
