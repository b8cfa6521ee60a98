// Stand-in for Google Analytics v4's Tracker: send records the hit, with the tracker's id, app name, screen name
// and session timeout, in its own list and in GoogleAnalytics.hits.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {
    public final List<Map<String, String>> hits = new CopyOnWriteArrayList<>();
    private final Map<String, String> campos = new HashMap<>();

    Tracker(String trackingId) {
        campos.put("tid", trackingId);
    }

    public synchronized void setAppName(String appName) {
        campos.put("an", appName);
    }

    public synchronized void setScreenName(String screenName) {
        campos.put("cd", screenName);
    }

    public synchronized void setSessionTimeout(long sessionTimeout) {
        campos.put("sessionTimeout", String.valueOf(sessionTimeout));
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(campos);
        hit.putAll(params);
        hits.add(hit);
        GoogleAnalytics.hits.add(hit);
    }
}
