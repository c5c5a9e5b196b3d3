/*
 * Apache HttpClient request interceptor that tells its download task's monitor which URI an
 * outgoing request applies to, but only when that monitor exists, is monitoring, and the request
 * is an HttpUriRequest.
 */
package com.unity3d.plugin.downloader.interceptor;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

final class DownloadRequestInterceptor implements HttpRequestInterceptor {

	final DownloadTask owner;
	
	DownloadRequestInterceptor(DownloadTask owner) { 
		this.owner = owner;
	}
	
	@Override
	public void process(HttpRequest request, HttpContext context) {
		RequestMonitor monitor = owner.monitor;

		if ( monitor != null && monitor.isMonitored() && request instanceof HttpUriRequest) { 
			monitor.setMonitoredUrl(DownloadTask.getAppliedUri((HttpUriRequest) request));
		}
	}
}
