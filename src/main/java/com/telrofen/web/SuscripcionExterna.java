/*
 * Checks a user name and password against the subscription web service in the background.
 * doInBackground appends edition, action and the encoded credentials to the service URL and
 * decodes the reply as ISO-8859-1. It then builds a RespuestaExterna from the JSON mensaje and
 * titulo, with aceptado true only when codigo is "1".
 */
package com.telrofen.web;

import android.os.AsyncTask;

import com.telrofen.Configuracion;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SuscripcionExterna extends AsyncTask<String, Void, RespuestaExterna> {

	private String usuario;
	private String password;
	private boolean aceptado = false;

	public SuscripcionExterna(String usuario, String password) {
		super();
		this.usuario = usuario;
		this.password = password;
	}

	@Override
	protected RespuestaExterna doInBackground(String... urls) {

		// Only when both credentials are null is the fixed "error" response returned without a
		// request; a single null value is sent as the text "null".
		if (usuario == null && password == null) {
			RespuestaExterna respuesta = new RespuestaExterna("error", "error", false);
			respuesta.titulo = "error";
			respuesta.expira = "error";
			return respuesta;
		}
		String url = Webservices.urlSuscripcionesExternasHTTPS();
		RespuestaExterna respuesta = null;
		try {
			url += String.format(Configuracion.locale(), "edicion=%s&accion=%s&usuario=%s&password=%s", Configuracion.getIdRevista(), "suscripcion", codificar(usuario), codificar(password));
			URL obj = new URL(url);
			HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
			con.setReadTimeout(5000);
			con.setConnectTimeout(5000);
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.setDoOutput(true);
			BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream()), "ISO-8859-1"));
			String input;
			StringBuilder sb = new StringBuilder();
			while ((input = br.readLine()) != null) {
				sb.append(input);
			}
			br.close();
			try {
				JSONObject object = new JSONObject(sb.toString());
				try {
					// A missing codigo is logged and leaves aceptado false.
					String codigo = object.getString("codigo");
					if (codigo.equals(String.valueOf(1))) {
						aceptado = true;
					}
				} catch (JSONException e2) {
					Configuracion.v("".concat(e2.getMessage()));
				}
				String msg = "";
				try {
					msg = object.getString("mensaje");
				} catch (JSONException e1) {
					Configuracion.v("".concat(e1.getMessage()));
				}
				String title = "";
				try {
					title = object.getString("titulo");
				} catch (JSONException e) {
					Configuracion.v("".concat(e.getMessage()));
				}
				String expira = "";
				// The returned codigo and expira are empty strings whatever the reply holds:
				// codigo "1" yields aceptado true but codigo "".
				respuesta = new RespuestaExterna("", msg, aceptado);
				respuesta.titulo = title;
				respuesta.expira = expira;
			} finally {
				con.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return respuesta;
	}

	private static String codificar(String valor) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(valor), "UTF-8");
	}
}
