/*
 * Fetches one URL with Apache HttpClient and streams the body into the target file. A
 * DownloadRequestInterceptor built from this task is registered on each client, and it can read
 * the package-visible monitor field. getAppliedUri recovers the full URI from a wrapped request.
 */
package com.unity3d.plugin.downloader.interceptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;

/**
 * Downloads one URL to a file; each request it sends is reported to its monitor.
 */
public class DownloadTask {
	final RequestMonitor monitor;
	private final String url;
	private final File target;

	public DownloadTask(String url, File target, RequestMonitor monitor) {
		this.url = url;
		this.target = target;
		this.monitor = monitor;
	}

	/**
	 * The request's full URI: the client hands interceptors a wrapper whose URI is only the path.
	 */
	static String getAppliedUri(HttpUriRequest request) {
		if (request instanceof RequestWrapper) {
			HttpRequest original = ((RequestWrapper) request).getOriginal();
			if (original instanceof HttpUriRequest) {
				return ((HttpUriRequest) original).getURI().toString();
			}
		}
		return request.getURI().toString();
	}

	public void run() throws IOException {
		DefaultHttpClient client = new DefaultHttpClient();
		// The interceptor receives this task itself, which gives it access to monitor and the URL.
		client.addRequestInterceptor(new DownloadRequestInterceptor(this));
		try {
			HttpResponse response = client.execute(new HttpGet(url));
			// Any status other than 200 throws before the target is opened, so an error leaves an
			// existing file as it was.
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + " for " + url);
			}
			OutputStream out = new FileOutputStream(target);
			try {
				response.getEntity().writeTo(out);
			} finally {
				out.close();
			}
		} finally {
			// A new client is made for each run, and its connections are shut down even when
			// execute or the write throws.
			client.getConnectionManager().shutdown();
		}
	}
}
