/*
 * Builds the policies activity through its whole lifecycle and checks that its WebView's most
 * recently loaded URL is the contact-policies URL from Configuracion, as recorded by the
 * Robolectric shadow.
 */
package com.telrofen.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import com.telrofen.Configuracion;
import com.telrofen.nativo.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.telrofen.host.Anfitrion;

@RunWith(Anfitrion.Ejecutor.class)
public class ContactoPoliticasTest {

    @Test
    public void muestraLasPoliticasEnSuWebView() {
        ContactoPoliticas actividad = Robolectric.buildActivity(ContactoPoliticas.class).setup().get();
        WebView web = actividad.findViewById(R.id.webView);
        assertEquals(Configuracion.url_contacto_politicas(), shadowOf(web).getLastLoadedUrl());
    }
}
