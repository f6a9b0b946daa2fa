/*
 * Collects request parameters in insertion order for HttpAsyncRunner to encode. Adding a key again
 * replaces its value but keeps its first position, because the map is a LinkedHashMap.
 */
package com.rendanex.sdk.util.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpParameters {
	private final Map<String, String> _params = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		_params.put(key, value);
	}

	public void add(String key, int value) {
		_params.put(key, String.valueOf(value));
	}

	/** The parameters form-encoded in the order they were added, e.g. "a=1&b=x+y". */
	String encode() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : _params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// A null value is encoded as an empty one, e.g. "key=".
			String value = entry.getValue() == null ? "" : entry.getValue();
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		return sb.toString();
	}
}
