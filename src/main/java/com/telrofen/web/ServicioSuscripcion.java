/*
 * Starts subscription checks from any thread. Each method posts to the main looper, builds the
 * matching AsyncTask there and runs it. The overridden onPostExecute then hands its result, which
 * is null on network or JSON errors, to the caller's callback on the main thread.
 */
package com.telrofen.web;

import android.os.Handler;
import android.os.Looper;

import com.telrofen.utils.Callback;

public abstract class ServicioSuscripcion {

	private static Handler uiThreadHandler = new android.os.Handler(Looper.getMainLooper());

	public static void verificarSuscripcion(final String usuario, final String password, final Callback<RespuestaExterna> callback) {
		// Posting first means the task is created and executed on the main thread even when the
		// caller is a worker thread.
		uiThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				new SuscripcionExterna(usuario, password) {
					@Override
					protected void onPostExecute(RespuestaExterna result) {
						callback.callback(result);
					};
				}.execute();
			}
		});
	}

	public static void verificarCodigo(final String codigo, final String producto, final boolean verificar, final long idDocumento, final Callback<RespuestaExterna> callback) {
		uiThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				new SuscripcionCodigo(codigo, producto, verificar, idDocumento) {
					@Override
					protected void onPostExecute(RespuestaExterna result) {
						callback.callback(result);
					};
				}.execute();
			}
		});
	}

}
