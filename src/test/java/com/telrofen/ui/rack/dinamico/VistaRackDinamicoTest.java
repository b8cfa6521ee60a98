/*
 * Robolectric tests of the dynamic rack screen. It first builds its rows from a saved JSON model
 * file and then shows the rows returned by the stub server. The server is started once per class;
 * before each test it is reset, a static web dialog fragment is cleared, a one-row model file is
 * written, the configuration is loaded and TaskObtenerParametros is run. The rows container is the
 * first child of the first ScrollView in the window, and row texts are collected depth-first from
 * non-empty TextViews.
 */
package com.telrofen.ui.rack.dinamico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.telrofen.Configuracion;
import com.telrofen.host.Anfitrion;
import com.telrofen.host.Ejemplar;
import com.telrofen.nativo.R;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.ui.rack.VistaPortada;
import com.telrofen.ui.rack.dinamico.vistas.VistaEdicionUnica;
import com.telrofen.ui.rack.dinamico.vistas.VistaEmail;
import com.telrofen.ui.rack.dinamico.vistas.VistaPortadas;
import com.telrofen.ui.rack.dinamico.vistas.VistaPublicidad;
import com.telrofen.ui.rack.dinamico.vistas.VistaRedes;
import com.telrofen.ui.rack.dinamico.vistas.VistaTitulo;
import com.telrofen.ui.rack.dinamico.vistas.VistaUrl;
import com.telrofen.ui.widget.DialogoWeb;
import com.telrofen.web.TaskObtenerParametros;
import com.telrofen.web.TaskObtenerPortadas;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
public class VistaRackDinamicoTest {

    private final Anfitrion anfitrion = new Anfitrion();
    private LinearLayout renglones;

    @BeforeClass
    public static void servidor() {
        ServidorStub.iniciar();
    }

