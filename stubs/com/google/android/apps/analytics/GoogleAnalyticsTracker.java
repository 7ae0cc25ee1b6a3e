// Stand-in for the analytics service's client (no package serves it): it keeps the tracked
// events and, on dispatch, logs them under the tag "GoogleAnalyticsTracker" and clears them.
package com.google.android.apps.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

    private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

    private final List<String> mEvents = new ArrayList<String>();

    public static GoogleAnalyticsTracker getInstance() {
	return INSTANCE;
    }

    public synchronized void trackEvent(String category, String action, String label, int value) {
	mEvents.add(category + "/" + action + "/" + label + "/" + value);
    }

    public synchronized boolean dispatch() {
	for (String event : mEvents) {
	    Log.i("GoogleAnalyticsTracker", event);
	}
	mEvents.clear();
	return true;
    }
}
