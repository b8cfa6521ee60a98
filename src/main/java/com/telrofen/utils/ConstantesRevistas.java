/*
 * Groups named int constants in an interface so other classes can use them by name.
 */
package com.telrofen.utils;

public interface ConstantesRevistas {

    int BB_MUNDO        = 800;

    int SEVEN_DAYS      = 517;
    int APPLAUSE        = 1008;
    int INFONOR_UNIVERSAL  = 1382;
    int MONITOREO_INFONOR = 202;
    int DUCHE_EVENTOS = 2174;

    int QUE_PASA = 1290;


}
