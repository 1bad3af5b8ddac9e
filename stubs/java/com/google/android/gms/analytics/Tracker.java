// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), which is not served
// here: it keeps the screen name and the hits sent to it, in memory only.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private String screenName;
    private final List<Map<String, String>> hits = new ArrayList<>();

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Keeps the hit together with the screen name set at the time ("&cd"). */
    public void send(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<>(hit);
        sent.put("&cd", screenName);
        hits.add(sent);
    }
}
