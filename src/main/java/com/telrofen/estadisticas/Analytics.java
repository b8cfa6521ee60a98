/*
 * Fans analytics calls out to Google Analytics and Firebase Analytics, each gated by a
 * Configuracion flag that is read again on every call rather than cached. Each public method
 * forwards the same arguments to whichever backends are enabled. `dimension` reaches only Google
 * Analytics and `pagina` only Firebase, so those two calls do nothing when their single backend is
 * off.
 */
package com.telrofen.estadisticas;

import android.app.Activity;

import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Pagina;

public class Analytics {

    /**
     * `timeSegundos` is autoboxed to the `Long` that `GAnalytics.Events` takes. On this path
     * `usa_google_analytics` has just been checked, so both Google trackers in `Events` receive
     * the hit.
     */
    public static void evento(String categoria, String accion, String etiqueta, long timeSegundos) {
        if (usaGanalytics()) {
            GAnalytics.Events(categoria, accion, etiqueta, timeSegundos);
        }
        if (usaFirebaseAnalytics()) {
            FBAnalytics.evento(categoria, accion, etiqueta, timeSegundos);
        }
    }

    public static void pantalla(String titulo, Activity activity) {
        if (usaGanalytics()) {
            GAnalytics.Screens(titulo);
        }
        if (usaFirebaseAnalytics()) {
            FBAnalytics.screen(activity, titulo);
        }
    }

    public static void iniciar(Activity activity) {
        if (usaGanalytics()) {
            GAnalytics.iniciar(activity);
        }
        if (usaFirebaseAnalytics()) {
            FBAnalytics.start(activity);
        }
    }

    public static void parar(Activity activity) {
        if (usaGanalytics()) {
            GAnalytics.parar(activity);
        }
        if (usaFirebaseAnalytics()) {
            FBAnalytics.stop(activity);
        }
    }

    public static void dimension(String titulo, String dimension) {
        if (usaGanalytics()) {
            GAnalytics.EventsDimensions(titulo, dimension);
        }
    }


    private static boolean usaGanalytics() {
        return Configuracion.usa_google_analytics();
    }

    private static boolean usaFirebaseAnalytics() {
        return Configuracion.usaFirebaseAnalytics();
    }

    /**
     * Only Firebase receives page views. With Firebase off, the page is not recorded anywhere.
     */
    public static void pagina(Pagina pagina) {
        if (usaFirebaseAnalytics()) {
            FBAnalytics.pagina(pagina);
        }

    }
}
