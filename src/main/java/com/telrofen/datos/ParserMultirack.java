/*
 * Replaces every stored EdicionMultirack row with the entries of a JSON array string. The table is
 * emptied first, then one row is created per array entry, with its position as orden. Database
 * errors are printed and the loop continues.
 */
package com.telrofen.datos;

import com.telrofen.datos.modelo.EdicionMultirack;

import java.sql.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ParserMultirack {

	public static void guardarModelo(String json) throws JSONException {

		JSONTokener tokener = new JSONTokener(json);
		Object parsed = tokener.nextValue();
		
		// Borrar todos los registros existentes
			try {
                // Runs before the parsed value's type is checked, so JSON that is not an array
                // leaves the table empty.
                DatabaseHelper.get(EdicionMultirack.class).deleteBuilder().delete();
			} catch (SQLException e) {
				e.printStackTrace();
			}

		
		// Crear los registros
		
		if(parsed instanceof JSONArray) {
			JSONArray jsonLista = (JSONArray)parsed;
			
			for(int i = 0, n = jsonLista.length(); i < n; i++) {
				// Each entry must be a JSON object, otherwise the cast throws.
				JSONObject jsonRegistro = (JSONObject)jsonLista.get(i);
				EdicionMultirack registro = new EdicionMultirack();
				try {
					// A non-numeric edicion is stored as 0.
					registro.edicion = Long.valueOf(jsonRegistro.getString("edicion"));
				} catch(NumberFormatException nfe) {
					registro.edicion = 0L;
				}
				registro.orden = i;
				registro.nombre = jsonRegistro.getString("titulo");
				// An empty titulo falls back to nombre.
				if(registro.nombre.isEmpty()){
					registro.nombre = jsonRegistro.getString("nombre");
				}

				registro.imagen = jsonRegistro.getString("imagen");
				registro.imagen_android = jsonRegistro.getString("imagen_android");
				registro.imagenNewspaper = jsonRegistro.getString("imagen_newspaper");
				registro.imagenNewspaperIphone = jsonRegistro.getString("imagen_newspaper_iphone");

				try {
					// edicion is the row id; since the table was emptied above, a match means a
					// repeated edicion in this array, and the later entry replaces the earlier
					// row.
					if(registro.getDao().idExists(registro.edicion)) {
						// Es ID es edicion
						registro.delete();
						registro.create();
					} else {
						registro.create();
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
