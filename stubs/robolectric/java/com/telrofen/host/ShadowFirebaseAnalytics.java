// Stand-in's record for Firebase Analytics under Robolectric: the real FirebaseAnalytics still runs (its local
// measurement sends nothing here); each event and user property the app gives it is also recorded for tests.
package com.telrofen.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Bundle;
import com.google.firebase.analytics.FirebaseAnalytics;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(FirebaseAnalytics.class)
public class ShadowFirebaseAnalytics {
    /** Each event's parameters, with its name under "evento". */
    public static final List<Bundle> eventos = new CopyOnWriteArrayList<>();
    public static final Map<String, String> propiedades = new ConcurrentHashMap<>();
    @RealObject private FirebaseAnalytics real;

    @Implementation
    public void logEvent(String nombre, Bundle parametros) {
        Bundle registro = new Bundle(parametros);
        registro.putString("evento", nombre);
        eventos.add(registro);
        reflector(Real.class, real).logEvent(nombre, parametros);
    }

    @Implementation
    public void setUserProperty(String nombre, String valor) {
        propiedades.put(nombre, valor);
        reflector(Real.class, real).setUserProperty(nombre, valor);
    }

    @ForType(FirebaseAnalytics.class)
    interface Real {
        @Direct
        void logEvent(String nombre, Bundle parametros);

        @Direct
        void setUserProperty(String nombre, String valor);
    }
}
