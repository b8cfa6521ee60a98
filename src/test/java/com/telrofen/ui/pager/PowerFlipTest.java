/*
 * Checks that turning the reader to landscape opens the effect tied to the current drawer. The
 * effect is either its own activity, for the map, or a fragment tagged "fragmento" that is resumed
 * and has a view. The first test goes through six drawers, each time turning to portrait, moving
 * to the drawer and turning to landscape. The second opens the reader directly in landscape and
 * looks for the RSS analytics hit that carries the edition's period. Orientation is changed
 * through Robolectric qualifiers plus a direct onConfigurationChanged call, and @After restores
 * portrait.
 */
package com.telrofen.ui.pager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.host.Anfitrion;
import com.telrofen.ui.widget.ActividadMapa;
import com.telrofen.ui.widget.FragmentoCalendario;
import com.telrofen.ui.widget.FragmentoGaleria;
import com.telrofen.ui.widget.FragmentoRSS_SP;
import com.telrofen.ui.widget.FragmentoVideo;
import com.telrofen.ui.widget.FragmentoWeb;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerFlipTest {

    private final Anfitrion anfitrion = new Anfitrion();

    @Before
    public void servidor() {
        ServidorStub.iniciar();
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @After
    public void vertical() {
        RuntimeEnvironment.setQualifiers("+port");
    }

    @Test
    public void alGirarAHorizontalElCajonAbreSuEfecto() throws Exception {
        // Each row pairs a drawer label with the class expected in landscape.
        Object[][] efectos = {
                {"2", FragmentoVideo.class}, {"3", FragmentoGaleria.class}, {"4", FragmentoWeb.class},
                {"5", FragmentoRSS_SP.class}, {"6", ActividadMapa.class}, {"7", FragmentoCalendario.class}};
        VistaDocumento lector = EjemplarGuardado.abrir(anfitrion, "1");
        for (Object[] efecto : efectos) {
            // Turning back to portrait first makes every landscape turn a real change.
            girar(lector, "+port");
            lector.gotoPage((String) efecto[0]);
            // The drawer is compared by its text form with the label just requested.
            anfitrion.esperar(() -> lector.pagina.cajon.toString().equals(efecto[0]), 3000);
            girar(lector, "+land");
            assertTrue("cajón " + efecto[0], anfitrion.esperar(() -> muestra(anfitrion.arriba(), (Class<?>) efecto[1]), 5000));
        }
    }

    @Test
    public void unLectorQueAbreEnHorizontalMuestraElEfectoDeSuCajon() throws Exception {
        VistaDocumento.periodoD = null; // a new process: no reader has shown a page in portrait yet
        // hits is a static list filled by the analytics calls, cleared so only this reader's hits
        // are searched.
        GoogleAnalytics.hits.clear();
        RuntimeEnvironment.setQualifiers("+land");
        EjemplarGuardado.abrir(anfitrion, "5");
        assertTrue(anfitrion.esperar(() -> muestra(anfitrion.arriba(), FragmentoRSS_SP.class), 5000));
        String periodo = DatabaseHelper.get(Documento.class).queryForId(EjemplarGuardado.ID).periodoStr;
        boolean conPeriodo = false;
        for (Map<String, String> hit : GoogleAnalytics.hits)
            conPeriodo |= "rss".equals(hit.get("ea")) && hit.get("el").contains("/" + periodo + "/cajon/");
        assertTrue(GoogleAnalytics.hits.toString(), conPeriodo);
    }

    private void girar(VistaDocumento lector, String orientacion) {
        RuntimeEnvironment.setQualifiers(orientacion);
        // The activity is not recreated; the reader's own handler receives the new configuration.
        lector.onConfigurationChanged(lector.getResources().getConfiguration());
    }

    private static boolean muestra(Activity arriba, Class<?> clase) {
        if (clase.isInstance(arriba))
            return true;
        if (!(arriba instanceof FragmentActivity))
            return false;
        Fragment f = ((FragmentActivity) arriba).getSupportFragmentManager().findFragmentByTag("fragmento");
        // A fragment that was added but is not yet resumed or has no view does not count as shown.
        return clase.isInstance(f) && f.isResumed() && f.getView() != null;
    }
}
