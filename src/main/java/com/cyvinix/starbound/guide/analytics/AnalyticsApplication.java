/*
 * Builds the analytics tracker from the global_tracker XML on the first request and returns that
 * same instance afterwards; the method is synchronized so that only one tracker is ever created.
 */
package com.cyvinix.starbound.guide.analytics;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.cyvinix.starbound.guide.R;

/**
 * The app's Application; it gives every screen the same analytics Tracker.
 */
public class AnalyticsApplication extends Application {

    private Tracker mTracker;

    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
