/*
 * Stand-in for the fxlib utility library (no registry serves it): plain HTTP with
 * HttpURLConnection. "post" sends the form body, "get" appends it as the query.
 */
package com.fxlib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class FJHttp {
    private static final int TIMEOUT = 15000;

    public static String request(String url, Map<String, String> params, String method) throws IOException {
        return request(url, praseMap(params, "UTF-8"), method);
    }

    public static String request(String url, String body, String method) throws IOException {
        boolean post = "post".equalsIgnoreCase(method);
        if (!post && body != null && body.length() > 0)
            url += (url.indexOf('?') < 0 ? "?" : "&") + body;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (post) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) != -1)
                buf.write(b, 0, n);
            in.close();
            return buf.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    public static String praseMap(Map<String, String> params, String charset) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() > 0)
                sb.append('&');
            String value = e.getValue() == null ? "" : e.getValue();
            sb.append(URLEncoder.encode(e.getKey(), charset)).append('=').append(URLEncoder.encode(value, charset));
        }
        return sb.toString();
    }
}
