/*
 * Sends this device's identifiers, the edition id, app and Android versions, and the push
 * registration ID to the device-registration web service as query parameters of a single GET
 * request.
 */
package com.telrofen.notificaciones;

import android.net.Uri;

import com.telrofen.Configuracion;
import com.telrofen.utils.Conectividad;
import com.telrofen.utils.URLConnectionGet;
import com.telrofen.web.Webservices;

public class RegistroDispositivoPublish {

	/**
	 * Values are read fresh on every call and appended in a fixed order after the service URL.
	 * Only a NullPointerException thrown while building or sending is caught and printed; any
	 * other exception reaches the caller.
	 */
	public static void enviarRegID(String regID) {
		String android_id = Configuracion.AndroidID();
		String mac = Conectividad.MacAddress();
		// The edition id and version code are numbers, so they are turned into text before being
		// used as query values.
		String edicion = String.valueOf(Configuracion.getIdRevista());
		String app = Configuracion.app_name();
		String versionapp = Configuracion.versionName();
		String versioncode = String.valueOf(Configuracion.versionCode());
		String androidos = Configuracion.versionAndroid();

		try {
			Uri uri = Uri.parse(Webservices.urlRegistroDispositivo())
					.buildUpon()
					.appendQueryParameter("android_id", android_id)
					.appendQueryParameter("macaddres", mac)
					.appendQueryParameter("edicion", edicion)
					.appendQueryParameter("app", app)
					.appendQueryParameter("versionapp", versionapp)
					.appendQueryParameter("versioncode", versioncode)
					.appendQueryParameter("androidos", androidos)
					.appendQueryParameter("regid", regID)
					.build();

			new URLConnectionGet(uri.toString()).execute();
			Configuracion.v("Dispositivo: " + android_id);

		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

}
