/*
 * Starts the local test server and loads the app's configuration, then checks that the HTTPS
 * portadas XML fetched for 1001 contains 5001.
 */
package com.telrofen.web;

import static org.junit.Assert.assertTrue;

import com.telrofen.Configuracion;
import com.telrofen.host.Anfitrion;
import java.util.concurrent.Executors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
public class WebservicesTest {

    @Test
    public void lasPortadasLleganDelServidorPorHttps() throws Exception {
        ServidorStub.iniciar();
        Configuracion.cargarConfiguracion(RuntimeEnvironment.getApplication());
        // The fetch runs on its own thread; get() blocks until it ends and rethrows any failure
        // wrapped in ExecutionException.
        String xml = Executors.newSingleThreadExecutor().submit(() -> Webservices.xmlDePortadasHTTPS(1001)).get();
        assertTrue(xml, xml.contains("5001"));
    }
}
