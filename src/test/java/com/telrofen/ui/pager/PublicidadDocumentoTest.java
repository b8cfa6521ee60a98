/*
 * Opens stored edition 5001 with the stub server in its advertising variant. The tests check the
 * section's banner and interstitial, the fallback banner when the first one gets no fill, and that
 * an ad not meant for subscribers stays hidden from a reader with access. Before each test,
 * guardarEjemplarYAvisos reproduces what the splash and rack store: parameters, the parsed avisos
 * XML, covers and, when missing, the edition. After each test the server is reset and the
 * parameters fetched again, so the stored configuration loses the advertising setup. Banners are
 * found with PublicidadSplashTest.anuncio.
 */
package com.telrofen.ui.pager;

import static com.telrofen.ui.PublicidadSplashTest.anuncio;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.telrofen.Configuracion;
import com.telrofen.avisos.TaskBannersDoc;
import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.ParserAvisos;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.host.Anfitrion;
import com.telrofen.nativo.R;
import com.telrofen.web.TaskDescargarDocumento;
import com.telrofen.web.TaskObtenerParametros;
import com.telrofen.web.Webservices;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
public class PublicidadDocumentoTest {

    private final Anfitrion anfitrion = new Anfitrion();

    @BeforeClass
    public static void servidor() {
        ServidorStub.iniciar();
    }

    @Before
    public void publicidad() throws Exception {
        ServidorStub.reiniciar();
        ServidorStub.variantes("publicidad");
        Configuracion.cargarConfiguracion(RuntimeEnvironment.getApplication());
        Anfitrion.red(true);
        guardarEjemplarYAvisos();
    }

    @After
    public void sinPublicidad() {
        ServidorStub.reiniciar();
        parametros();
    }

    @Test
    public void muestraBannerEIntersticialDeLaSeccion() {
        VistaDocumento lector = abrir("2");
        // TaskBannersDoc.adsView is static; the wait requires it to exist and hold the expected
        // filled unit.
        assertTrue(anfitrion.esperar(() -> TaskBannersDoc.adsView != null && "/6499/documento_banner_todos".equals(anuncio(TaskBannersDoc.adsView)), 3000));
        View intersticial = lector.findViewById(R.id.contenedorAvisoIntersticial);
        assertTrue(anfitrion.esperar(() -> "/6499/documento_intersticial".equals(anuncio(intersticial)), 5000));
        lector.findViewById(R.id.botonCerrarIntersticial).performClick();
        // The condition is never true, so this simply waits 300 ms for the close click to take
        // effect.
        anfitrion.esperar(() -> false, 300);
        assertEquals(View.GONE, intersticial.getVisibility());
    }

    @Test
    public void sinRellenoElBannerReintentaConElDfpEstandar() throws Exception {
        TaskBannersDoc.adsView = null; // a new process: no banner from an earlier reader
        // Both variants apply together, and the second one leaves the first banner unfilled.
        ServidorStub.variantes("publicidad", "sin_relleno");
        // The avisos are stored again because @Before saved them under the "publicidad" variant
        // alone.
        guardarEjemplarYAvisos();
        abrir("2");
        assertTrue(anfitrion.esperar(() -> TaskBannersDoc.adsView != null && "/6499/documento_banner_dfp".equals(anuncio(TaskBannersDoc.adsView)), 15000));
    }

    @Test
    public void elBannerQueNoEsParaSuscriptoresNoSeMuestraAlLectorConAcceso() {
        VistaDocumento lector = abrir("1");
        // The 1500 ms pause with no condition gives any ad time to appear before asserting that
        // none did.
        anfitrion.esperar(() -> false, 1500);
        assertNull(anuncio(lector.getWindow().getDecorView()));
        assertFalse(lector.isIntersticialMostrado(VistaDocumento.seccionD));
    }

    private VistaDocumento abrir(String cajon) {
        // Unlike EjemplarGuardado.abrir, this does not wait for element views before returning.
        Intent intent = new Intent().putExtra(VistaDocumento.EXTRA_DOCUMENTO_ID, 5001L).putExtra(VistaDocumento.EXTRA_CAJON, cajon);
        return (VistaDocumento) anfitrion.iniciar(VistaDocumento.class, intent);
    }

    private void parametros() {
        TaskObtenerParametros tarea = new TaskObtenerParametros();
        tarea.execute();
        // Polls for up to 5 s until the task has FINISHED; a timeout is not reported.
        anfitrion.esperar(() -> tarea.getStatus() == AsyncTask.Status.FINISHED, 5000);
    }

    /** What the splash and the rack store before the reader opens: parameters, avisos, covers and edition 5001. */
    private void guardarEjemplarYAvisos() throws Exception {
        parametros();
        Exception[] error = new Exception[1];
        Thread descarga = new Thread(() -> {
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // The namespace-aware reader feeds the avisos XML to ParserAvisos.
                spf.setNamespaceAware(true);
                XMLReader xr = spf.newSAXParser().getXMLReader();
                xr.setContentHandler(new ParserAvisos());
                // try-with-resources closes the avisos stream even if parsing fails.
                try (InputStream is = Webservices.urldeAvisosHTTPS().openStream()) {
                    xr.parse(new InputSource(is));
                }
                Database.portadasDeXML(Webservices.xmlDePortadasHTTPS(Configuracion.getIdRevista()), false);
                // The edition is fetched only when missing, and unlike EjemplarGuardado.guardar no
                // content download is started.
                if (DatabaseHelper.get(Documento.class).queryForId(5001L) == null) {
                    TaskDescargarDocumento.descargarDocumento(5001, false);
                }
            } catch (Exception e) {
                error[0] = e;
            }
        });
        descarga.start();
        // Waits up to 10 s; a worker still running is not reported, but a stored exception is
        // rethrown below.
        anfitrion.esperar(() -> !descarga.isAlive(), 10000);
        if (error[0] != null) {
            throw error[0];
        }
    }
}
