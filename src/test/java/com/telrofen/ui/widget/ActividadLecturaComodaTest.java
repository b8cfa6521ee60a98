/*
 * Opens saved issue 1 in VistaDocumento and reaches ActividadLecturaComoda through the floating
 * button and its launch button. It then checks the article titles, the editorial's audio across
 * page changes, and mail sharing of the page image. The servidor setup starts the stub and makes
 * every ShadowMediaPlayer report a 5000 ms duration and react to wrong-state calls as a device
 * does.
 */
package com.telrofen.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.telrofen.host.Anfitrion;
import com.telrofen.nativo.R;
import com.telrofen.ui.pager.EjemplarGuardado;
import com.telrofen.ui.pager.VistaDocumento;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // the button's circular reveal ends only under the legacy animator shadow
public class ActividadLecturaComodaTest {

    /**
     * Helper used to open the issue, wait for views and activities, and read screen texts.
     */
    private final Anfitrion anfitrion = new Anfitrion();

    @Before
    public void servidor() {
        ServidorStub.iniciar();
        // Every source reports a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((p, sombra) -> sombra.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)); // como el de un dispositivo
    }

    @Test
    public void elBotonFlotanteAbreLosArticulosDeLaPagina() throws Exception {
        VistaDocumento lector = EjemplarGuardado.abrir(anfitrion, "1");
        View fab = lector.findViewById(R.id.fab_lectura_comoda);
        // The floating button must be shown first; tapping it reveals the launch button, which
        // opens ActividadLecturaComoda.
        assertTrue(anfitrion.esperar(fab::isShown, 3000));
        fab.performClick();
        View boton = lector.findViewById(R.id.boton_lanzar_lectura_comoda);
        assertTrue(anfitrion.esperar(boton::isShown, 3000));
        boton.performClick();
        ActividadLecturaComoda lectura = anfitrion.esperarActividad(ActividadLecturaComoda.class, 5000);
        assertNotNull(lectura);
        // The failure message prints every text on screen; the test waits for all three article
        // titles.
        assertTrue(anfitrion.textos().toString(), anfitrion.esperar(() -> anfitrion.textos().contains("Editorial")
                && anfitrion.textos().contains("Entrevista") && anfitrion.textos().contains("Lo que trae este número"), 5000));
        // el audio del editorial se detiene al pasar de artículo y vuelve a sonar al tocarlo otra vez
        ViewPager pager = lectura.findViewById(R.id.pager);
        // Takes the fragment the adapter gives for position 0 and uses its view.
        View editorial = ((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
        editorial.findViewById(R.id.audio_lectura_comoda).performClick();
        // The first tap starts the audio and shows its progress.
        assertEquals(View.VISIBLE, editorial.findViewById(R.id.progreso_audio_lectura_comoda).getVisibility());
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        editorial.findViewById(R.id.audio_lectura_comoda).performClick();
        editorial.findViewById(R.id.audio_lectura_comoda).performClick(); // suena: este toque lo pausa
        // The pause leaves the progress invisible.
        assertEquals(View.INVISIBLE, editorial.findViewById(R.id.progreso_audio_lectura_comoda).getVisibility());
        lectura.findViewById(R.id.compartir_lectura_comoda).performClick();
        // Empties the queue so the next started activity is the one from the mail option.
        shadowOf(lectura.getApplication()).clearNextStartedActivities();
        Anfitrion.dialogo().findViewById(R.id.lectura_comoda_compartir_correo).performClick();
        Intent correo = shadowOf(lectura.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Opens the attached stream through the content resolver; it must decode to a bitmap.
        try (InputStream imagen = lectura.getContentResolver().openInputStream(correo.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertNotNull(BitmapFactory.decodeStream(imagen)); // the page's image, as the reader's own share sends it
        }
    }
}
