package com.google.android.gms.analytics;

/**
 * Stand-in for the Google Analytics v4 Tracker (see GoogleAnalytics): it takes the app's settings
 * and screen names and keeps and sends nothing.
 */
public class Tracker {

	Tracker() {
	}

	public void enableAutoActivityTracking(boolean enabled) {
	}

	public void enableExceptionReporting(boolean enable) {
	}

	public void setSampleRate(double sampleRate) {
	}

	public void setSessionTimeout(long sessionTimeout) {
	}

	public void setScreenName(String screenName) {
	}
}
