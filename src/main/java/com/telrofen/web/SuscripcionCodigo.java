/*
 * Checks a product code against the subscription web service in the background. doInBackground
 * appends edition, action, product, code, platform, device id and a 0/1 verify flag to the service
 * URL, reads the reply, and builds a RespuestaExterna from its JSON fields codigo, mensaje and
 * titulo. Callers receive the result by overriding onPostExecute, as ServicioSuscripcion does.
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

public class SuscripcionCodigo extends AsyncTask<String, Void, RespuestaExterna> {

	private String codigoExterno;
	private String producto;
	private boolean aceptado = false;
	boolean verificar;
	long idDocumento;

	public SuscripcionCodigo(String codigoExterno, String producto, boolean verificar, long idDocumento) {
		super();
		this.codigoExterno = codigoExterno;
		this.producto = producto;
		this.verificar = verificar;
		this.idDocumento = idDocumento;
	}

	@Override
	protected RespuestaExterna doInBackground(String... urls) {
		String url = Webservices.urlSuscripcionesExternasHTTPS();
		int verificacion = verificar ? 1 : 0;
		RespuestaExterna respuesta = null;
		try {
			url += String.format("edicion=%s&accion=%s&producto=%s&codigo=%s&os=%s&udid=%s&verificar=%s", Configuracion.getIdRevista(), "suscripcion", codificar(producto), codificar(codigoExterno), "android", Configuracion.AndroidID(), verificacion);
			URL obj = new URL(url);
			HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
			con.setReadTimeout(5000);
			con.setConnectTimeout(5000);
			con.setRequestMethod("GET");
			con.setDoInput(true);
			con.setDoOutput(true);
			BufferedReader br = new BufferedReader(new InputStreamReader((con.getInputStream()), "UTF-8"));
			String input;
			StringBuilder sb = new StringBuilder();
			while ((input = br.readLine()) != null) {
				sb.append(input);
			}
			br.close();
			try {
				JSONObject object = new JSONObject(sb.toString());
				String codigo = "";
				try {
					codigo = object.getString("codigo");
					// Both "1" and "406" count as accepted: codigo "406" gives aceptado true,
					// while "0" leaves it false.
					if (codigo.equals(String.valueOf(1)) || codigo.equals(String.valueOf(406))) {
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
				respuesta = new RespuestaExterna(codigo, msg, aceptado);
				respuesta.titulo = title;
				respuesta.expira = "";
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

	/**
	 * String.valueOf turns null into the text "null", so a null product or code is sent as that
	 * word rather than failing.
	 */
	private static String codificar(String valor) throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(valor), "UTF-8");
	}
}
