/*
 * Downloads a document's XML from either the simple or the full web service and builds a Documento
 * from it through Database.documentoDeXML. The AsyncTask wrapper stores any exception in error and
 * returns null.
 */
package com.telrofen.web;

import android.os.AsyncTask;

import com.telrofen.datos.Database;
import com.telrofen.datos.modelo.Documento;

import java.io.IOException;

import org.xml.sax.SAXException;

public class TaskDescargarDocumento extends AsyncTask<Void, Void, Documento> {
	//Variables
	private long idDocumento;
	/**
	 * true selects the simple XML endpoint, and false the full one.
	 */
	private boolean usaUrlSimple;
	/**
	 * Set on the background thread when the download or parse fails, so a null result can be told
	 * apart from its cause.
	 */
	protected Throwable error;

	//Constructores
	public TaskDescargarDocumento (long idDocumento, boolean usaUrlSimple) {
		this.idDocumento = idDocumento;
		this.usaUrlSimple = usaUrlSimple;
	}

	@Override
	protected Documento doInBackground(Void... params) {
		try {
			return descargarDocumento(idDocumento, usaUrlSimple);
		} catch (Exception e) {
			error = e;
			return null;
		}
	}


	//Métodos de clase
	public static Documento descargarDocumento (long idDocumento, boolean usoUrlSimple) throws SAXException, IOException {
		return Database.documentoDeXML(usoUrlSimple
				? Webservices.xmlDeDocumentoSimpleHTTPS(idDocumento)
				: Webservices.xmlDeDocumentoHTTPS(idDocumento));
	}
}
