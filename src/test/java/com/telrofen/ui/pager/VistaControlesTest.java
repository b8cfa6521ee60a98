/*
 * Robolectric test that opens stored edition "1" and taps its interactive elements page by page,
 * checking what each tap produces: a text on screen, a tagged dialog fragment that is showing, a
 * started intent, a layer switch or a new activity on top. Before each test the stub server is
 * started and reset, and a static dialog fragment is cleared. Every tap waits up to five seconds
 * for the element's view to be shown, clicks it, then polls the expected outcome with the same
 * limit. Started intents are read from the shadow application's queue, and each dialog is
 * dismissed by tag before the next tap.
 */
package com.telrofen.ui.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import com.telrofen.host.Anfitrion;
import com.telrofen.nativo.R;
import com.telrofen.ui.widget.ActividadMapa;
import com.telrofen.ui.widget.VistaGotoLayer;
import com.telrofen.utils.TouchImageViewFull;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;
import com.telrofen.ui.widget.DialogoTapOnText;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VistaControlesTest {

    private final Anfitrion anfitrion = new Anfitrion();
    private VistaDocumento lector;

    @Before
    public void servidor() {
        ServidorStub.iniciar();
        ServidorStub.reiniciar();
        // The static outlives a single test in the same JVM, so it is set to null to keep an
        // earlier test's fragment from being reused.
        ReflectionHelpers.setStaticField(DialogoTapOnText.class, "fragmentoTapOnText", null); // a new process
    }

    @Test
    public void cadaElementoTocadoAbreLoSuyo() throws Exception {
        // Registers an activity that resolves a SENDTO intent on "mailto:", so the shadow package
        // manager has a mail handler when element 70005 is tapped.
        ResolveInfo correo = new ResolveInfo();
        correo.activityInfo = new ActivityInfo();
        correo.activityInfo.packageName = "correo";
        correo.activityInfo.name = "Correo";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), correo);
        lector = EjemplarGuardado.abrir(anfitrion, "1");
        // Página 1
        tocar(70003, () -> anfitrion.textos().contains("Dato: esta edición tiene once páginas."));
        // Element 70004 must open the fragment tagged "link", and its URL must appear among the
        // texts on screen.
        tocar(70004, () -> dialogo("link") && anfitrion.textos().contains("https://api.revista.example/web/enlace.html"));
        WebView enlace = Anfitrion.dialogo().findViewById(R.id.webview_dialog_view); // un enlace tocado se carga una vez
        // Asks the dialog's WebViewClient about a navigation to another page; true means the
        // client takes it over instead of letting the WebView load it.
        assertTrue(shadowOf(enlace).getWebViewClient().shouldOverrideUrlLoading(enlace, "https://api.revista.example/web/sitio.html"));
        cerrar("link");
        // intentDe clicks without waiting, so this only works because element 70005 is already
        // shown on page 1.
        Intent mail = intentDe(70005);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("redaccion@revista.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tocar(70001, () -> dialogo("tap-on-text") && html().contains("Editorial"));
        cerrar("tap-on-text");
        // Element 70006 changes the page: the check passes once element 70007, which is tapped
        // next, is shown.
        tocar(70006, () -> EjemplarGuardado.vista(lector, 70007) != null && EjemplarGuardado.vista(lector, 70007).isShown());
        // Página 2
        tocar(70007, () -> dialogo("galeria") && anfitrion.textos().contains("Primera foto"));
        // The gallery counter must read as the string resource formatted with position 1 of 3. The
        // message lists every text on screen if it does not.
        assertTrue(anfitrion.textos().toString(), anfitrion.textos().contains(lector.getString(R.string.galeria, 1, 3)));
        cerrar("galeria");
        // This dialog has no tag, so it is found through Anfitrion.dialogo(), and its content's
        // first child must be a TouchImageViewFull. It is then dismissed directly rather than
        // through cerrar.
        tocar(70010, () -> Anfitrion.dialogo() != null
                && ((FrameLayout) Anfitrion.dialogo().findViewById(android.R.id.content)).getChildAt(0) instanceof TouchImageViewFull);
        Anfitrion.dialogo().dismiss();
        // Página 6
        pagina("5", 70022);
        VistaGotoLayer capas = (VistaGotoLayer) EjemplarGuardado.vista(lector, 70021);
        // The layer view 70021 records which layer it shows: 70022 must show layer 60001 with
        // child views added, and 70023 then switches it to 60002.
        tocar(70022, () -> capas.layerMostrado == 60001 && capas.getChildCount() > 0);
        tocar(70023, () -> capas.layerMostrado == 60002);
        // Página 10
        pagina("9", 70032);
        tocar(70032, () -> dialogo("video"));
        cerrar("video");
        assertEquals("abcdEFGH123", intentDe(70033).getStringExtra("video_id"));
        tocar(70034, () -> dialogo("kaltura") && anfitrion.textos().contains("https://cdnapisec.kaltura.com/p/100/embedIframeJs?entry_id=0_pagina10"));
        cerrar("kaltura");
        assertEquals("abcdEFGH123", intentDe(70035).getStringExtra("video_id"));
        assertEquals("abcdEFGH123", intentDe(70038).getStringExtra("video_id")); // the short link
        // Página 2: el mapa
        pagina("2", 70008);
        tocar(70008, () -> anfitrion.arriba() instanceof ActividadMapa);
        assertEquals("Paseo de la Reforma 222, Ciudad de México", anfitrion.arriba().getActionBar().getSubtitle());
    }

    /**
     * Jumps to drawer cajon and waits up to five seconds for the element to be shown. The wait's
     * result is not asserted, because the tocar that follows asserts it.
     */
    private void pagina(String cajon, long idElemento) {
        lector.gotoPage(cajon);
        anfitrion.esperar(() -> EjemplarGuardado.vista(lector, idElemento) != null && EjemplarGuardado.vista(lector, idElemento).isShown(), 5000);
    }

    /**
     * Fails with the element id if its view never appears. Otherwise it clicks the view and fails
     * with the list of texts on screen if resultado stays false for five seconds.
     */
    private void tocar(long idElemento, BooleanSupplier resultado) {
        assertTrue("elemento " + idElemento, anfitrion.esperar(() -> EjemplarGuardado.vista(lector, idElemento) != null
                && EjemplarGuardado.vista(lector, idElemento).isShown(), 5000));
        EjemplarGuardado.vista(lector, idElemento).performClick();
        assertTrue("elemento " + idElemento + ": " + anfitrion.textos(), anfitrion.esperar(resultado, 5000));
    }

    /**
     * Returns the next intent the shadow application recorded as started, or null if the click
     * started nothing.
     */
    private Intent intentDe(long idElemento) {
        EjemplarGuardado.vista(lector, idElemento).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * True only when the tagged fragment exists, has built its Dialog and that Dialog is showing,
     * so it can be polled before the dialog exists.
     */
    private boolean dialogo(String tag) {
        DialogFragment d = (DialogFragment) lector.getSupportFragmentManager().findFragmentByTag(tag);
        return d != null && d.getDialog() != null && d.getDialog().isShowing();
    }

    /**
     * Throws a NullPointerException if no fragment has the tag. After dismissing, it waits for the
     * fragment manager to drop the tag, so a later dialogo() check with the same tag does not see
     * the old fragment.
     */
    private void cerrar(String tag) {
        ((DialogFragment) lector.getSupportFragmentManager().findFragmentByTag(tag)).dismiss();
        anfitrion.esperar(() -> lector.getSupportFragmentManager().findFragmentByTag(tag) == null, 2000);
    }

    private String html() {
        WebView web = Anfitrion.dialogo().findViewById(R.id.tapontext_dialog_webview);
        // Returns "" until the WebView has received data through loadDataWithBaseURL, so a polled
        // condition stays false instead of throwing.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
