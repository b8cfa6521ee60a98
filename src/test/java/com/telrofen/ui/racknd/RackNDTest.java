/*
 * Drives the RackND and VistaRack activities under Robolectric against ServidorStub. It covers
 * cover ribbons, downloading and its cancellation, My Editions and deletion, multirack switching,
 * the drawer entries, logout, test mode, the storage permission and the rating question. Each test
 * starts from limpiar, which resets the stub server, reloads configuration, clears the test
 * edition and wipes the database. Most tests then call abrir, which runs the parameter, cover and
 * multirack tasks to completion before starting the activity, and waits for two covers and the
 * text Abril. The helpers collect visible VistaPortada views by walking the view tree, read
 * private fields by reflection, tap drawer rows and run blocking work off the main thread through
 * fondo.
 */
package com.telrofen.ui.racknd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.UsuarioSesion;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.host.Anfitrion;
import com.telrofen.nativo.R;
import com.telrofen.servicios.DescargaDeDocumento;
import com.telrofen.ui.ActividadDeFragmento;
import com.telrofen.ui.ContactoAyuda;
import com.telrofen.ui.ContactoFaq;
import com.telrofen.ui.ContactoPoliticas;
import com.telrofen.ui.VistaSplash;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.ui.rack.VistaMisEdiciones;
import com.telrofen.ui.rack.VistaPortada;
import com.telrofen.ui.rack.VistaRack;
import com.telrofen.web.Descargas;
import com.telrofen.web.RecursoWeb;
import com.telrofen.web.TaskActualizarDocumento;
import com.telrofen.web.TaskDescargarDocumento;
import com.telrofen.web.TaskObtenerMultirack;
import com.telrofen.web.TaskObtenerParametros;
import com.telrofen.web.TaskObtenerPortadas;
import com.telrofen.web.TaskVerificarLogin;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xml.sax.SAXException;
import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
public class RackNDTest {
    /**
     * JUnit builds a fresh instance for each test, so each test gets its own helper for starting
     * activities, waiting on conditions and reading on-screen texts.
     */
    private final Anfitrion anfitrion = new Anfitrion();
    /**
     * Robolectric's application, used to load configuration, reach the database helper and read
     * the next started activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity under test; abrir sets it, and every helper that looks up views reads from it.
     */
    private Activity rack;

    @Before
    public void limpiar() throws Exception {
        // The stub is started and then reset, so requests recorded by an earlier test never count
        // in the peticiones assertions here.
        ServidorStub.iniciar();
        ServidorStub.reiniciar();
        Configuracion.cargarConfiguracion(app);
        // A test edition of 0 is what the test-mode test expects once test mode is off, so every
        // test starts outside test mode.
        Configuracion.setEdicionTest(0);
        ((DatabaseHelper) OpenHelperManager.getHelper(app, DatabaseHelper.class)).deleteAll();
    }

    /** Lo que el splash deja listo (parámetros, portadas, multirack) y el rack abierto en Ediciones. */
    private void abrir(Class<? extends Activity> clase) throws Exception {
        Anfitrion.red(true);
        // Each task is waited on with get, so parameters, covers and multirack data are stored, in
        // that order, before the activity starts.
        new TaskObtenerParametros().execute().get();
        new TaskObtenerPortadas().execute().get();
        new TaskObtenerMultirack().execute().get();
        // Runs the work the tasks queued on the main looper before the activity is created.
        shadowOf(Looper.getMainLooper()).idle();
        rack = anfitrion.iniciar(clase, new Intent());
        // Waits up to 8000 ms until exactly two covers are shown and Abril is on screen; every
        // test that calls abrir builds on this state.
        assertTrue(anfitrion.esperar(() -> portadas().size() == 2 && anfitrion.textos().contains("Abril"), 8000));
    }

    /**
     * Submits the call to a new single-thread executor and blocks on get, so the test can call
     * network or database work away from the main thread; a failure comes back wrapped by get.
     */
    private static <T> T fondo(Callable<T> tarea) throws Exception {
        return Executors.newSingleThreadExecutor().submit(tarea).get();
    }

    /**
     * Covers shown anywhere in the rack's window, in depth-first order, so index 0 is the first
     * one met in the tree.
     */
    private List<VistaPortada> portadas() {
        List<VistaPortada> l = new ArrayList<>();
        buscar(rack.getWindow().getDecorView(), l);
        return l;
    }

