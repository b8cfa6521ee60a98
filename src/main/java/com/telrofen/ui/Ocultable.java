package com.telrofen.ui;

/**
 * Clases que se pueden esconder
 */
public interface Ocultable {
    void mostrar();
    void ocultar();
}
