// Stand-in for Google Analytics v4's GoogleAnalytics: nothing is sent anywhere; every hit the app's trackers send
// and every activity start/stop it reports is recorded here for tests.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GoogleAnalytics {
    public static final List<Map<String, String>> hits = new CopyOnWriteArrayList<>();
    public static final List<String> actividades = new CopyOnWriteArrayList<>();
    private static final GoogleAnalytics instancia = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return instancia;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public void reportActivityStart(Activity activity) {
        actividades.add("start " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        actividades.add("stop " + activity.getClass().getSimpleName());
    }
}
