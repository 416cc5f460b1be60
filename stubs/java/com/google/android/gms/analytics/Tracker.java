/*
 * Stand-in for Google Analytics' Tracker: it keeps the screen name that it is given and sends
 * no hit anywhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Drops the hit; the real tracker sends it.
     */
    public void send(Map<String, String> hit) {
    }
}
