/*
 * Performs one HTTP request per call on a new thread. request starts the thread, and send builds
 * the URL or form body from HttpParameters. send then reads the whole reply as UTF-8 and
 * disconnects. The body or the IOException goes to the listener from that same thread. Replies
 * with a status of 400 or more still deliver their body.
 */
package com.rendanex.sdk.util.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpAsyncRunner {

	/**
	 * Sends the request on a thread of its own. POST sends the parameters form-encoded, GET appends
	 * them to the URL. The reply body goes to onComplete (null when it is empty); a failed
	 * connection goes to onIOException.
	 */
	public static void request(final String url, final HttpParameters params, final String method,
			final HttpRequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String body;
				try {
					body = send(url, params, method);
				} catch (IOException e) {
					listener.onIOException(e);
					return;
				}
				listener.onComplete(body);
			}
		}).start();
	}

	private static String send(String url, HttpParameters params, String method) throws IOException {
		String query = params.encode();
		// Only "POST", in any case, sends a body; any other method string is sent as GET.
		boolean isPost = "POST".equalsIgnoreCase(method);
		if (!isPost && query.length() > 0) {
			// Joins with "&" when the URL already has a query, e.g. "a?x=1" plus "b=2" gives
			// "a?x=1&b=2".
			url += (url.contains("?") ? "&" : "?") + query;
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(isPost ? "POST" : "GET");
			if (isPost) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes(StandardCharsets.UTF_8));
				out.close();
			}
			// The error stream can be null, and then onComplete receives null.
			InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			for (int n; (n = in.read(chunk)) > 0;) {
				buffer.write(chunk, 0, n);
			}
			in.close();
			String body = buffer.toString("UTF-8");
			// An empty body is reported as null, the same as a missing one.
			return body.isEmpty() ? null : body;
		} finally {
			conn.disconnect();
		}
	}
}
