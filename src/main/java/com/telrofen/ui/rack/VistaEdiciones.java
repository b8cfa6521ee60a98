/*
 * Shows the covers of the selected multirack edition: the first cover goes in a main container and
 * later ones go in a row of earlier editions. actualizar starts two background tasks. One reads
 * covers from the local database straight away. The other downloads the cover XML into the
 * database and then reads the database again, so the view can be filled twice, first from cache
 * and then refreshed. Both end in colocarPortadas on the UI thread, which skips unchanged lists,
 * filters by edition, queries Entitlements for the product ids, rebuilds the views and saves how
 * many earlier covers were added.
 */
package com.telrofen.ui.rack;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.modelo.EdicionMultirack;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.nativo.R;
import com.telrofen.utils.Callback;
import com.telrofen.utils.NotifyDataChange;
import com.telrofen.web.Webservices;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.xml.sax.SAXException;

public class VistaEdiciones extends FrameLayout {
	/**
	 * Null until the first colocarPortadas; after that it holds the unmodifiable list filtered to
	 * the current edition.
	 */
	public List<Portada> portadasMostradas = null;

	private Callback<Object> notificacion;
	/**
	 * Edition whose covers are shown; also used as the path prefix in the filter inside
	 * colocarPortadas.
	 */
	private long idEdicion;

	public VistaEdiciones(Context context) {
		super(context);
		if (Configuracion.white_theme()) {
			LayoutInflater.from(context).inflate(
					R.layout.rack_ediciones_white_theme, this);
		} else {
			LayoutInflater.from(context).inflate(R.layout.rack_ediciones, this);
		}
		// Notificacion de cambio de revista MultiRack
		idEdicion = Configuracion.getIdRevistaMultirack();
		// On an edition change, the new id is stored and an empty list clears both containers
		// before reloading. The empty list is skipped if the shown list was already empty.
		NotifyDataChange.addObserver("CAMBIO_MULTIRACK",
				notificacion = new Callback<Object>() {
					@Override
					public void callback(Object param) {
						if (param instanceof EdicionMultirack) {
							EdicionMultirack edicion = (EdicionMultirack) param;
							if (edicion.edicion != idEdicion) {
								List<Portada> portadas = new ArrayList<Portada>();
								Configuracion
										.setIdRevistaMultirack(edicion.edicion);
								colocarPortadas(portadas);
								actualizar();
							}
							idEdicion = edicion.edicion;
						}
					}

				});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Un-registrar para recibir notificaciones.
		notificacion = null;
	}

	public void actualizar() {

		// Both tasks run independently, so their results may reach colocarPortadas in either
		// order.
		new ObtenerPortadasTask(this).execute();
		new DescargarPortadas(this).execute();
	}

