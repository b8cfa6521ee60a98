/*
 * Plain holder of three public int ids, each starting at 0.
 */
package com.telrofen.datos;

public class UsuarioAudiencias {
	
	public int id = 0;
	public int id_usuario = 0;
	public int id_audiencia = 0;
	
}
