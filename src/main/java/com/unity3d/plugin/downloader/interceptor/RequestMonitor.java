package com.unity3d.plugin.downloader.interceptor;

/**
 * Holds the URL of the last request a download made, while monitoring is on.
 */
public class RequestMonitor {
	private volatile boolean monitored;
	private volatile String monitoredUrl;

	public RequestMonitor(boolean monitored) {
		this.monitored = monitored;
	}

	public boolean isMonitored() {
		return monitored;
	}

	public void setMonitoredUrl(String url) {
		monitoredUrl = url;
	}

	public String getMonitoredUrl() {
		return monitoredUrl;
	}
}
