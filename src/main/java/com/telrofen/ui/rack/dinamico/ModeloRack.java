/*
 * Holds the rack's rows, defaulting to an empty list rather than null.
 */
package com.telrofen.ui.rack.dinamico;

import java.util.Collections;
import java.util.List;

import lombok.Data;

@Data
public class ModeloRack {
    private List<RenglonRack> renglones = Collections.emptyList();
}
