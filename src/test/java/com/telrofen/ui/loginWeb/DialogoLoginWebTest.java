package com.telrofen.ui.loginWeb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.telrofen.host.Anfitrion;
import com.telrofen.ui.VistaSplash;
import com.telrofen.ui.rack.dinamico.VistaRackDinamico;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import servidor.ServidorStub;

/** Magazine 1008 (mcc923). Webservices keeps the magazine's id in a static: naming the R package (constants only) gives the class a sandbox of its own. */
@RunWith(Anfitrion.Ejecutor.class)
@Config(qualifiers = "mcc923", instrumentedPackages = "com.telrofen.nativo")
public class DialogoLoginWebTest {

    private final Anfitrion anfitrion = new Anfitrion();

    @BeforeClass
    public static void servidor() {
        ServidorStub.iniciar();
    }

    @Before
    public void limpiar() {
        ServidorStub.reiniciar();
    }

    @Test
    public void elLoginWebDaElNivelDelRackYElLogoutVuelveAlSplash() throws Exception {
        anfitrion.iniciar(VistaSplash.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(anfitrion.esperar(() -> web() != null, 10000));
        assertEquals("https://login.cliente.example/includes/salesforce/oauth.php?isApp=true", shadowOf(web()).getLastLoadedUrl());
        String destino = entrar("ana@cliente.example", "nivel3");
        assertTrue(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), peticion(destino)));

        VistaRackDinamico rack = anfitrion.esperarActividad(VistaRackDinamico.class, 5000);
        assertNotNull(rack);
        assertEquals("Ana", DatosLoginWeb.getFirstName());
        assertTrue(anfitrion.esperar(() -> anfitrion.textos().contains("Contenido para nivel 3 o más"), 5000));
        assertEquals("3", ServidorStub.peticiones("rack-modules_dev.php").get(0).get("careerLevel"));

        boton(rack.getWindow().getDecorView()).performClick();
        assertFalse(DatosLoginWeb.isLoggedIn());
        assertNotNull(anfitrion.esperarActividad(VistaSplash.class, 3000));
        assertTrue(anfitrion.esperar(() -> web() != null, 10000));
    }

    private WebView web() {
        Fragment f = anfitrion.arriba() instanceof VistaSplash
                ? ((VistaSplash) anfitrion.arriba()).getSupportFragmentManager().findFragmentByTag(DialogoLoginWeb.class.toString()) : null;
        return f != null && ((DialogoLoginWeb) f).getDialog() != null
                ? buscar(((DialogoLoginWeb) f).getDialog().getWindow().getDecorView(), WebView.class) : null;
    }

    /** What the login page's form does in the WebView: posts the user and password; the answer redirects. */
    private static String entrar(String usuario, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://login.cliente.example/includes/salesforce/oauth.php").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(("usuario=" + usuario + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    private static WebResourceRequest peticion(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The logout button, over the rows' ScrollView. */
    private static ImageButton boton(View v) {
        ViewGroup contenido = (ViewGroup) buscar(v, ScrollView.class).getParent();
        return (ImageButton) contenido.getChildAt(contenido.getChildCount() - 1);
    }

    private static <T extends View> T buscar(View v, Class<T> clase) {
        if (clase.isInstance(v)) {
            return clase.cast(v);
        }
        T r = null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount() && r == null; i++) {
            r = buscar(((ViewGroup) v).getChildAt(i), clase);
        }
        return r;
    }
}
