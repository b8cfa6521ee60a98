// Stand-in for the user's steps before the reader: the splash loads the parameters, the rack the covers, and a tap on a
// cover stores the edition (TaskObtenerParametros, TaskObtenerPortadas, TaskDescargarDocumento: the app's own code);
// then the reader opens on it, as the push notice opens it.
package com.telrofen.host;

import android.content.Intent;
import android.os.AsyncTask;
import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.web.TaskDescargarDocumento;
import com.telrofen.web.TaskObtenerParametros;
import com.telrofen.web.TaskObtenerPortadas;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public final class Ejemplar {

    private Ejemplar() {
    }

    /** Loads the parameters and covers, and stores edition id unless it is stored already. */
    public static void guardar(Anfitrion anfitrion, long id) throws Exception {
        Configuracion.cargarConfiguracion(RuntimeEnvironment.getApplication());
        Anfitrion.red(true);
        ShadowStatFs.registerStats("/", 4 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024); // the device's storage, as Anfitrion.iniciar gives it
        tarea(anfitrion, new TaskObtenerParametros());
        tarea(anfitrion, new TaskObtenerPortadas());
        if (Database.documentoConId(id) == null) {
            tarea(anfitrion, new TaskDescargarDocumento(id, false));
        }
    }

    /** Stores edition id and opens the reader on it (on drawer cajon when not null). */
    public static VistaDocumento abrir(Anfitrion anfitrion, long id, String cajon) throws Exception {
        guardar(anfitrion, id);
        Intent intent = new Intent().putExtra(VistaDocumento.EXTRA_DOCUMENTO_ID, id).putExtra(VistaDocumento.EXTRA_CAJON, cajon);
        return (VistaDocumento) anfitrion.iniciar(VistaDocumento.class, intent);
    }

    public static void tarea(Anfitrion anfitrion, AsyncTask<Void, ?, ?> tarea) {
        tarea.execute();
        anfitrion.esperar(() -> tarea.getStatus() == AsyncTask.Status.FINISHED, 10000);
    }
}
