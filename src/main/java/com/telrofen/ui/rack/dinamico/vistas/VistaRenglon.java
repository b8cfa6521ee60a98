/*
 * Contract for rack row views filled from one RenglonRack entry.
 */
package com.telrofen.ui.rack.dinamico.vistas;

import com.telrofen.ui.rack.dinamico.RenglonRack;

public interface VistaRenglon {

	void configurar(RenglonRack configuracion);

}
