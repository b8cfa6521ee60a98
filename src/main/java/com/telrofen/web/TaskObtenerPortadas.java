/*
 * Fetches the cover list as XML over HTTPS for the current magazine id and parses it into Portada
 * objects through Database, either on a worker thread or synchronously through tarea.
 */
package com.telrofen.web;

import android.os.AsyncTask;

import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.nativo.R;

import java.io.IOException;
import java.util.List;

import org.xml.sax.SAXException;

public class TaskObtenerPortadas extends AsyncTask<Void, Void, List<Portada>> {

    /**
     * Any exception, including IOException and SAXException, becomes a null result.
     */
    @Override
    protected List<Portada> doInBackground(Void... noNecesito) {
        try {
            return TaskObtenerPortadas.tarea();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Test mode comes from the pref_modo_test preference, defaulting to false, and is passed to
     * the parser along with the XML.
     */
    public static List<Portada> tarea() throws IOException, SAXException {
        return Database.portadasDeXML(Webservices.xmlDePortadasHTTPS(Configuracion.getIdRevista()), Configuracion.getPreferenciaBoolean(R.string.pref_modo_test, false));
    }

}
