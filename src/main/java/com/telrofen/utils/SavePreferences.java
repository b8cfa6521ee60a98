/*
 * Wraps one private SharedPreferences file, named by VISTA_SPLASH, for storing and reading
 * booleans, strings and ints by key. Every write and removal is logged through Configuracion.v.
 */
package com.telrofen.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.telrofen.Configuracion;

public class SavePreferences {
    final static String VISTA_SPLASH = "VistaSplash";

    public static void guardarBoolean(Context context, String clave, boolean valor) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(VISTA_SPLASH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(clave, valor);
        // apply() updates the in-memory values at once and writes to disk asynchronously without
        // reporting failure, so a read right after sees the new value.
        editor.apply();

        Configuracion.v(String.format("Dato guardado: %s = %s", clave, valor));
    }

    public static boolean getBoolean(Context context, String clave) {
       // A missing key returns false, so an absent key cannot be told apart from a stored false;
       // the same holds for "" and 0 below.
       return context.getSharedPreferences(VISTA_SPLASH, Context.MODE_PRIVATE)
                .getBoolean(clave, false);
    }

    public static void guardarString(Context context, String clave, String valor) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(VISTA_SPLASH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(clave, valor);
        editor.apply();

        Configuracion.v(String.format("Dato guardado: %s = %s", clave, valor));
    }

    /**
     * Reading a key that was stored with another type throws ClassCastException, since the store
     * keeps each key's type.
     */
    public static String getString(Context context, String clave) {
        return context.getSharedPreferences(VISTA_SPLASH, Context.MODE_PRIVATE)
                .getString(clave, "");
    }

    public static void guardarInteger(Context context, String clave, int valor) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(VISTA_SPLASH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(clave, valor);
        editor.apply();

        Configuracion.v(String.format("Dato guardado: %s = %s", clave, valor));
    }

    public static int getInteger(Context context, String clave) {
        return context.getSharedPreferences(VISTA_SPLASH, Context.MODE_PRIVATE)
                .getInt(clave, 0);
    }

    public static void eliminarPreferencia(Context context, String clave) {
        SharedPreferences sharedPref = context.getSharedPreferences(VISTA_SPLASH, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove(clave);
        editor.apply();

        Configuracion.v(String.format("Dato eliminado: %s", clave));
    }
}
