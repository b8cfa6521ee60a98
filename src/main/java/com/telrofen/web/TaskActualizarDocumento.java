/*
 * Checks whether a stored document has a newer edition on the server and, if so, removes the stale
 * local files of the pages that changed. actualizarDocumento reads the local document and its
 * pages from the database, then streams the remote XML once. It compares the document's
 * fecha_actualizacion with the local string and each pagina's actualizacion attribute with the
 * stored page value. Changed pages have their files deleted, and the document record is removed
 * when the date differed. The AsyncTask wrapper runs this on a background thread and shows a
 * delayed toast when it returns true.
 */
package com.telrofen.web;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Realiza una descarga simple del XML de un documento y lee su fecha de actualización. Luego determina si
 * la edición fue actualizada y la versión local está obsoleta.
 * Si encuentra versión local desactualizada borra todos los archivos de los recursos correspondientes a las
 * páginas actualizadas
 **/
public class TaskActualizarDocumento extends AsyncTask<Void, Void, Boolean> {
  //Variables
  private WeakReference<Context> context;
  /**
   * Only idPortada is read, and it is used as the document id passed to actualizarDocumento.
   */
  private Portada portada;

  //Constructores
  public TaskActualizarDocumento (Context context, Portada portada) {
    this.portada = portada;
    // Held weakly so a closed screen can be collected while the check runs; onPostExecute skips
    // the toast if the context is gone.
    this.context = new WeakReference<Context>(context);
  }


  @Override
  protected Boolean doInBackground(Void... params) { return actualizarDocumento(portada.idPortada); }

  @Override
  protected void onPostExecute(Boolean result) {
    final Context context = this.context.get();
    // false covers both an unchanged document and a failed database read; true also covers a
    // document that was not stored locally.
    if (!result || context == null) {
      return;
    } else {
      // The toast is posted 400 ms later through a Handler created here on the main thread.
      new Handler().postDelayed(new Runnable() {
        public void run() {
          Toast.makeText(context, Configuracion.getString(R.string.actualizando_edicion), Toast.LENGTH_LONG).show();
        }
      }, 400);
    }
  }


  //Métodos de clase
  public static boolean actualizarDocumento (long idDocumento) {
    String tagName = null;
    boolean flagDocumentoActualizado = false;
    String idPaginaString = null;
    String actualizacionPagina = null;
    List <Pagina> paginasActualizadas = new ArrayList<Pagina>();
    Documento documentoLocal;
    List <Pagina> paginas;
    String fechaModificacionLocalStr;


    // 1) Lee el documento local y sus páginas de la base de datos

    try {
      documentoLocal = DatabaseHelper.get(Documento.class).queryBuilder().where().in("idDocumento", idDocumento).queryForFirst();
      // With no local copy there is nothing to invalidate, but returning true still makes
      // onPostExecute show the toast.
      if (documentoLocal == null) { return true; }
      fechaModificacionLocalStr = documentoLocal.fechaModificacionStr;
      paginas = DatabaseHelper.get(Pagina.class).queryBuilder().where().in("documento_id", idDocumento).query();
    } catch (SQLException e) {
      e.printStackTrace();
      return false;
    }


    // 2) Verifica la fecha de modificación del documento y compara la actualización de sus páginas para encontrar si hay
    // cambios en el contenido

    try {
      URL url = Webservices.urlParaDocumentoSimpleHTTPS(idDocumento);

      XmlPullParserFactory xmlFactoryObject;
      XmlPullParser parser;

      xmlFactoryObject = XmlPullParserFactory.newInstance();
      xmlFactoryObject.setNamespaceAware(true);
      parser = xmlFactoryObject.newPullParser();

      if (url != null) { parser.setInput(url.openStream(), null); }
      int event = parser.getEventType();
      while (event != XmlPullParser.END_DOCUMENT)
      {
        // getName is null for TEXT events, so tagName keeps the last start tag until its END_TAG
        // clears it.
        String name=parser.getName();
        switch (event) {
          case XmlPullParser.START_TAG:
            tagName = name;
            if("pagina".equals(tagName)) {
              // A pagina element's actualizacion attribute opens a pending pair that the following
              // id_pagina text completes.
              actualizacionPagina = parser.getAttributeValue(null, "actualizacion");
            }

            break;

          case XmlPullParser.TEXT:
            if ("fecha_actualizacion".equals(tagName)) {
              String fechaDocumentoRemoto = parser.getText();
              // Any difference in the string marks the document as changed, not only a later date.
              if ( ! fechaModificacionLocalStr.equals(fechaDocumentoRemoto) ) {
                //Hay una versión actualizada publicada, debe continuar con el flujo
                flagDocumentoActualizado = true;
              }
            }
            if ("id_pagina".equals(tagName) && actualizacionPagina != null) {
              idPaginaString = parser.getText();
            }
            break;

          case XmlPullParser.END_TAG:
            tagName = null;
            break;
        }
        // Runs after every event: once both halves of a pair are known, the page is matched by id
        // against the local list. A page is collected only if flagDocumentoActualizado is already
        // true, so pages streamed before fecha_actualizacion are never collected. Example: remote
        // actualizacion "2" for id 15 against local "1" adds page 15.
        if (actualizacionPagina != null && idPaginaString != null) {
          for (Pagina pagina: paginas) {
            if (idPaginaString.equals(String.valueOf(pagina.idPagina)) && ! actualizacionPagina.equals(pagina.actualizacionStr) && flagDocumentoActualizado) {
              paginasActualizadas.add(pagina);
              break;
            }
          }
          // Cleared so each pagina/id_pagina pair is evaluated exactly once.
          actualizacionPagina = null;
          idPaginaString = null;
        }
        event = parser.next();
      }

      // 3) Si el documento fue actualizado y si una página fue actualizada, borrar todos los archivos de la página correspondiente

      Documento doc;
      try {
        doc = DatabaseHelper.get(Documento.class).queryForId(idDocumento);
        // The analytics event is sent after every parse that completes, whether or not anything
        // changed.
        Analytics.evento("edicion", "actualizacion", doc.periodoStr, 0);
        if (paginasActualizadas.size() > 0) {
          for (Pagina pagina : paginasActualizadas) {
            List<RecursoWeb> recursos = pagina.listaDeRecursos();
            // Each file is deleted in its own try, so one IOException does not stop the remaining
            // deletions.
            if (pagina.pathPagina().exists()) {
              try {
                FileUtils.forceDelete(pagina.pathPagina());
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
            if (pagina.pathPaginaDT().exists()) {
              try {
                FileUtils.forceDelete(pagina.pathPaginaDT());
              } catch (IOException e) {
                e.printStackTrace();
              }
            }
            for (RecursoWeb recurso : recursos) {
              if (recurso.getDestino().exists()) {
                try {
                  FileUtils.forceDelete(recurso.getDestino());
                } catch (IOException e) {
                  e.printStackTrace();
                }
              }
            }
          }
        }

        if (flagDocumentoActualizado) {
          try {
            // Runs only when the remote date differed, after the changed pages' files have been
            // removed.
            doc.borrarRegistroDB();
          } catch (SQLException e) {
            e.printStackTrace();
          }
        }

      } catch (SQLException e) {
        e.printStackTrace();
      }
    } catch (XmlPullParserException | IOException e) {
      e.printStackTrace();
    }
    return flagDocumentoActualizado;
  }

}