    /**
     * A shown VistaPortada is added and not searched further. Any other ViewGroup, including a
     * hidden VistaPortada, has its children searched, so only covers that pass isShown are
     * collected.
     */
    private static void buscar(View v, List<VistaPortada> l) {
        if (v instanceof VistaPortada && v.isShown()) {
            l.add((VistaPortada) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) buscar(((ViewGroup) v).getChildAt(i), l);
        }
    }

    /**
     * Returns 0 when no cover is shown, so a wait for a given id keeps polling while the rack
     * reloads instead of failing.
     */
    private long primera() {
        List<VistaPortada> p = portadas();
        return p.isEmpty() ? 0 : p.get(0).getPortada().idPortada;
    }

    /**
     * Reads the image view's private liston drawable and returns the resource id it was created
     * from, or 0 while no ribbon is set; tests compare this with R.drawable ids.
     */
    private static int liston(VistaPortada p) {
        Drawable d = ReflectionHelpers.getField(p.findViewById(R.id.imagen_portada), "liston");
        return d == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    private void tocarCajon(int posicion) {
        ListView lista = rack.findViewById(R.id.lista);
        // performItemClick needs a row view, so one is built from the adapter; posicion is passed
        // as both position and id.
        lista.performItemClick(lista.getAdapter().getView(posicion, null, lista), posicion, posicion);
    }

    private Intent iniciada() {
        // Robolectric removes each intent as it is read, so a call made only to empty the queue
        // leaves just later starts for the next call.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void aceptarDialogo() {
        ((AlertDialog) Anfitrion.dialogo()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so the click's effects are finished before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** El usuario vuelve al rack desde otra pantalla. */
    private void volver() {
        // Replays pause then resume through hidden Activity methods, looked up by reflection with
        // a boolean and a reason string, so the rack's resume logic runs as when the user returns.
        ReflectionHelpers.callInstanceMethod(Activity.class, rack, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, rack, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "volver"));
    }

    @Test
    public void edicionesMuestraLasPortadasConSuListon() throws Exception {
        abrir(RackND.class);
        List<VistaPortada> p = portadas();
        // Ribbons arrive after the covers appear, so both must be set before they are compared.
        assertTrue(anfitrion.esperar(() -> liston(p.get(0)) != 0 && liston(p.get(1)) != 0, 5000));
        assertEquals(5001, p.get(0).getPortada().idPortada);
        // The first cover, edition 5001, carries the download ribbon, and the second carries the
        // buy ribbon.
        assertEquals(R.drawable.descargar, liston(p.get(0)));
        assertEquals(R.drawable.comprar, liston(p.get(1)));
        // At least two cover requests: one from abrir's task and at least one more from the rack
        // itself.
        assertTrue(ServidorStub.peticiones("get_portadas.php").size() >= 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as on a device, so a dialog message that needs a new layout checks its thread
    public void abrirUnaEdicionLaDescargaYAbreElLector() throws Exception {
        abrir(RackND.class);
        VistaPortada mayo = portadas().get(0);
        // Tapping the first cover downloads edition 5001 and opens the reader with its id as an
        // extra; the 30 s limit leaves time for the download.
        mayo.findViewById(R.id.imagen_portada).performClick();
        assertTrue(anfitrion.esperar(() -> anfitrion.arriba() instanceof VistaDocumento, 30000));
        Activity lector = anfitrion.arriba();
        assertEquals(5001L, lector.getIntent().getLongExtra("com.telrofen.DOCUMENTO_ID", 0));
        lector.finish();
        // Counts the XML requests before the second tap, so the assertion below shows that
        // reopening a stored edition still asks the server.
        int xml = ServidorStub.peticiones("api_get_comun.php").size();
        mayo.findViewById(R.id.imagen_portada).performClick();
        assertTrue(anfitrion.esperar(() -> anfitrion.arriba() != lector && anfitrion.arriba() instanceof VistaDocumento, 10000));
        assertTrue(ServidorStub.peticiones("api_get_comun.php").size() > xml);
        // With the stub unchanged, the update check returns false.
        assertFalse(fondo(() -> TaskActualizarDocumento.actualizarDocumento(5001)));
        assertTrue(DatabaseHelper.get(Documento.class).idExists(5001L)); // unchanged: the stored edition stays
        // Under the actualizada variant the same check returns true, and downloading again stores
        // that copy.
        ServidorStub.variantes("actualizada");
        assertTrue(fondo(() -> TaskActualizarDocumento.actualizarDocumento(5001)));
        fondo(() -> TaskDescargarDocumento.descargarDocumento(5001, false));
        ServidorStub.reiniciar();
        // Once the stub is reset to its base data, the check returns true again against the copy
        // just stored.
        assertTrue(fondo(() -> TaskActualizarDocumento.actualizarDocumento(5001)));
    }

    @Test
    public void cancelarLaDescargaOQuedarseSinEspacioAvisaUnaVezYNoDejaArchivosVacios() throws Exception {
        abrir(RackND.class);
        // Downloads 5001 in the background to get the Documento whose resource files are inspected
        // at the end.
        Documento mayo = fondo(() -> TaskDescargarDocumento.descargarDocumento(5001, false));
        List<Boolean> resultados = new ArrayList<>();
        // This second download goes through DescargaDeDocumento with rack as host, and the
        // callback appends each outcome to resultados.
        new DescargaDeDocumento(5001, rack, null, resultados::add).descargarDocumento();
        // The cancel button is clicked only once the progress dialog is showing it.
        assertTrue(anfitrion.esperar(() -> Anfitrion.dialogo() instanceof ProgressDialog
                && ((ProgressDialog) Anfitrion.dialogo()).getButton(DialogInterface.BUTTON_NEGATIVE).isShown(), 10000));
        ((ProgressDialog) Anfitrion.dialogo()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The static download executor is read by reflection so the test can wait until it has no
        // active or queued work.
        ThreadPoolExecutor descargas = ReflectionHelpers.getStaticField(Descargas.class, "ejecutor");
        anfitrion.esperar(() -> descargas.getActiveCount() == 0 && descargas.getQueue().isEmpty(), 10000); // the cancelled downloads end
        // Exactly one false: the cancelled download is reported once.
        assertEquals(List.of(false), resultados);

        resultados.clear();
        // Registers the root path with 100 blocks and zero free and available blocks.
        ShadowStatFs.registerStats("/", 100, 0, 0); // the storage is full
        new DescargaDeDocumento(5001, rack, null, resultados::add).descargarDocumento();
        // Expected question: the no-space message, a period and a space, the continue text, then a
        // question mark.
        String sinEspacio = Configuracion.getString(R.string.sin_espacio_descarga) + ". " + Configuracion.getString(R.string.continuar) + "?";
        assertTrue(anfitrion.esperar(() -> anfitrion.textos().contains(sinEspacio), 10000));
        // A condition that is never true gives a fixed 1500 ms pause, so a late second callback
        // would show up in resultados.
        anfitrion.esperar(() -> false, 1500);
        // Still one false: the refusal for lack of space is reported once.
        assertEquals(List.of(false), resultados);
        // After both failed downloads, no resource file of the edition may exist with zero length;
        // the file name is the failure message.
        for (RecursoWeb r : mayo.listaDeRecursos()) {
            assertFalse(r.getDestino().getName(), r.getDestino().exists() && r.getDestino().length() == 0);
        }
    }

    @Test
    public void misEdicionesMuestraLasDescargadasYBorrarLasQuita() throws Exception {
        abrir(RackND.class);
        // Storing edition 5001 first gives My Editions exactly one entry.
        fondo(() -> TaskDescargarDocumento.descargarDocumento(5001, false));
        // Drawer row 2 leads to the view where that single cover must appear.
        tocarCajon(2);
        assertTrue(anfitrion.esperar(() -> portadas().size() == 1, 5000));
        VistaPortada mayo = portadas().get(0);
        assertEquals(5001, mayo.getPortada().idPortada);
        // The cover's grandparent is a VistaMisEdiciones, so it comes from that view and not from
        // the rack grid.
        assertTrue(mayo.getParent().getParent() instanceof VistaMisEdiciones);
        mayo.findViewById(R.id.imagen_portada).performLongClick();
        Anfitrion.dialogo().cancel(); // back closes the question; the next long-press asks again
        shadowOf(Looper.getMainLooper()).idle();
        mayo.findViewById(R.id.imagen_portada).performLongClick();
        // The second long press asks again, with a message that ends in the edition's size, here 0
        // MB.
        assertTrue(anfitrion.textos().contains(Configuracion.getString(R.string.dialogo_borrar_mensaje) + " 0 MB"));
        aceptarDialogo();
        // Confirming removes the cover from the screen and the edition from the database.
        assertTrue(anfitrion.esperar(() -> portadas().isEmpty(), 5000));
        assertFalse(DatabaseHelper.get(Documento.class).idExists(5001L));
    }

    @Test
    public void unaEdicionSinSeccionNiIdsSeGuardaYGuardarlaDeNuevoFalla() throws Exception {
        // One page; one element with no page; one element tied to page 509901 and article 509904;
        // and an article with two type 6 images, one URL without a colon after the scheme.
        String xml = "<documento><id_documento>5099</id_documento><paginas><pagina actualizacion=\"2024-05-01 10:00:00\"><id_pagina>509901</id_pagina>"
                + "<path>/p1</path><numero_pagina>1</numero_pagina><orientacion>V</orientacion><cajon>1</cajon></pagina></paginas>"
                + "<elementos><elemento><id_elemento>509902</id_elemento><tipo_elemento>20</tipo_elemento></elemento>"
                + "<elemento><id_elemento>509903</id_elemento><id_pagina>509901</id_pagina><id_Article>509904</id_Article></elemento></elementos>"
                + "<articulos><articulo><id_articulo>509904</id_articulo><multimedia><imagen tipo=\"6\" url=\"http//foto.jpg\"/>"
                + "<imagen tipo=\"6\" url=\"https://api.revista.example/foto.jpg\"/></multimedia></articulo></articulos></documento>";
        // Parsing stores the edition, so its page, the element without a page and its resources
        // can be looked up by id.
        Database.documentoDeXML(xml);
        assertTrue(DatabaseHelper.get(Pagina.class).idExists(509901L));
        assertTrue(DatabaseHelper.get(Elemento.class).idExists(509902L));
        // The https image must be among the edition's resources.
        assertTrue(Database.documentoConId(5099).listaDeRecursos().stream()
                .anyMatch(r -> String.valueOf(r.getFuente()).equals("https://api.revista.example/foto.jpg")));
        // Storing the same XML a second time throws SAXException.
        assertThrows(SAXException.class, () -> Database.documentoDeXML(xml));
    }

    @Test
    public void multirackCambiaLaEdicionDelRack() throws Exception {
        abrir(RackND.class);
        ListView multirack = rack.findViewById(R.id.multirack);
        // The rack's private list of header files, read by reflection.
        List<File> cabeceras = ReflectionHelpers.getField(rack, "arrayHeaders");
        // Waits until the adapter is set and both header files are readable.
        assertTrue(anfitrion.esperar(() -> multirack.getAdapter() != null && cabeceras.size() == 2
                && cabeceras.get(0).canRead() && cabeceras.get(1).canRead(), 5000));
        assertEquals(2, multirack.getAdapter().getCount());
        // Selecting row 1 swaps the covers: Viajes appears and Mayo is gone.
        multirack.performItemClick(multirack.getAdapter().getView(1, null, multirack), 1, 1);
        assertTrue(anfitrion.esperar(() -> anfitrion.textos().contains("Viajes"), 8000));
        assertFalse(anfitrion.textos().contains("Mayo"));
        // Index 1 is saved as the current-multirack preference, and the multirack magazine id
        // becomes 1002.
        assertEquals(1, Configuracion.getPreferenciaInt(R.integer.multirack_actual, 0));
        assertEquals(1002, Configuracion.getIdRevistaMultirack());
    }

    @Test
    public void elCajonAbreContactoAyudaFaqPoliticasTiendaYRedes() throws Exception {
        abrir(RackND.class);
        // Empties the queue of activities started while opening, so later reads see only the
        // drawer's actions.
        iniciada();
        ListView lista = rack.findViewById(R.id.lista);
        // Seven drawer rows.
        assertEquals(7, lista.getAdapter().getCount());
        View fila = lista.getAdapter().getView(3, lista.getAdapter().getView(2, null, lista), lista); // a recycled row
        // The recycled row shows row 3's title, so getView rebinds a reused view rather than
        // keeping the old text.
        assertEquals(((RackNDItems) lista.getAdapter().getItem(3)).getTitulo(), ((TextView) fila.findViewById(R.id.rack_items_navigation_drawer)).getText());
        tocarCajon(3);
        // Row 3 starts a chooser that wraps a mail intent addressed to the configured contact.
        Intent correo = iniciada().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Configuracion.mail_contacto(), correo.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        tocarCajon(4);
        assertEquals(ContactoAyuda.class.getName(), iniciada().getComponent().getClassName());
        tocarCajon(6);
        assertEquals(ContactoPoliticas.class.getName(), iniciada().getComponent().getClassName());
        // The private headerMenu view opens this package's store page.
        ReflectionHelpers.<View>getField(rack, "headerMenu").performClick();
        assertEquals("market://details?id=" + app.getPackageName(), iniciada().getDataString());
        String[] urls = {Configuracion.urlTwitter(), Configuracion.urlFacebook(), Configuracion.urlContactoWebsite()};
        int[] botones = {R.id.boton_twitter, R.id.boton_facebook, R.id.boton_website};
        // Each button starts a screen whose FragmentoWeb.URL extra is its configured address; the
        // two arrays pair by index.
        for (int i = 0; i < 3; i++) {
            rack.findViewById(botones[i]).performClick();
            assertEquals(urls[i], iniciada().getStringExtra("FragmentoWeb.URL"));
        }
        // Row 5 opens ContactoFaq, whose WebView must have loaded the configured FAQ address.
        tocarCajon(5);
        ContactoFaq faq = anfitrion.esperarActividad(ContactoFaq.class, 3000);
        assertEquals(Configuracion.url_contacto_faq(), shadowOf((android.webkit.WebView) faq.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "mcc901")
    public void cerrarSesionBorraSesionLoginYSuscripcion() throws Exception {
        // A logged-in session with an id, an email and an active subscription is set up before the
        // rack opens.
        UsuarioSesion.get().setLogged(true);
        UsuarioSesion.get().setId(42);
        Configuracion.setPreferenciaString(R.string.email_p88_login, "lectora@revista.example");
        Configuracion.setPreferenciaBoolean(R.bool.suscripcion_vigente_ok, true);
        abrir(RackND.class);
        // The login JSON file is created, with its path fetched off the main thread, so the logout
        // can be seen deleting it.
        File login = fondo(() -> TaskVerificarLogin.archivoJsonLogin());
        login.createNewFile();
        // Logout in the options menu asks first; aceptarDialogo confirms.
        shadowOf(rack).getOptionsMenu().performIdentifierAction(R.id.cerrar_sesion, 0);
        aceptarDialogo();
        assertFalse(UsuarioSesion.get().isLogged());
        // The default x would come back for a missing key, so an empty result shows the email was
        // written as empty.
        assertEquals("", Configuracion.getPreferenciaString(R.string.email_p88_login, "x"));
        // With default true, false shows the flag was written as false.
        assertFalse(Configuracion.getPreferenciaBoolean(R.bool.suscripcion_vigente_ok, true));
        assertFalse(login.exists());
        // Logout starts the splash and finishes the rack.
        assertEquals(VistaSplash.class.getName(), iniciada().getComponent().getClassName());
        assertTrue(rack.isFinishing());
    }

    /**
     * Long-pressing the footer opens the test-mode screen; the box is set, fixed credentials are
     * entered and accepted, and the screen is returned while the check may still be running.
     */
    private ActividadDeFragmento pedirModoTest(boolean activar) {
        rack.findViewById(R.id.footer_publish88).performLongClick();
        ActividadDeFragmento pantalla = anfitrion.esperarActividad(ActividadDeFragmento.class, 3000);
        ((CheckBox) pantalla.findViewById(R.id.modo_test)).setChecked(activar);
        ((EditText) pantalla.findViewById(R.id.text_usuario)).setText("probador");
        ((EditText) pantalla.findViewById(R.id.text_contrasena)).setText("prueba1");
        pantalla.findViewById(R.id.boton_aceptar).performClick();
        return pantalla;
    }

    /**
     * Waits up to 5 s for the screen to close, then replays the rack's resume so the new mode
     * takes effect.
     */
    private void modoTest(boolean activar) {
        ActividadDeFragmento pantalla = pedirModoTest(activar);
        assertTrue(anfitrion.esperar(pantalla::isFinishing, 5000));
        volver();
    }

    @Test
    public void modoTestGiradoAntesDeLaRespuestaSigueEnPantalla() throws Exception {
        abrir(RackND.class);
        ActividadDeFragmento pantalla = pedirModoTest(true);
        pantalla.recreate(); // the user turns the screen while the check is on its way
        // Passes once a new screen has replaced the recreated one and a cover request with test=1
        // has been seen.
        assertTrue(anfitrion.esperar(() -> anfitrion.arriba() != pantalla
                && ServidorStub.peticiones("get_portadas.php").stream().anyMatch(p -> "1".equals(p.get("test"))), 5000));
        // A fixed 500 ms pause lets the late reply arrive before the screen is checked.
        anfitrion.esperar(() -> false, 500);
        assertTrue(anfitrion.arriba().findViewById(R.id.boton_aceptar).isShown());
    }

    @Test
    public void modoTestMuestraLasPortadasDePruebaYSeApaga() throws Exception {
        abrir(RackND.class);
        modoTest(true);
        // With test mode on, the first cover is 5004 and the test edition is 9001.
        assertTrue(anfitrion.esperar(() -> primera() == 5004, 5000));
        assertEquals(9001, Configuracion.getEdicionTest());
        // The cover request carries test=1 and the entered user name.
        assertTrue(ServidorStub.peticiones("get_portadas.php").stream().anyMatch(p -> "1".equals(p.get("test")) && "probador".equals(p.get("usuario"))));
        // An efectos.php request for edition 9001 follows.
        assertTrue(anfitrion.esperar(() -> ServidorStub.peticiones("efectos.php").stream().anyMatch(p -> "9001".equals(p.get("edicion"))), 3000));
        // Turning it off brings back 5001 as the first cover and 0 as the test edition.
        modoTest(false);
        assertTrue(anfitrion.esperar(() -> primera() == 5001, 5000));
        assertEquals(0, Configuracion.getEdicionTest());
    }

    @Test
    public void permisoDeAlmacenamientoRefrescaEdicionesYStickers() throws Exception {
        abrir(RackND.class);
        // Opening the rack asks for write-external-storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(rack).getLastRequestedPermission().requestedPermissions[0]);
        // The reset clears recorded requests, so the ones checked below come only from the grant.
        ServidorStub.reiniciar();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1024 with a granted result; the rack records the permission and requests
        // effects and covers again.
        rack.onRequestPermissionsResult(1024, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(Configuracion.isPermisoDeAlmacenamiento());
        assertTrue(anfitrion.esperar(() -> !ServidorStub.peticiones("efectos.php").isEmpty() && !ServidorStub.peticiones("get_portadas.php").isEmpty(), 5000));
    }

    @Test
    public void calificarTrasLeerAbreLaTiendaYNoVuelveAPreguntar() throws Exception {
        ServidorStub.variantes("calificar");
        abrir(RackND.class);
        // Marking an issue as read and resuming the rack brings up the rating question.
        Configuracion.setEjemplarLeido(true);
        volver();
        assertTrue(anfitrion.esperar(() -> anfitrion.textos().contains(Configuracion.getString(R.string.calificar_mensaje)), 3000));
        // Empties the queue so the next started activity read is the store's.
        iniciada();
        aceptarDialogo();
        assertEquals("market://details?id=" + app.getPackageName(), iniciada().getDataString());
        // Reading again and resuming shows no dialog within 500 ms, so the question is asked only
        // once.
        Configuracion.setEjemplarLeido(true);
        volver();
        anfitrion.esperar(() -> false, 500);
        assertNull(Anfitrion.dialogo());
    }

    @Test
    public void vistaRackConPestanasYMultirack() throws Exception {
        abrir(VistaRack.class);
        // The content container sits two levels above the editions button, and its first child's
        // first child is the ViewPager.
        ViewGroup contenido = (ViewGroup) rack.findViewById(R.id.boton_rack_ediciones).getParent().getParent();
        ViewPager pager = (ViewPager) ((ViewGroup) contenido.getChildAt(0)).getChildAt(0);
        // Waits until the pager has two pages.
        assertTrue(anfitrion.esperar(() -> pager.getAdapter().getCount() == 2, 3000));
        pager.setCurrentItem(1, true);
        assertTrue(anfitrion.esperar(() -> {
            // computeScroll moves the smooth scroll on at each poll, so the second page settles
            // and its covers appear.
            pager.computeScroll();
            return anfitrion.textos().contains("Viajes");
        }, 8000));
        // The mis button shows the grid.
        rack.findViewById(R.id.boton_rack_mis).performClick();
        assertTrue(rack.findViewById(R.id.cuadricula).isShown());
        rack.findViewById(R.id.boton_rack_contacto).performClick();
        iniciada();
        // The contact button brings up its rows, and the FAQ row starts ContactoFaq.
        rack.findViewById(R.id.row_faq).performClick();
        assertEquals(ContactoFaq.class.getName(), iniciada().getComponent().getClassName());
        rack.recreate(); // a configuration change rebuilds the rack
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation, a new VistaRack instance is on top.
        assertTrue(anfitrion.arriba() instanceof VistaRack && anfitrion.arriba() != rack);
    }
}
