/*
 * Immutable description of one download (source URL, target file and group) for
 * Descargas.descargar. A null or omitted group becomes "Recurso.GENERAL", not
 * Descargas.GRUPO_GENERAL.
 */
package com.telrofen.web;

import java.io.File;
import java.net.URL;

public final class RecursoWeb {
	public static final String GENERAL = "Recurso.GENERAL";
	private final File destino;
	private final URL fuente;
	private final String grupo;

	public RecursoWeb(File destino, URL fuente) {
		this(destino, fuente, GENERAL);
	}

	public RecursoWeb(File destino, URL fuente, String grupo) {
		this.destino = destino;
		this.fuente = fuente;
		this.grupo = grupo != null ? grupo : GENERAL;
	}

	public File getDestino() {
		return destino;
	}

	public URL getFuente() {
		return fuente;
	}

	public String getGrupo() {
		return grupo;
	}

}
