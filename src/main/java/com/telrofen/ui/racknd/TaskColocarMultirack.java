/*
 * Loads every multirack edition from the database in the background, adds one menu item per
 * edition to the caller's list, and downloads any header image not yet in multirack storage. Back
 * on the main thread, it resolves each edition's header file and inserts it into arrayHeaders at
 * the edition's orden. Both lists come from the caller and are changed in place. onPostExecute
 * reads listaMultirack rather than its own parameter.
 */
package com.telrofen.ui.racknd;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.URLUtil;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.EdicionMultirack;
import com.telrofen.nativo.R;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Conectividad;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class TaskColocarMultirack extends AsyncTask <String, String, List<EdicionMultirack>>{

	/**
	 * Filled in onPostExecute, with each header inserted at its edition's orden rather than
	 * appended.
	 */
	public ArrayList<File> arrayHeaders;
	public ArrayList<RackMultirackItems> multiNavItems;
	public List<EdicionMultirack> listaMultirack;

	public TaskColocarMultirack(ArrayList<File> arrayHeaders, ArrayList<RackMultirackItems> multiNavItems) {
		this.arrayHeaders = arrayHeaders;
		this.multiNavItems = multiNavItems;
		Log.d("FLL TaskColocarMu", " QUEPASO");
	}


	@Override
	protected List<EdicionMultirack> doInBackground(String... params) {
		Log.d("FLL TaskColocarMult","doInBackground");
		try {
			// On SQLException listaMultirack stays null, so no menu items are added and
			// onPostExecute returns at once.
			listaMultirack = DatabaseHelper.get(EdicionMultirack.class).queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (listaMultirack != null) {
			for (EdicionMultirack edicionMultirack : listaMultirack) {

				String titulo = edicionMultirack.nombre;
				// se crea un item de menú por cada multirack

				multiNavItems.add(new RackMultirackItems(titulo, R.drawable.ico_left));

				try {
					String uri = "";

					uri = edicionMultirack.imagen_android;
					// When imagen_android is empty, isValidUrl rejects it and nothing is
					// downloaded for that edition.
					if (uri.length() > 0 && !Configuracion.tamanoScreen().equals("smartphone")) {
						uri = Configuracion.quitarExtension(uri).concat("_tablet.png");
					}

					if (URLUtil.isValidUrl(uri)) {
						URL url = new URL(uri);
						// The file name is the text after the path's last slash: for path
						// "/a/b/cab.png" with query "?v=2", lastIndexOf gives 4 and
						// getFile().substring(4) yields "/cab.png?v=2".
						final File destino = FileUtils.getFile(Almacenamiento.pathMultirack(), url.getFile().substring(url.getPath().lastIndexOf('/')));

						// An existing file is never downloaded again here, and nothing is fetched
						// while offline.
						if (!destino.exists() && Conectividad.tieneInternet()) {
							Descargas.descargar(new URL(uri), destino, new DescargaListener(true) {
								
								@Override
								public void exito(URL url) {
									Configuracion.v("Multirack Header Update " + destino.getName());
								}
							});
						}
					}
					
				} catch (MalformedURLException e) {					
					e.printStackTrace();
				}

			}

		}
		return listaMultirack;
	}

	@Override
	protected void onPostExecute(List<EdicionMultirack> result) {
		Log.d("FLL TaskColocarMult", "onPostExecute");
		super.onPostExecute(result);
		if (listaMultirack == null) {
			return;
		}

		for (EdicionMultirack edicionMultirack : listaMultirack) {
			long orden = edicionMultirack.orden;

			try {
				URL url;
				String uri = "";

				uri = edicionMultirack.imagen_android;
				// Unlike the background step, an empty imagen_android falls back to imagen, so
				// this header may point to a file that step never downloaded.
				if (uri.length() == 0) {
					uri = edicionMultirack.imagen;
				} else if (!Configuracion.tamanoScreen().equals("smartphone")) {
					uri = Configuracion.quitarExtension(uri).concat("_tablet.png");
				}

				if (URLUtil.isValidUrl(uri)) {
					url = new URL(uri);
					// FilenameUtils.getName drops the leading slash, so a header in internal
					// memory wins; otherwise the multirack path is used whether or not that file
					// exists.
					File rutaMulti = FileUtils.getFile(Almacenamiento.memoriaInterna(), FilenameUtils.getName(url.getFile().substring(url.getPath().lastIndexOf('/'))));

					if (rutaMulti.exists()) {
						rutaMulti = new File(Almacenamiento.memoriaInterna(), url.getFile().substring(url.getPath().lastIndexOf('/')));
					} else {
						rutaMulti = FileUtils.getFile(Almacenamiento.pathMultirack(), url.getFile().substring(url.getPath().lastIndexOf('/')));
					}

					// add(int, E) needs orden between 0 and the current size; with orden 0, 1, 2
					// in turn this holds, and editions skipped for an invalid URL insert nothing.
					arrayHeaders.add((int) orden, rutaMulti);
				}
	
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}
}
