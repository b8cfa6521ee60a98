/*
 * Checks that ActividadDeFragmento and ActividadDeFragmentoPF host the widget fragment named by a
 * class extra, together with that fragment's own extra. Saved issue "1" is opened first so the
 * effect, article and page rows exist. The alojar helper starts a host, finds the fragment tagged
 * "fragmento" and asserts it is resumed with a view. The tests cover every fragment form, the
 * tap-on-text menu and recreation. They also check that calendar events survive a detach/attach
 * and that the web progress dialog closes on removal. The last test shows the RSS views still
 * build when a section URL or the data URL is null.
 */
package com.telrofen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.j256.ormlite.stmt.UpdateBuilder;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.EfectoDato;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.host.Anfitrion;
import com.telrofen.nativo.R;
import com.telrofen.ui.pager.EjemplarGuardado;
import com.telrofen.ui.widget.FragmentoCalendario;
import com.telrofen.ui.widget.FragmentoGaleria;
import com.telrofen.ui.widget.FragmentoRSS_SP;
import com.telrofen.ui.widget.FragmentoRSS_TB;
import com.telrofen.ui.widget.FragmentoTapOnText;
import com.telrofen.ui.widget.FragmentoVideo;
import com.telrofen.ui.widget.FragmentoWeb;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActividadDeFragmentoTest {

    private final Anfitrion anfitrion = new Anfitrion();

    @Before
    public void servidor() {
        ServidorStub.iniciar();
        // Every media source reports 5000 ms of duration and no preparation delay, so the video
        // fragment can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @Test
    public void alojaElFragmentoQueSeLePideConSusExtras() throws Exception {
        EjemplarGuardado.abrir(anfitrion, "1"); // los llamadores son el lector y sus diálogos
        // The first RSS-type effect of the saved issue; the calendar id below is found the same
        // way.
        long rss = DatabaseHelper.get(Efecto.class).queryForEq("tipo", Efecto.TipoEfecto.RSS.tipo).get(0).idEfecto;
        long calendario = DatabaseHelper.get(Efecto.class).queryForEq("tipo", Efecto.TipoEfecto.CALENDAR.tipo).get(0).idEfecto;
        // Each row gives the host activity, the fragment class, the extra's key and its value,
        // which is a Long or a String.
        Object[][] formas = {
                {ActividadDeFragmento.class, FragmentoWeb.class, "FragmentoWeb.URL", "https://api.revista.example/web/enlace.html"},
                {ActividadDeFragmento.class, FragmentoVideo.class, "EXTRA_ELEMENTO", 70032L},
                {ActividadDeFragmento.class, FragmentoGaleria.class, "EXTRA_ARTICULO", 80003L},
                {ActividadDeFragmentoPF.class, FragmentoRSS_TB.class, "EXTRA_EFECTO", rss},
                {ActividadDeFragmentoPF.class, FragmentoCalendario.class, "EXTRA_EFECTO", calendario},
                {ActividadDeFragmento.class, FragmentoTapOnText.class, "EXTRA_ARTICULO", 80001L}};
        Activity actividad = null;
        for (Object[] forma : formas) {
            // Each host reads the fragment class under its own EXTRA_CLASS key, so the key follows
            // the row's activity.
            Intent intent = new Intent().putExtra(forma[0] == ActividadDeFragmento.class ? ActividadDeFragmento.EXTRA_CLASS : ActividadDeFragmentoPF.EXTRA_CLASS, (Class<?>) forma[1]);
            if (forma[3] instanceof Long)
                intent.putExtra((String) forma[2], (Long) forma[3]);
            else
                intent.putExtra((String) forma[2], (String) forma[3]);
            // Every row starts a new host; after the loop actividad is the last one, the
            // tap-on-text host used below.
            actividad = anfitrion.iniciar(((Class<?>) forma[0]).asSubclass(Activity.class), intent);
            Fragment f = ((FragmentActivity) actividad).getSupportFragmentManager().findFragmentByTag("fragmento");
            // The failure message is the fragment class, so a failing row is identifiable.
            assertTrue(forma[1] + "", ((Class<?>) forma[1]).isInstance(f) && f.isResumed() && f.getView() != null);
        }
        // La forma alojada del tap-on-text ofrece su menú: agrandar recuerda el tamaño
        assertTrue(shadowOf(actividad).getOptionsMenu().findItem(R.id.boton_agrandar).isVisible());
        shadowOf(actividad).clickMenuItem(R.id.boton_agrandar);
        // One tap on enlarge from the default 0 leaves a font offset of 1.
        assertEquals(1, Configuracion.getPreferenciaInt(R.string.pref_font_offset, 0));
        shadowOf(actividad).clickMenuItem(R.id.compartir_lectura_comoda);
        assertNotNull(Anfitrion.dialogo().findViewById(R.id.lectura_comoda_compartir_correo));
        // Recreated, as after a rotation: the restored fragment alone, back in its container
        actividad.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated activity is a new instance, taken from the top of the stack.
        FragmentActivity nueva = (FragmentActivity) anfitrion.arriba();
        List<Fragment> fragmentos = nueva.getSupportFragmentManager().getFragments();
        // Exactly one fragment means the restored one was not joined by a second, freshly added
        // copy; its view must sit in contenedorFragmento.
        assertTrue(nueva != actividad && fragmentos.size() == 1 && fragmentos.get(0) instanceof FragmentoTapOnText
                && fragmentos.get(0).isResumed() && fragmentos.get(0).getView().getParent() == nueva.findViewById(R.id.contenedorFragmento));
    }

    @Test
    public void losFragmentosRehacenSuVistaYLaSueltan() throws Exception {
        EjemplarGuardado.abrir(anfitrion, "1");
        long calendario = DatabaseHelper.get(Efecto.class).queryForEq("tipo", Efecto.TipoEfecto.CALENDAR.tipo).get(0).idEfecto;
        Fragment f = alojar(ActividadDeFragmentoPF.class, FragmentoCalendario.class, "EXTRA_EFECTO", calendario);
        // Events load asynchronously; a count of 0 means the adapter is not set yet.
        assertTrue(anfitrion.esperar(() -> eventos(f) > 0, 5000));
        int eventos = eventos(f);
        f.getParentFragmentManager().beginTransaction().detach(f).commitNow();
        f.getParentFragmentManager().beginTransaction().attach(f).commitNow(); // de vuelta de la pila: la misma instancia
        assertTrue(anfitrion.esperar(() -> eventos(f) > 0, 5000));
        // After reattaching, the count equals the count before, so rebuilding the view does not
        // duplicate events.
        assertEquals(eventos, eventos(f));

        Fragment web = alojar(ActividadDeFragmento.class, FragmentoWeb.class, "FragmentoWeb.URL", "https://api.revista.example/web/enlace.html");
        WebView vistaWeb = (WebView) web.getView(); // un enlace tocado se carga una vez: el cliente dice que lo cargó
        // True means the web view client handled the tapped link itself.
        assertTrue(shadowOf(vistaWeb).getWebViewClient().shouldOverrideUrlLoading(vistaWeb, "https://api.revista.example/web/sitio.html"));
        // The newest dialog is the one shown while the link loads.
        Dialog progreso = ShadowDialog.getLatestDialog();
        web.getParentFragmentManager().beginTransaction().remove(web).commitNow(); // el usuario sale antes de los cuatro segundos
        // Removing the fragment must dismiss that dialog.
        assertFalse(progreso.isShowing());
    }

    @Test
    public void elRssMuestraSusEntradasConSeccionesOUrlFaltantes() throws Exception {
        EjemplarGuardado.abrir(anfitrion, "1");
        long rss = DatabaseHelper.get(Efecto.class).queryForEq("tipo", Efecto.TipoEfecto.RSS.tipo).get(0).idEfecto;
        ViewPager tablero = (ViewPager) alojar(ActividadDeFragmentoPF.class, FragmentoRSS_TB.class, "EXTRA_EFECTO", rss).getView();
        assertTrue(anfitrion.esperar(() -> tablero.getAdapter() != null && tablero.getAdapter().getCount() == 1, 5000)); // tres noticias

        UpdateBuilder<Pagina, Long> sinUrl = DatabaseHelper.get(Pagina.class).updateBuilder();
        // Page 500101 loses its section URL.
        sinUrl.updateColumnValue("pagSeccionUrl", null).where().eq("idPagina", 500101L); // su sección no trae url
        sinUrl.update();
        // alojar's assertion is the check here: the fragment must still reach resumed with a view.
        alojar(ActividadDeFragmento.class, FragmentoRSS_SP.class, "EXTRA_EFECTO", rss);

        UpdateBuilder<EfectoDato, Long> sinDato = DatabaseHelper.get(EfectoDato.class).updateBuilder();
        // Every data row of this RSS effect loses its URL.
        sinDato.updateColumnValue("url", null).where().eq("efecto_id", rss);
        sinDato.update();
        alojar(ActividadDeFragmentoPF.class, FragmentoRSS_TB.class, "EXTRA_EFECTO", rss);
    }

    /**
     * Starts the given host with the fragment class and one Long or String extra, and returns the
     * fragment once it is resumed with a view.
     */
    private Fragment alojar(Class<? extends Activity> actividad, Class<?> fragmento, String extra, Object valor) {
        Intent intent = new Intent().putExtra(actividad == ActividadDeFragmento.class ? ActividadDeFragmento.EXTRA_CLASS : ActividadDeFragmentoPF.EXTRA_CLASS, fragmento);
        intent = valor instanceof Long ? intent.putExtra(extra, (Long) valor) : intent.putExtra(extra, (String) valor);
        Fragment f = ((FragmentActivity) anfitrion.iniciar(actividad, intent)).getSupportFragmentManager().findFragmentByTag("fragmento");
        assertTrue(fragmento + "", fragmento.isInstance(f) && f.isResumed() && f.getView() != null);
        return f;
    }

    /**
     * Returns 0 while the list has no adapter, so it can be polled before the events load.
     */
    private static int eventos(Fragment calendario) {
        ListView lista = calendario.getView().findViewById(R.id.listView_eventos);
        return lista.getAdapter() == null ? 0 : lista.getAdapter().getCount();
    }
}
