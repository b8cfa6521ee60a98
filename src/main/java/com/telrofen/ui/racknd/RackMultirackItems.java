/*
 * Pairs a title with an int icon value, using Lombok accessors and an all-arguments constructor.
 */
package com.telrofen.ui.racknd;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class RackMultirackItems {

    private String titulo;
    private int icono;

}