    @Before
    public void limpiar() throws Exception {
        ServidorStub.reiniciar();
        ReflectionHelpers.setStaticField(DialogoWeb.class, "fragmentoWeb", null);
        // A single row of tipo 1, which is all the screen shows right after create().
        FileUtils.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "modelo-rack.json"),
                "{\"renglones\":[{\"tipo\":1,\"text\":\"Rack guardado\"}]}", StandardCharsets.UTF_8);
        Configuracion.cargarConfiguracion(RuntimeEnvironment.getApplication());
        TaskObtenerParametros parametros = new TaskObtenerParametros(); // lo que el splash carga antes del rack
        parametros.execute();
        // Waits up to five seconds for the task to finish; the outcome is not asserted.
        anfitrion.esperar(() -> parametros.getStatus() == AsyncTask.Status.FINISHED, 5000);
    }

    @Test
    public void muestraElModeloGuardadoYLuegoLosRenglonesDelServidor() {
        Anfitrion.red(true);
        // Registers block counts for "/": 4·1024·1024 in total, with 2·1024·1024 free and
        // 2·1024·1024 available.
        ShadowStatFs.registerStats("/", 4 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024);
        ActivityController<VistaRackDinamico> c = Robolectric.buildActivity(VistaRackDinamico.class).create();
        // After create() alone, the rows come only from the saved model file.
        renglones = (LinearLayout) buscar(c.get().getWindow().getDecorView());
        assertEquals(Arrays.asList("Rack guardado"), textos(renglones, new ArrayList<>()));
        // The rest of the lifecycle leads to the server's rows. There must be exactly 7 with the
        // listed texts, in the type order checked below, and rack-modules.php must be requested
        // only once.
        c.start().postCreate(null).resume().visible();
        assertTrue(anfitrion.esperar(() -> renglones.getChildCount() == 7 && textos(renglones, new ArrayList<>()).containsAll(
                Arrays.asList("Revista Ejemplo", "Mayo", "Abril", "Visita el sitio", "Facebook", "Escríbenos", "Publicidad")), 8000));
        List<Class<?>> tipos = new ArrayList<>();
        for (int i = 0; i < renglones.getChildCount(); i++) {
            tipos.add(renglones.getChildAt(i).getClass());
        }
        assertEquals(Arrays.asList(VistaTitulo.class, VistaPortadas.class, VistaEdicionUnica.class, VistaUrl.class, VistaRedes.class,
                VistaEmail.class, VistaPublicidad.class), tipos);
        // The URL row, at index 3, must have this exact background color.
        assertEquals(0xFF2E7D32, ((ColorDrawable) renglones.getChildAt(3).getBackground()).getColor());
        assertEquals(1, ServidorStub.peticiones("rack-modules.php").size());
    }

    @Test
    public void losRenglonesAbrenEnlaceCorreoYEdicion() {
        iniciar();
        assertTrue(anfitrion.esperar(() -> renglones.getChildCount() == 7, 8000));
        // Row 3 must open a DialogoWeb tagged "link" whose URL argument ends in /web/sitio.html.
        // Row 5 must start a chooser that wraps an intent addressed to the contact address.
        renglones.getChildAt(3).performClick();
        anfitrion.esperar(() -> false, 300);
        Fragment web = anfitrion.arriba() instanceof VistaRackDinamico
                ? ((VistaRackDinamico) anfitrion.arriba()).getSupportFragmentManager().findFragmentByTag("link") : null;
        assertNotNull(web);
        assertTrue(web.getArguments().getString(DialogoWeb.EXTRA_URL).endsWith("/web/sitio.html"));
        ((DialogoWeb) web).dismiss();

        renglones.getChildAt(5).performClick();
        Intent correo = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, correo.getAction());
        assertEquals("contacto@revista.example", ((Intent) correo.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());

        // Row 2 must start the reader for document 5001.
        renglones.getChildAt(2).performClick();
        VistaDocumento lector = anfitrion.esperarActividad(VistaDocumento.class, 20000);
        assertNotNull(lector);
        assertEquals(5001L, lector.getIntent().getLongExtra(VistaDocumento.EXTRA_DOCUMENTO_ID, 0));
    }

    @Test
    public void unRenglonQueNoSePuedeConstruirSeOmite() throws Exception {
        // A row with an unknown tipo and a row whose text_color is "verde" must both be dropped,
        // leaving only the valid row.
        FileUtils.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "modelo-rack.json"), "{\"renglones\":[{\"tipo\":99},"
                + "{\"tipo\":1,\"text\":\"Color malo\",\"text_color\":\"verde\"},{\"tipo\":1,\"text\":\"Rack guardado\"}]}", StandardCharsets.UTF_8);
        renglones = (LinearLayout) buscar(Robolectric.buildActivity(VistaRackDinamico.class).create().get().getWindow().getDecorView());
        assertEquals(Arrays.asList("Rack guardado"), textos(renglones, new ArrayList<>()));
    }

    @Test
    public void laPortadaRepublicadaSeVuelveAMostrar() {
        // Covers are fetched and stored first. The stub then serves a republished edition 5001,
        // whose cover must show the new modificadoStr.
        Ejemplar.tarea(anfitrion, new TaskObtenerPortadas()); // the covers the app stored before
        ServidorStub.variantes("actualizada"); // then edition 5001 is republished
        iniciar();
        assertTrue(anfitrion.esperar(() -> renglones.getChildCount() == 7, 8000));
        ViewPager pager = renglones.getChildAt(1).findViewById(R.id.contenedor_portadas);
        assertTrue(anfitrion.esperar(() -> IntStream.range(0, pager.getChildCount())
                .anyMatch(i -> "2024-06-15 12:00:00".equals(((VistaPortada) pager.getChildAt(i)).getPortada().modificadoStr)), 8000));
    }

    private void iniciar() {
        VistaRackDinamico rack = (VistaRackDinamico) anfitrion.iniciar(VistaRackDinamico.class, new Intent());
        renglones = (LinearLayout) buscar(rack.getWindow().getDecorView());
    }

    /**
     * Appends to and returns the given list in pre-order, skipping TextViews whose text is empty.
     */
    private static List<String> textos(View v, List<String> textos) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            textos.add(((TextView) v).getText().toString());
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            textos(((ViewGroup) v).getChildAt(i), textos);
        }
        return textos;
    }

    private static View buscar(View v) {
        // Returns the first child of the first ScrollView found depth-first, and stops searching
        // once a result is found. Null if there is no ScrollView.
        if (v instanceof ScrollView) {
            return ((ScrollView) v).getChildAt(0);
        }
        View r = null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount() && r == null; i++) {
            r = buscar(((ViewGroup) v).getChildAt(i));
        }
        return r;
    }
}
