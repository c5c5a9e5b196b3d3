/*
 * Turns a JSON object's top-level fields into a URL-encoded form body and posts it, returning the
 * body that FileUtil.read decodes as UTF-8. The connection is disconnected in finally whether the
 * call returns or throws.
 */
package com.games.gp.sdks.account;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

public class HttpClientUtil {

    /**
     * Posts the object's fields as a UTF-8 form and returns the response body; an HTTP error
     * status or a network failure throws.
     */
    public static String postString(String url, JSONObject params) throws Exception {
        StringBuilder form = new StringBuilder();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (form.length() > 0)
                form.append('&');
            // Example: {"a":"x y","b":2} yields a=x+y&b=2, with the pairs in the order that keys()
            // returns them.
            form.append(URLEncoder.encode(key, "UTF-8")).append('=')
                    .append(URLEncoder.encode(params.optString(key), "UTF-8"));
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            // getInputStream throws for an HTTP error status, so the caller gets an exception, not
            // the error body.
            return FileUtil.read(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }
}
