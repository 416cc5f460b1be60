/*
 * Stand-in for Google Analytics (play-services-analytics that fits this build is not served).
 * It hands out trackers that send nothing.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The tracking id is ignored; the real method binds the tracker to it.
     */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
