/*
 * Builds the subscription list by merging a locally cached XML file with fresh XML from the
 * server, and keeps that file as an offline copy. Both parses feed a ParserSuscripciones SAX
 * handler through android.util.Xml. A failure while reading the cache is logged and the network
 * step still runs. If the network step fails, only the cached entries are returned and the cache
 * file is left unchanged.
 */
package com.telrofen.web;

import android.os.AsyncTask;
import android.util.Xml;

import com.telrofen.Configuracion;
import com.telrofen.datos.ParserSuscripciones;
import com.telrofen.datos.Suscripcion;
import com.telrofen.nativo.R;
import com.telrofen.utils.Almacenamiento;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;

public class TaskObtenerSuscripciones extends AsyncTask<Void, Void, List<Suscripcion>> {

	@Override
	protected List<Suscripcion> doInBackground(Void... arg0) {
		// The cache file lives in the app files directory, under a name taken from string
		// resources.
		File archivoSuscripciones = new File(Almacenamiento.pathFiles(), Configuracion.getString(R.string.archivo_suscripciones));
		List<Suscripcion> suscripciones = new ArrayList<Suscripcion>();
		
		//Si existe carga las suscripciones locales
		if(archivoSuscripciones.exists()){
			ParserSuscripciones suscripcionesReader = new ParserSuscripciones();
			try {
				Xml.parse(new InputStreamReader(new FileInputStream(archivoSuscripciones),Charsets.UTF_8), suscripcionesReader);
				suscripciones.clear();
				// Cached subscriptions become the base list, and server results are merged into it
				// below.
				suscripciones.addAll(suscripcionesReader.getSuscripciones());
			} catch (FileNotFoundException e) {
				Configuracion.v("Error al abrir archivo de datos de suscripciones {0}", 
						e.getLocalizedMessage());
			} catch (IOException e) {
				Configuracion.v("Error al leer archivo de suscripciones {0}", 
						e.getLocalizedMessage());
			} catch (SAXException e) {
				Configuracion.v("Error al parsear suscripciones {0}",
						e.getLocalizedMessage());
			}
		}
		//Obtiene el XML
		try {
			// Throws NetworkOnMainThreadException on the main thread, so this task must run
			// through execute.
			String xml = Webservices.xmlDeSuscripcionesHTTPS();
			ParserSuscripciones suscripcionesReader = new ParserSuscripciones();
			Xml.parse(xml, suscripcionesReader);
			for (Suscripcion sus : suscripcionesReader.getSuscripciones()) {
				// Duplicates are detected with Suscripcion.equals, and new entries are appended
				// after the cached ones. For example, cache A,B and server B,C give A,B,C.
				if(!suscripciones.contains(sus)){
					suscripciones.add(sus);
				}
			}
			// The cache is overwritten only after the fresh XML parsed without an exception, so
			// XML that fails to parse never replaces the saved copy.
			IOUtils.write(xml,new FileOutputStream(archivoSuscripciones), Charsets.UTF_8);
		} catch (IOException | SAXException e) {
			e.printStackTrace();
		}
		// Never null; the list is empty when both the cache and the server give nothing.
		return suscripciones;
	}
	
}
