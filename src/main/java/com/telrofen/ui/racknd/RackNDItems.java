/*
 * Pairs a title and an int icon value with a Runnable action, all set by one Lombok constructor.
 */
package com.telrofen.ui.racknd;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class RackNDItems {

    private String titulo;
    private int icono;
    private Runnable accion;

}
