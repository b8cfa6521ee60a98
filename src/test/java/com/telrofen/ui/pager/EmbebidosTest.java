/*
 * Opens stored edition 5001 and goes drawer by drawer through the embedded elements built with its
 * pages. These are scrolling and disabled pagers, audio play/pause and focus loss, a video whose
 * overlay hides on touch, zipped and web pages in WebViews, layer switching with a layer video, a
 * looping slideshow, and a 3D image switcher that is dragged, flung, detached and reattached. Then
 * one slideshow is made autoplay and the audio and panorama files are deleted, so that revisiting
 * the pages shows them once they download again. embebido only moves to a drawer when the wanted
 * view is missing or hidden.
 */
package com.telrofen.ui.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import com.j256.ormlite.stmt.UpdateBuilder;

import com.telrofen.host.Anfitrion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.nativo.R;
import com.telrofen.ui.widget.VistaGotoLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmbebidosTest {

    private final Anfitrion anfitrion = new Anfitrion();
    /**
     * Set by the test before any helper below reads it.
     */
    private VistaDocumento lector;

    @Before
    public void servidor() {
        ServidorStub.iniciar();
        // Every MediaPlayer reports a 5000 ms duration and no preparation delay, so audio and
        // video become ready without real media.
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @Test
    public void losElementosEmbebidosSeConstruyenConLaPagina() throws Exception {
        lector = EjemplarGuardado.abrir(anfitrion, "2");
        ViewPager scroll = (ViewPager) ((ViewGroup) embebido("2", 70011)).getChildAt(0);
        assertEquals(2, scroll.getAdapter().getCount());
        assertTrue(scroll.isEnabled());
        // Element 70036 in drawer 9 builds its pager disabled, unlike 70011.
        assertFalse(((ViewGroup) embebido("9", 70036)).getChildAt(0).isEnabled());

        View audio = embebido("3", 70017);
        // The audio view becomes visible only once its player is ready.
        assertTrue(anfitrion.esperar(() -> audio.getVisibility() == View.VISIBLE, 5000));
        audio.findViewById(R.id.imagen_play).performClick();
        // The progress view is visible while playing and invisible while paused; each click
        // toggles between the two.
        assertEquals(View.VISIBLE, audio.findViewById(R.id.progreso).getVisibility());
        audio.findViewById(R.id.imagen_play).performClick();
        assertEquals(View.INVISIBLE, audio.findViewById(R.id.progreso).getVisibility());
        audio.findViewById(R.id.imagen_play).performClick(); // otra app toma el audio para siempre: se pausa y vuelve a sonar al tocarlo
        // Fires the focus listener from the last focus request with a permanent loss, as if
        // another app had taken the audio.
        shadowOf((AudioManager) lector.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(View.INVISIBLE, audio.findViewById(R.id.progreso).getVisibility());
        audio.findViewById(R.id.imagen_play).performClick();
        assertEquals(View.VISIBLE, audio.findViewById(R.id.progreso).getVisibility());
        ViewGroup video = (ViewGroup) embebido("3", 70018);
        // The video view gets its second child, an overlay, once it is prepared; a touch on the
        // player hides that overlay.
        assertTrue(anfitrion.esperar(() -> video.getChildCount() == 2, 2000));
        assertEquals(View.VISIBLE, video.getChildAt(1).getVisibility());
        tocar(video.getChildAt(0), MotionEvent.ACTION_DOWN, 10);
        assertEquals(View.GONE, video.getChildAt(1).getVisibility());

        WebView zip = web(embebido("4", 70019));
        // String.valueOf turns a still-null URL into "null", so endsWith does not throw while the
        // zip is unpacked.
        assertTrue(anfitrion.esperar(() -> String.valueOf(shadowOf(zip).getLastLoadedUrl()).endsWith("unzipped/index.html"), 5000)); // su css/ va sin entrada de carpeta
        WebView web = web(embebido("4", 70020));
        assertEquals("https://api.revista.example/web/embebido.html", shadowOf(web).getLastLoadedUrl());
        // A true result means the page's own client handles the link instead of the WebView
        // loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://api.revista.example/web/enlace.html")); // un enlace se carga una vez

        VistaGotoLayer capas = (VistaGotoLayer) embebido("5", 70021);
        assertEquals("Layer 2", capas.layerParaElemento.get(70023L).nombre);
        ViewGroup videoCapa = (ViewGroup) EjemplarGuardado.vista(lector, 70039); // el video de la capa 1 termina y vuelve a verse con ella
        assertTrue(anfitrion.esperar(() -> videoCapa.getChildCount() == 2, 2000));
        VideoView reproductor = (VideoView) videoCapa.getChildAt(0);
        // Sequence: show layer 60001, let its video finish, switch to 60002 and back. The finished
        // video must be shown again with its layer.
        capa(capas, 70022, 60001);
        shadowOf(reproductor).getOnCompletionListener().onCompletion(null);
        capa(capas, 70023, 60002);
        capa(capas, 70022, 60001);
        assertTrue(reproductor.isShown());
        assertEquals(3 * 1000, ((ViewPager) ((ViewGroup) embebido("6", 70024)).getChildAt(0)).getAdapter().getCount()); // 3 capas, #loop

        View vista3d = embebido("7", 70027);
        ImageSwitcher giro = (ImageSwitcher) ((ViewGroup) vista3d).getChildAt(0);
        Drawable antes = ((ImageView) giro.getCurrentView()).getDrawable();
        tocar(vista3d, MotionEvent.ACTION_DOWN, 100);
        // A 90 px move to the left is enough to swap the switcher's image.
        tocar(vista3d, MotionEvent.ACTION_MOVE, 10);
        assertNotSame(antes, ((ImageView) giro.getCurrentView()).getDrawable());
        long t = SystemClock.uptimeMillis(); // lanzado al soltar: sigue desde la imagen en que lo dejó el arrastre
        // Timestamps 10 ms apart give the release a measurable speed. The private indice is read
        // by reflection right before and after ACTION_UP.
        tocar(vista3d, MotionEvent.ACTION_DOWN, 100, t);
        tocar(vista3d, MotionEvent.ACTION_MOVE, 80, t + 10);
        tocar(vista3d, MotionEvent.ACTION_MOVE, 40, t + 20);
        int arrastrada = ReflectionHelpers.getField(vista3d, "indice");
        tocar(vista3d, MotionEvent.ACTION_UP, 40, t + 30);
        assertEquals(arrastrada, (int) ReflectionHelpers.getField(vista3d, "indice"));
        ViewGroup pagina = (ViewGroup) vista3d.getParent(); // quitada de la ventana y puesta otra vez
        // Detaching and reattaching the view must not break the next touch or the sibling
        // panorama's image.
        pagina.removeView(vista3d);
        pagina.addView(vista3d);
        tocar(vista3d, MotionEvent.ACTION_DOWN, 100);
        assertTrue(((ImageView) ((ViewGroup) embebido("7", 70028)).getChildAt(0)).getDrawable() != null);

        UpdateBuilder<Elemento, Long> autoplay = DatabaseHelper.get(Elemento.class).updateBuilder();
        // The change is written straight to the Elemento table, so it only takes effect when the
        // page is built again after the navigation below.
        autoplay.updateColumnValue("moreInfo", "#autoplay #t9").where().idEq(70024L); // un pase automático muestra su primera diapositiva al empezar
        autoplay.update();
        // el audio y el panorama que aún no están en el dispositivo se muestran al descargarse
        ((Elemento) audio.getTag()).getPath().delete();
        // These are the multimedia files of article 80007, removed so they must be fetched again.
        for (Multimedia m : DatabaseHelper.get(Articulo.class).queryForId(80007L).multimedia)
            m.pathArchivo().delete();
        // Moving to drawer 1 hides the checked views, so each embebido call below navigates back
        // to its drawer.
        lector.gotoPage("1");
        View otroAudio = embebido("3", 70017);
        assertTrue(anfitrion.esperar(() -> otroAudio.getVisibility() == View.VISIBLE, 5000));
        ImageSwitcher diapositivas = (ImageSwitcher) ((ViewGroup) embebido("6", 70024)).getChildAt(0);
        // With autoplay, the first slide must appear within a second.
        assertTrue(anfitrion.esperar(() -> ((ImageView) diapositivas.getCurrentView()).getDrawable() != null, 1000));
        ImageView panorama = (ImageView) ((ViewGroup) embebido("7", 70028)).getChildAt(0);
        // Under the native graphics mode real images decode with their size, so a positive width
        // means the downloaded file was loaded.
        assertTrue(anfitrion.esperar(() -> panorama.getDrawable() != null && panorama.getDrawable().getIntrinsicWidth() > 0, 5000));
    }

    private View embebido(String cajon, long idElemento) {
        // vista walks the whole window on each call, so the view is looked up again after the page
        // changes.
        if (EjemplarGuardado.vista(lector, idElemento) == null || !EjemplarGuardado.vista(lector, idElemento).isShown()) {
            lector.gotoPage(cajon);
            // The wait's result is ignored; the return below may be null and the caller's use of
            // it fails instead.
            anfitrion.esperar(() -> EjemplarGuardado.vista(lector, idElemento) != null && EjemplarGuardado.vista(lector, idElemento).isShown(), 5000);
        }
        return EjemplarGuardado.vista(lector, idElemento);
    }

    private static WebView web(View v) {
        // Only direct children are checked; returns the first WebView, or null.
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
            if (((ViewGroup) v).getChildAt(i) instanceof WebView)
                return (WebView) ((ViewGroup) v).getChildAt(i);
        return null;
    }

    private void capa(VistaGotoLayer capas, long boton, long layer) {
        EjemplarGuardado.vista(lector, boton).performClick();
        // Waits until the layer view reports the expected layer and has content added to it.
        assertTrue(anfitrion.esperar(() -> capas.layerMostrado == layer && capas.getChildCount() > 0, 5000));
    }

    private static void tocar(View v, int accion, float x) {
        tocar(v, accion, x, SystemClock.uptimeMillis());
    }

    private static void tocar(View v, int accion, float x, long t) {
        // Down time and event time are both t, and y stays at 10, so only x and the timestamps
        // vary between events.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, accion, x, 10, 0));
    }
}
