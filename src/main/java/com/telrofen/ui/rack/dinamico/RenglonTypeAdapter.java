/*
 * Writes TipoRenglon as its integer code and reads a code back through deTipo, passing JSON null
 * through unchanged both ways.
 */
package com.telrofen.ui.rack.dinamico;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class RenglonTypeAdapter extends TypeAdapter<RenglonRack.TipoRenglon> {

    @Override
    public void write(final JsonWriter jsonWriter, final RenglonRack.TipoRenglon renglon) throws IOException {
        if (renglon == null) {
            jsonWriter.nullValue();
        } else {
            jsonWriter.value(renglon.tipo);
        }
    }

    @Override
    public RenglonRack.TipoRenglon read(final JsonReader jsonReader) throws IOException {
        if (jsonReader.peek() == JsonToken.NULL) {
            jsonReader.nextNull();
            return null;
        }
        // An unknown code gives null, and a token that is not a number makes nextInt throw.
        return RenglonRack.TipoRenglon.deTipo(jsonReader.nextInt());
    }

}
