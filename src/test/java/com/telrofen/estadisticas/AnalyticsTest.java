/*
 * Sends a screen, an event and a custom dimension through Analytics between iniciar and parar,
 * then checks what reached each backend. Hits recorded by the GoogleAnalytics test double are
 * compared with the expected list, and so are its activity start/stop calls. Events and user
 * properties come from the Firebase shadow. Parameters from the stub server switch Google
 * Analytics on and supply the second tracking id. The saved web login supplies the user
 * properties.
 */
package com.telrofen.estadisticas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.telrofen.Configuracion;
import com.telrofen.Parametros;
import com.telrofen.host.Anfitrion;
import com.telrofen.host.ShadowFirebaseAnalytics;
import com.telrofen.ui.loginWeb.DatosLoginWeb;
import com.telrofen.web.TaskObtenerParametros;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
@Config(shadows = ShadowFirebaseAnalytics.class)
public class AnalyticsTest {

    @Test
    public void llegaAGoogleAnalyticsYAFirebaseConElUsuarioDelLoginWeb() {
        ServidorStub.iniciar();
        ServidorStub.reiniciar();
        Configuracion.cargarConfiguracion(RuntimeEnvironment.getApplication());
        new TaskObtenerParametros().execute(); // the server turns both on
        // Waits up to 5 s until the fetched parameters have enabled Google Analytics and set the
        // second tracker id.
        new Anfitrion().esperar(() -> Parametros.get().isUsa_google_analytics() && "UA-000000-1".equals(Configuracion.ga_tracking_id_UA()), 5000);
        DatosLoginWeb.guardarDatosLogin(3, "Ana", "Ruiz");
        Activity rack = Robolectric.buildActivity(Activity.class).get();

        Analytics.iniciar(rack);
        Analytics.pantalla("Home Screen", rack);
        Analytics.evento("aplicacion", "inicio", "rack", 0L);
        Analytics.dimension("revista/cajon/1/pagina/1", "2024-05-01");
        Analytics.parar(rack);

        List<String> hits = new ArrayList<>();
        // Each hit becomes "tid t cd ea cd1" so order and fields compare as strings; an absent key
        // prints as null.
        for (Map<String, String> h : GoogleAnalytics.hits) hits.add(h.get("tid") + " " + h.get("t") + " " + h.get("cd") + " " + h.get("ea") + " " + h.get("cd1"));
        // Two tracker ids, so each of the three calls yields a pair of hits: 3 × 2 = 6. The event
        // reuses the screen name set earlier, and the dimension is sent as a screenview carrying
        // cd1.
        assertEquals(Arrays.asList("UA-00000000-1 screenview Home Screen null null", "UA-000000-1 screenview Home Screen null null",
                "UA-00000000-1 event Home Screen inicio null", "UA-000000-1 event Home Screen inicio null",
                "UA-00000000-1 screenview revista/cajon/1/pagina/1 null 2024-05-01", "UA-000000-1 screenview revista/cajon/1/pagina/1 null 2024-05-01"), hits);
        // Only iniciar and parar reach the activity reporting.
        assertEquals(Arrays.asList("start Activity", "stop Activity"), GoogleAnalytics.actividades);
        List<String> eventos = new ArrayList<>();
        // Screen views carry screen_name; other events fall back to tag.
        for (Bundle b : ShadowFirebaseAnalytics.eventos) eventos.add(b.getString("evento") + " " + b.getString("screen_name", b.getString("tag")));
        // Firebase gets the screen and the event, but nothing for the dimension.
        assertEquals(Arrays.asList("screen_view Home Screen", "inicio rack"), eventos);
        // From guardarDatosLogin(3, "Ana", "Ruiz"): the first name, and the level 3 as a string.
        assertEquals("Ana", ShadowFirebaseAnalytics.propiedades.get("FirstName"));
        assertEquals("3", ShadowFirebaseAnalytics.propiedades.get("CareerLevel"));
    }
}
