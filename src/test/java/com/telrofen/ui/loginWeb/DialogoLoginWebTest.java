/*
 * Covers the web login for one magazine. The splash shows a WebView on the OAuth page,
 * LoginWeb.entrar completes the login, and the dynamic rack opens with the user's first name and
 * content for the career level the login returned. The logout button then clears DatosLoginWeb and
 * brings back the splash, which shows the login WebView again.
 */
package com.telrofen.ui.loginWeb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ScrollView;

import com.telrofen.host.Anfitrion;
import com.telrofen.host.LoginWeb;
import com.telrofen.ui.VistaSplash;
import com.telrofen.ui.rack.dinamico.VistaRackDinamico;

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
        // Polls until LoginWeb finds a WebView in the top activity.
        assertTrue(anfitrion.esperar(() -> web() != null, 10000));
        assertEquals("https://login.cliente.example/includes/salesforce/oauth.php?isApp=true", shadowOf(web()).getLastLoadedUrl());
        assertTrue(LoginWeb.entrar(anfitrion, "ana@cliente.example", "nivel3"));

        VistaRackDinamico rack = anfitrion.esperarActividad(VistaRackDinamico.class, 5000);
        assertNotNull(rack);
        assertEquals("Ana", DatosLoginWeb.getFirstName());
        assertTrue(anfitrion.esperar(() -> anfitrion.textos().contains("Contenido para nivel 3 o más"), 5000));
        // The career level reaches the server as the careerLevel parameter of the first
        // rack-modules request.
        assertEquals("3", ServidorStub.peticiones("rack-modules_dev.php").get(0).get("careerLevel"));

        boton(rack.getWindow().getDecorView()).performClick();
        assertFalse(DatosLoginWeb.isLoggedIn());
        assertNotNull(anfitrion.esperarActividad(VistaSplash.class, 3000));
        // Waiting for the WebView again shows that the splash restarts the web login after logout.
        assertTrue(anfitrion.esperar(() -> web() != null, 10000));
    }

    private WebView web() {
        return LoginWeb.web(anfitrion);
    }

    /** The logout button, over the rows' ScrollView. */
    private static ImageButton boton(View v) {
        // Depends on the logout button being the last child of the ScrollView's parent. If the
        // order changes, this clicks another view or fails the cast.
        ViewGroup contenido = (ViewGroup) LoginWeb.buscar(v, ScrollView.class).getParent();
        return (ImageButton) contenido.getChildAt(contenido.getChildCount() - 1);
    }
}
