package com.google.android.gms.analytics;

/**
 * Stand-in for the Google Analytics v4 Tracker (see GoogleAnalytics): it keeps its settings and
 * the last screen name in memory and sends nothing anywhere.
 */
public class Tracker {

	private final String trackingId;
	private boolean autoActivityTracking;
	private boolean exceptionReporting;
	private double sampleRate = 100.0d;
	private long sessionTimeout = 30;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableAutoActivityTracking(boolean enabled) {
		autoActivityTracking = enabled;
	}

	public void enableExceptionReporting(boolean enable) {
		exceptionReporting = enable;
	}

	public void setSampleRate(double sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setSessionTimeout(long sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public String getTrackingId() {
		return trackingId;
	}

	public String getScreenName() {
		return screenName;
	}
}
