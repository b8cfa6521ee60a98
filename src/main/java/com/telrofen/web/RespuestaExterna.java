/*
 * Result of a subscription check: codigo, mensaje and aceptado are fixed when it is built, and
 * titulo and expira are set afterwards.
 */
package com.telrofen.web;

public class RespuestaExterna {
	public final String codigo;
	public final String mensaje;
	public String titulo = null;
	public final boolean aceptado;
	public String expira = null;

	public RespuestaExterna(String codigo, String mensaje, boolean aceptado) {
		this.codigo = codigo;
		this.mensaje = mensaje;
		this.aceptado = aceptado;
	}
}
