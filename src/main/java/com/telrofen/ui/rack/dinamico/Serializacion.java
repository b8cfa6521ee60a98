/*
 * Lazily builds one shared Gson that uses the row-kind adapter and lowercase underscore field
 * names, and uses it to parse rack JSON into a ModeloRack.
 */
package com.telrofen.ui.rack.dinamico;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class Serializacion {

    private static Gson gson;

    public static Gson getGson() {
        if (gson == null) {
            gson = new GsonBuilder()
                    .registerTypeAdapter(RenglonRack.TipoRenglon.class, new RenglonTypeAdapter())
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();
        }
        return gson;
    }

    public static ModeloRack cargarRackDeJson(String json) {
        try {
            return getGson().fromJson(json, ModeloRack.class);
        } catch (JsonSyntaxException ex) {
            return new ModeloRack();
        }
    }

}
