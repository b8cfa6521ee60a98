/*
 * Refreshes the multirack data and its header images. doInBackground fetches the JSON, stores it
 * through ParserMultirack and reads every EdicionMultirack row back. onPostExecute then starts a
 * download of each row's header image, choosing a tablet variant on larger screens.
 */
package com.telrofen.web;

import android.os.AsyncTask;
import android.webkit.URLUtil;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.ParserMultirack;
import com.telrofen.datos.modelo.EdicionMultirack;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Conectividad;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;

/**
 * Obtiene el JSON del multirack del servidor, lo guarda en la base de datos y actualiza las imágenes de cabecera
 */
public class TaskObtenerMultirack extends AsyncTask <String, String, List<EdicionMultirack>> {

  @Override
  protected List<EdicionMultirack> doInBackground(String... params) {
    // Stays null only when the database query fails, which makes onPostExecute return early.
    List<EdicionMultirack> lsEdiciones = null;
    Configuracion.d("FLL TaskObtenerMu", " doInBackground");
    try {
      String json = Webservices.jsonMultirackHTTPS();
      ParserMultirack.guardarModelo(json);
    } catch (IOException | JSONException e) {
      e.printStackTrace();
    }

    // Queried even when the fetch or save failed, so rows already stored are still returned.
    try {
      lsEdiciones = DatabaseHelper.get(EdicionMultirack.class).queryForAll();
    } catch (SQLException e) {
      e.printStackTrace();
    }

    return lsEdiciones;
  }

  @Override
  protected void onPostExecute(List<EdicionMultirack> lsEdiciones) {
    super.onPostExecute(lsEdiciones);
    Configuracion.d("FLL TaskObtenerMu", " doInBackground");
    if (lsEdiciones == null) return;
    // Actualiza las imágenes del multirack
    for (final EdicionMultirack edicionMultirack : lsEdiciones) {

      try {
        // On any screen other than smartphone, the value returned by quitarExtension gets
        // _tablet.png appended. An empty value stays empty, fails isValidUrl and is skipped.
        String imagenCalculadaUrl = edicionMultirack.imagen_android;
        if (imagenCalculadaUrl.length() > 0 && !Configuracion.tamanoScreen().equals("smartphone")) {
          imagenCalculadaUrl = Configuracion.quitarExtension(imagenCalculadaUrl) + "_tablet.png";
        }

        if(URLUtil.isValidUrl(imagenCalculadaUrl)){
          final URL url = new URL(imagenCalculadaUrl);

          final File destino = FileUtils.getFile(Almacenamiento.pathMultirack(), url.getFile().substring (url.getPath().lastIndexOf('/')));
          // An existing header is deleted and re-downloaded only over Wi-Fi, while a missing one
          // is fetched over any connection. In all other cases nothing is done.
          if(destino.exists() && Conectividad.esPorWifi()){
            FileUtils.deleteQuietly(destino);
            Descargas.descargar(new URL(imagenCalculadaUrl), destino, new DescargaListener(true) {
              @Override
              public void exito(URL url) {
                Configuracion.v("Multirack Header Update " + destino.getName());
              }
            });
          }else if(!destino.exists() && Conectividad.tieneInternet()){
            Descargas.descargar(new URL(imagenCalculadaUrl),destino, new DescargaListener(true) {
              @Override
              public void exito(URL url) {
                Configuracion.v("Multirack Header Add " + destino.getName());
              }
            });
          }
        }
      } catch (MalformedURLException e){
        e.printStackTrace();
      }
    }
  }
}
