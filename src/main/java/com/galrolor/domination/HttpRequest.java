/*
 * Sends one form-encoded POST with 15-second connect and read timeouts, writes param as UTF-8 and
 * collects the whole response body in memory before decoding it as UTF-8. Every exception is
 * logged with the URL and becomes an empty string.
 */
package com.galrolor.domination;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {

	/**
	 * Posts param as a form body; returns the response body, or "" on any failure.
	 */
	public static String sendPost(String url, String param) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(param.getBytes("UTF-8"));
			out.close();
			// getInputStream throws for a 4xx or 5xx status, so an HTTP error also ends in the
			// catch and returns "".
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			Log.e("HttpRequest", "sendPost failed: " + url, e);
			return "";
		}
	}
}
