/*
 * Device codes stored with each ad; Android accepts ANDROID and ALL.
 */
package com.telrofen.avisos;

public enum TiposDispositivo {
	IPAD(0),
	IPHONE(1),
	IPHONE5(2),
	ANDROID(3), 
	ALL(4);
	public final int tipo;
	
	private TiposDispositivo(final int tipo){
		this.tipo=tipo;
	}
}
