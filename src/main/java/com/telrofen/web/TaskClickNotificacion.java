/*
 * Invisible activity opened from a notification tap: it loads the configuration, reports the click
 * to the server and closes immediately.
 */
package com.telrofen.web;

import android.app.Activity;
import android.os.Bundle;

import com.telrofen.Configuracion;
import com.telrofen.utils.URLConnectionGet;

public class TaskClickNotificacion extends Activity {

  //Constantes
  public static final String ID_NOTIFICACION = "ID_NOTIFICACION";


  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    Configuracion.cargarConfiguracion( this.getApplicationContext());

    // Used when extras exist but have no ID_NOTIFICACION; with no extras at all, no click is sent.
    String idNotificacion = "0";

    if (getIntent().getExtras() != null) {
      if (getIntent().getExtras().containsKey(ID_NOTIFICACION)) {
        idNotificacion = getIntent().getExtras().getString(ID_NOTIFICACION);
      }
      sendClick(idNotificacion);
    }
    finish();
  }

  public void sendClick (String id) {
    // Produces a query such as ?edicion=175&id=42&tipo=android, formatted with the configured
    // locale.
    String query = String.format(Configuracion.locale(), "?edicion=%s&id=%s&tipo=%s", 175, id, "android");
    String url = Webservices.urlClicksNotificacion() + query;

    Configuracion.v("ID NOTIFICACIÓN: " + id);
    Configuracion.v("EDICION: " + 175);
    Configuracion.v("TIPO: " + "android");
    Configuracion.v("URL: " + url);


    // The request is started through URLConnectionGet, and only a NullPointerException raised
    // while starting it is caught.
    try {
      new URLConnectionGet(url).execute();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
  }
}
