/*
 * Google Analytics backend that sends every hit to two trackers. One uses the ID from
 * `ga_trackingId_publish88` and always receives the hit. The other uses
 * `Configuracion.ga_tracking_id_UA` and receives it only while `usa_google_analytics` is true.
 * Each tracker is created lazily once, then reused. The static fields are computed when the class
 * is first loaded, so `Configuracion.appContext` and its strings must be ready before the first
 * call. Each hit is also written to the log through `Configuracion.v`.
 */
package com.telrofen.estadisticas;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.telrofen.Configuracion;
import com.telrofen.nativo.R;

public class GAnalytics {

    private static Tracker gaTrackerPublish88;
    private static Tracker gaTrackerClient;
    /**
     * Read once at class load, so later changes to `Configuracion.appContext` are not seen here.
     */
    private static Context context = Configuracion.appContext;

    private static String trackerPublish88 = Configuracion.getString(R.string.ga_trackingId_publish88);
    private static String trackerCliente = Configuracion.ga_tracking_id_UA();
    private static GoogleAnalytics instanceGA = GoogleAnalytics.getInstance(context);


    /**
     * `Category`, `Action`, `Label` and `TimeSegundos` must all be non-null, because the log line
     * concatenates them and calls `toString`.
     */
    public static void Events(String Category, String Action, String Label, Long TimeSegundos) {
        //Coloca evento en publish88
        gaTrackerPublish88 = trackerPublish();
        gaTrackerPublish88.send(new HitBuilders.EventBuilder()
                .setCategory(Category)
                .setAction(Action)
                .setLabel(Label)
                .setValue(TimeSegundos)
                .build());
        if (Configuracion.usa_google_analytics()) {
            gaTrackerClient = trackerCliente();
            gaTrackerClient.send(new HitBuilders.EventBuilder()
                    .setCategory(Category)
                    .setAction(Action)
                    .setLabel(Label)
                    .setValue(TimeSegundos)
                    .build());

        }
        Configuracion.v(Category.concat(" ")
                .concat(Action).concat(" ")
                .concat(Label).concat(" ")
                .concat(TimeSegundos.toString()));

    }

    public static void EventsDimensions(String Screen, String Dimensiones) {
        gaTrackerPublish88 = trackerPublish();
        gaTrackerPublish88.setScreenName(Screen);
        // Custom dimension index 1 carries `Dimensiones` on a screen-view hit for `Screen`.
        gaTrackerPublish88.send(new HitBuilders.AppViewBuilder().setCustomDimension(1, Dimensiones).build());
        if (Configuracion.usa_google_analytics()) {
            gaTrackerClient = trackerCliente();
            gaTrackerClient.setScreenName(Screen);
            gaTrackerClient.send(new HitBuilders.AppViewBuilder().setCustomDimension(1, Dimensiones).build());
        }

        Configuracion.v(Screen.concat(" PD: ").concat(Dimensiones));

    }

    public static void Screens(String Screen) {
        gaTrackerPublish88 = trackerPublish();
        gaTrackerPublish88.setScreenName(Screen);
        // The session timeout is 300 seconds, set on each screen hit for both trackers.
        gaTrackerPublish88.setSessionTimeout(300);
        gaTrackerPublish88.send(new HitBuilders.AppViewBuilder().build());
        if (Configuracion.usa_google_analytics()) {
            gaTrackerClient = trackerCliente();
            gaTrackerClient.setScreenName(Screen);
            gaTrackerClient.setSessionTimeout(300);
            gaTrackerClient.send(new HitBuilders.AppViewBuilder().build());
        }
        Configuracion.v(Screen);

    }

    /**
     * The caller assigns the result back to the same field, so after the first creation this
     * returns the cached tracker unchanged.
     */
    private static Tracker trackerPublish() {
        if (gaTrackerPublish88 == null) {
            gaTrackerPublish88 = instanceGA.newTracker(trackerPublish88);
            gaTrackerPublish88.setAppName(Configuracion.getString(R.string.ga_app_name));
        }
        return gaTrackerPublish88;
    }

    private static Tracker trackerCliente() {
        if (gaTrackerClient == null) {
            gaTrackerClient = instanceGA.newTracker(trackerCliente);
            gaTrackerClient.setAppName(Configuracion.getString(R.string.ga_app_name));
        }
        return gaTrackerClient;
    }

    /**
     * Start and stop reports are expected in pairs per activity, matching its lifecycle.
     */
    public static void iniciar(Activity activity) {
        instanceGA.reportActivityStart(activity);
    }

    public static void parar(Activity activity) {
        instanceGA.reportActivityStop(activity);
    }
}
