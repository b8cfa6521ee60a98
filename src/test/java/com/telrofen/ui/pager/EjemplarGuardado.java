/*
 * Stores edition ID on the device and opens the reader on it. guardar loads the configuration,
 * turns on the network, registers ample free space and fetches the parameters. Then, on a worker
 * thread, it deletes any stored copy, downloads the document and waits for its content download to
 * finish. abrir calls guardar, starts VistaDocumento on the given drawer and waits for element
 * views. vista and elementos find the reader's views by the Elemento stored as their tag, walking
 * the whole window.
 */
package com.telrofen.ui.pager;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.host.Anfitrion;
import com.telrofen.host.Ejemplar;
import com.telrofen.web.TaskDescargarDocumento;
import com.telrofen.web.TaskObtenerParametros;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Edition 5001 (every element and effect type) stored as the app stores it, and the reader opened on one of its drawers. */
public final class EjemplarGuardado {

    /**
     * Tests use this id to look up the same rows in the database.
     */
    public static final long ID = 5001;

    public static VistaDocumento abrir(Anfitrion anfitrion, String cajon) throws Exception {
        guardar(anfitrion);
        Intent intent = new Intent().putExtra(VistaDocumento.EXTRA_DOCUMENTO_ID, ID).putExtra(VistaDocumento.EXTRA_CAJON, cajon);
        VistaDocumento lector = (VistaDocumento) anfitrion.iniciar(VistaDocumento.class, intent);
        // The wait's result is ignored, so abrir returns even if nothing rendered within 5 s and
        // leaves the checks to the caller.
        anfitrion.esperar(() -> !elementos(lector, null).isEmpty(), 5000);
        return lector;
    }

    public static void guardar(Anfitrion anfitrion) throws Exception {
        Configuracion.cargarConfiguracion(RuntimeEnvironment.getApplication());
        Configuracion.setStickers(new ArrayList<>()); // a fresh start: the reader fetches them again into this test's storage
        Anfitrion.red(true);
        // 2*1024*1024 available blocks of 4096 bytes give 8 GiB, so the low-storage paths stay out
        // of the way.
        ShadowStatFs.registerStats("/", 4 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024);
        Ejemplar.tarea(anfitrion, new TaskObtenerParametros());
        // The one-element array lets the worker thread hand its exception back to the test thread.
        Exception[] error = new Exception[1];
        Thread descarga = new Thread(() -> {
            try {
                Documento d = DatabaseHelper.get(Documento.class).queryForId(ID);
                // Deleting first makes every call do a full, fresh download.
                if (d != null)
                    d.borrar();
                d = TaskDescargarDocumento.descargarDocumento(ID, false);
                CountDownLatch listo = new CountDownLatch(1);
                // The latch opens once progress reaches the total. await returns false after 20 s
                // without an error, so a stalled download is not reported here.
                d.descargar(p -> { if (p.getProgreso() >= p.getTotal()) listo.countDown(); });
                listo.await(20, TimeUnit.SECONDS);
            } catch (Exception e) {
                error[0] = e;
            }
        });
        descarga.start();
        // 25 s covers the 20 s latch plus the metadata download; if the thread is still alive, the
        // method goes on anyway.
        anfitrion.esperar(() -> !descarga.isAlive(), 25000);
        if (error[0] != null)
            throw error[0];
    }

    /** The view the reader shows for an element of the edition. */
    public static View vista(Activity actividad, long idElemento) {
        // Returns the first view whose Elemento has this id, or null if the element is not in the
        // window.
        for (View v : elementos(actividad, null))
            if (((Elemento) v.getTag()).idElemento == idElemento)
                return v;
        return null;
    }

    /** The views the reader shows for the page's elements (of one type, or all). */
    public static List<View> elementos(Activity actividad, Elemento.TipoElemento tipo) {
        List<View> vistas = new ArrayList<>();
        buscar(actividad.getWindow().getDecorView(), tipo, vistas);
        return vistas;
    }

    private static void buscar(View v, Elemento.TipoElemento tipo, List<View> vistas) {
        // A null type matches every Elemento; the group itself is checked before its children.
        if (v.getTag() instanceof Elemento && (tipo == null || ((Elemento) v.getTag()).tipo() == tipo))
            vistas.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                buscar(((ViewGroup) v).getChildAt(i), tipo, vistas);
    }
}
