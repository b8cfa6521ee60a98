/*
 * Firebase Analytics backend holding one shared `FirebaseAnalytics` instance. `init` must run
 * before any logging method, since every one of them dereferences `mFirebaseAnalytics`. Events,
 * screen views and page views are each sent as a single `logEvent` built from a `Bundle`. While a
 * web login is active, user properties are refreshed before each event.
 */
package com.telrofen.estadisticas;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.ui.loginWeb.DatosLoginWeb;

public class FBAnalytics {

    private static FirebaseAnalytics mFirebaseAnalytics;

    public static void init(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * `accion` becomes the Firebase event name. `timeSegundos` and `etiqueta` are mutually
     * exclusive: a nonzero time sends VALUE and drops the label, while time 0 with label "x" sends
     * tag "x".
     */
    public static void evento(String categoria, String accion, String etiqueta, long timeSegundos) {
        Bundle params = new Bundle();
        params.putString("categoria", categoria);
        if (timeSegundos != 0) {
            params.putLong(FirebaseAnalytics.Param.VALUE, timeSegundos);
        } else {
            params.putString("tag", etiqueta);
        }
        // User properties are set before `logEvent` so that this event already carries them.
        if (DatosLoginWeb.isLoggedIn()) {
            agregarDatosLogin();
        }
        mFirebaseAnalytics.logEvent(accion, params);
    }

    private static void agregarDatosLogin() {
        mFirebaseAnalytics.setUserProperty("FirstName", DatosLoginWeb.getFirstName());
        mFirebaseAnalytics.setUserProperty("LastName", DatosLoginWeb.getLastName());
        // Concatenating with "" turns the career level into the `String` that `setUserProperty`
        // requires.
        mFirebaseAnalytics.setUserProperty("CareerLevel", DatosLoginWeb.getCareerLevel() + "");
    }


    public static void screen(Activity activity, String titulo) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, titulo);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    public static void start(Activity activity) {
    }

    public static void stop(Activity activity) {
    }

    public static void pagina(Pagina pagina) {
        Bundle params = new Bundle();
        // `refresh` runs before `periodoStr` is read, so the name uses current document data. With
        // `periodoStr` "A", `cajon` printing "B" and page 5, the screen name is "A/B/5".
        pagina.documento.refresh();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, String.format("%s/%s/%s", pagina.documento.periodoStr, pagina.cajon.toString(), pagina.numeroPagina));
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, "Pagina");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }
}
