package com.telrofen.utils;

public interface Callback<PARAM> {

    /**
     * Retorna un objeto en realizar su tarea.
     *
     * @param param Objeto resultante de la tarea
     */
    void callback(PARAM param);
}