	private void colocarPortadas(List<Portada> portadas) {
		// Marca true si una portada cambio de posicion u orden
		boolean cambio = false;
		// Inspeccionar las portadas mostradas actualmente para ver si coinciden
		// con las recibidas.

		if (portadasMostradas != null) {

			int size = portadasMostradas.size();
			// Caps the comparison at the first 50 shown covers.
			size = size < 50 ? portadasMostradas.size() : 50;
			int index = 0;
			for (Portada portada : portadas) {
				if (index < size) {
					// Compares paths position by position, up to the shorter of the two lists
					// within that cap; any mismatch forces a redraw.
					if (!portada.ruta.equals(portadasMostradas.get(index).ruta))
						cambio = true;
					index++;
				} else
					break;
			}

		}

		if (portadas.equals(portadasMostradas) && !cambio) {
			return;
		}

		portadasMostradas = Collections.unmodifiableList(portadas);

		List<Portada> portadasTodasLasEd;
		portadasTodasLasEd = new ArrayList<Portada>();

		// Separar las portadas mostradas para dibujarlas. Se muestran las
		// portadas pertenecientes a la edicion seleccionada.
		for (Portada portada : portadasMostradas) {
			// Keeps covers whose path, from its second character on, starts with the edition id;
			// for example, with id 42 a path "/42/..." gives substring(1, 3) = "42". A path
			// shorter than the id plus one character makes substring throw.
			if (portada.ruta.substring(1, String.valueOf(idEdicion).length() + 1)
					.equals(String.valueOf(idEdicion))) { 
				portadasTodasLasEd.add(portada);
			}
		}

		portadasMostradas = Collections.unmodifiableList(portadasTodasLasEd);

		// Query al servidor por las revistas que se estan mostrando
		List<String> skuIds = new ArrayList<String>(portadasMostradas.size());
		for (Portada portada : portadasMostradas) {
			// Empty product ids are left out, and all remaining ids go to a single inventory
			// query.
			if (!TextUtils.isEmpty(portada.productoAndroid)) {
				skuIds.add(portada.productoAndroid);
			}
		}
		Entitlements.getEntitlements().queryInventory(skuIds);

		// Colocando la portada principal
		final ViewGroup contenedorPortada;
		if (Configuracion.white_theme()) {
			contenedorPortada = findViewById(R.id.vista_portada_principal_white_theme);
		} else {
			contenedorPortada = findViewById(R.id.vista_portada_principal);
		}
		contenedorPortada.removeAllViews();

		// The main cover and the earlier covers below are taken from the received list, not from
		// the filtered one.
		if (portadas.size() > 0) {
			final Portada portada = portadas.get(0);

			final VistaPortada vistaPortada = new VistaPortada(getContext());
			vistaPortada.setPortada(portada);
			RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			vistaPortada.setLayoutParams(relativeParams);
			contenedorPortada.addView(vistaPortada);
		}

		// Colocar las portadas anteriores
		final LinearLayout contendorEdicionesAnteriores;
		if (Configuracion.white_theme()) {
			contendorEdicionesAnteriores = findViewById(R.id.vista_ediciones_anteriores_white_theme);
		} else {
			contendorEdicionesAnteriores = findViewById(R.id.vista_ediciones_anteriores);
		}
		contendorEdicionesAnteriores.removeAllViews();

		int cantidad = 0;
		final int max = portadas.size();

		if (Configuracion.tiene_fecha_limite_portadas()) {
			// Ultima portada que se utiliza como limite para no mostrar
			// portadas previas mas alla:
			final DateFormat df = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());
			final String ultimaportada = String.valueOf(Configuracion
					.fecha_limite_portadas());
			// If the configured limit date does not parse, the current time is used as the limit.
			Date fechaLimite = new Date();

			try {
				fechaLimite = df.parse(ultimaportada);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Calculo de las portadas que deben visualizarse
			int cont = 0;
			final Iterator<Portada> it = portadasMostradas.iterator();
			while (it.hasNext()) {
				final String fechaPortadaStr = it.next().periodoStr;

				try {
					// Covers whose period fails to parse as yyyy-MM-dd are logged and not counted.
					final Date fechaPortada = df.parse(fechaPortadaStr);
					if (fechaPortada.after(fechaLimite)) {
						cont++;
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			// Both branches amount to the smallest of max, cont and the limit; for example, limit
			// 6, cont 4 and 10 covers give cantidad 4.
			if (cont > Configuracion.limite_portadas()) {
				// si son mas las posteriores a la fecha limite, se toma el limite
				cantidad = Math.min(max, Configuracion.limite_portadas());
			} else {
				// si no, se toman las posteriores a la fecha limite
				cantidad = Math.min(max, cont);
			}
		} else {
			cantidad = Math.min(max, Configuracion.limite_portadas());
		}

		int agregadas = 0;
		// Starts at 1 because index 0 is the main cover, so at most cantidad-1 views are added; in
		// the example, covers 1 to 3 are added.
		for (int i = 1; i < cantidad; i++) {
			final Portada portada = portadas.get(i);

			final VistaPortada vistaPortada = new VistaPortada(getContext());
			vistaPortada.setPortada(portada);

			LinearLayout.LayoutParams linealParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			vistaPortada.setLayoutParams(linealParams);
			contendorEdicionesAnteriores.addView(vistaPortada);
			agregadas++;
		}

		setAjustePortadas(agregadas);
	}

	private void setAjustePortadas(int ajuste) {
		final SharedPreferences s = getContext().getSharedPreferences(
				"VistaEdiciones", Context.MODE_PRIVATE);
		final SharedPreferences.Editor e = s.edit();
		// Stored under a key read from a string resource, in the "VistaEdiciones" preferences
		// file.
		e.putInt(Configuracion.getString(R.string.portadas_a_mostrar), ajuste);
		e.apply();
	}

	/**
	 * Task que corre asyncronamente las consultas a la BD
	 * 
	 */
	public static class ObtenerPortadasTask extends
			AsyncTask<Void, Void, List<Portada>> {
		/**
		 * Weak reference, so a pending task does not keep the view alive; a collected view makes
		 * onPostExecute drop the result.
		 */
		private final WeakReference<VistaEdiciones> vista;

		ObtenerPortadasTask(VistaEdiciones vista) {
			this.vista = new WeakReference<VistaEdiciones>(vista);
		}

		@Override
		protected List<Portada> doInBackground(Void... params) {
			try {
				return Database.portadasDescendientes(Configuracion
						.getIdRevistaMultirack());
			} catch (SQLException e) {
				e.printStackTrace();
				// A database error yields an empty list, which clears the containers unless
				// nothing was shown.
				return Collections.emptyList();
			}
		}

		@Override
		protected void onPostExecute(List<Portada> portadas) {
			// Chequear si la vista sigue viva antes de continuar
			final VistaEdiciones vista = this.vista.get();
			if (vista == null)
				return;

			vista.colocarPortadas(portadas);
		}
	}

	/**
	 * Task para descargar portadas desde el servidor. Luego de la
	 * descarga se consulta la BD por las portadas para dibujarlas
	 * 
	 */
	static class DescargarPortadas extends AsyncTask<Void, Void, Void> {
		private final WeakReference<VistaEdiciones> vista;

		DescargarPortadas(VistaEdiciones vista) {
			this.vista = new WeakReference<VistaEdiciones>(vista);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Downloads the XML for the current edition and stores it in the database, passing
				// the test-mode preference (default false).
				Database.portadasDeXML(
						Webservices.xmlDePortadasHTTPS(Configuracion
								.getIdRevistaMultirack()),
						Configuracion.getPreferenciaBoolean(
								R.string.pref_modo_test, false));
			} catch (final IOException e) {
				// Network and parse errors are logged only; onPostExecute still runs the database
				// query, so cached covers remain.
				e.printStackTrace();
			} catch (final SAXException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			// Chequear si la vista sigue viva antes de continuar
			final VistaEdiciones vista = this.vista.get();
			if (vista == null)
				return;

			// Reads the database again so that the downloaded covers are drawn.
			new ObtenerPortadasTask(vista).execute();
		}

	}
}
