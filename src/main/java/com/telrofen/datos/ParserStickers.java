/*
 * Turns a JSON array string into Sticker objects, keeping one reusable list that each call clears
 * and refills.
 */
package com.telrofen.datos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ParserStickers {
	
	private List<Sticker> stickers = new ArrayList<Sticker>();
	
	public List<Sticker> parsear(String json) {
		this.stickers.clear();
		Object valor = null;
		try {
			// Malformed text leaves valor null, and any non-array value is ignored, so both give
			// an empty list.
			valor = new JSONTokener(json).nextValue();
		}catch(JSONException e) {}
		if(valor instanceof JSONArray) {
			JSONArray array = (JSONArray)valor;
			for(int i=0;i < array.length();i++) {
				try {
					// An element missing id, id_efecto, url or ubicacion, or holding the wrong
					// type, is skipped without stopping the rest.
					JSONObject jObj = array.getJSONObject(i);
					Sticker sticker = new Sticker();
					sticker.setId(jObj.getLong("id"));
					sticker.setIdEfecto(jObj.getInt("id_efecto"));
					sticker.setUrl(jObj.getString("url"));
					sticker.setUbicacion(jObj.getString("ubicacion"));
					this.stickers.add(sticker);
				}catch(JSONException e) {}
			}
		}
		return this.getStickers();
	}
	
	public List<Sticker> getStickers() {
		// An unmodifiable view of the same list, so a list obtained earlier changes when parsear
		// runs again.
		return Collections.unmodifiableList(this.stickers);
	}
	
}
