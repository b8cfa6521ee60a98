/*
 * Shows, in a grid, the covers that Database.portadasMias returns for the selected multirack
 * edition. actualizar runs the query on a background task, and onPostExecute hands the list to
 * colocarPortadas, which builds a fresh adapter when the list differs. After each load, if there
 * are purchases, there is a connection and the one-time flag in SharedPreferences is unset, a
 * purchase recovery task starts and the flag is set. A long press runs the recovery again on
 * demand. A "CAMBIO_MULTIRACK" observer clears the grid and reloads it when the edition changes.
 */
package com.telrofen.ui.rack;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.modelo.EdicionMultirack;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.entitlements.TaskRecuperarCompras;
import com.telrofen.nativo.R;
import com.telrofen.utils.Callback;
import com.telrofen.utils.Conectividad;
import com.telrofen.utils.NotifyDataChange;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VistaMisEdiciones extends FrameLayout implements View.OnLongClickListener {
	/**
	 * Starts as an empty list rather than null, so the equals check works on the first load; an
	 * empty first result leaves the grid without an adapter.
	 */
	private List<Portada> portadasMostradas = Collections.emptyList();

	private Callback<Object> notificacion;
	private long idEdicion;

	public VistaMisEdiciones(Context context) {
		super(context);
		// Inflando la vista
		if (Configuracion.white_theme()) {
			LayoutInflater.from(context).inflate(
					R.layout.rack_mis_ediciones_white_theme, this);
		} else {
			LayoutInflater.from(context).inflate(R.layout.rack_mis_ediciones,
					this);
		}

		setOnLongClickListener(this);
		// Notificacion de cambio de revista MultiRack
		idEdicion = Configuracion.getIdRevistaMultirack();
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
		// Loads immediately only when the context is a VistaRack; otherwise the owner must call
		// actualizar.
		if (getContext() instanceof VistaRack) {
			actualizar();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// Un-registrar para recibir notificaciones.
		notificacion = null;
	}

	public void actualizar() {
		// The edition id is read at call time and passed to the task as its parameter.
		new ObtenerPortadasTask().execute(Configuracion.getIdRevistaMultirack());
	}
	
	private void colocarPortadas(List<Portada> portadas) {

		if (portadas.equals(portadasMostradas)) {
			return;
		}

		portadasMostradas = Collections.unmodifiableList(portadas);

		// Tamano de la pantalla
		final Point p = Configuracion.tamanoPantalla((Activity) getContext());

		final GridView cuadricula;
		if (Configuracion.white_theme()) {
			cuadricula = findViewById(R.id.cuadricula_white_theme);
		} else {
			cuadricula = findViewById(R.id.cuadricula);
		}

		final BaseAdapter adaptador;
		adaptador = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new VistaPortada is built on every call; convertView is not reused.
				final VistaPortada vistaPortada = new VistaPortada(getContext());
				vistaPortada.setPortada(portadasMostradas.get(position));
				vistaPortada.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, p.y / 4));

				return vistaPortada;
			}

			@Override
			public long getItemId(int position) {
				// The cover's idPortada serves as the stable id reported by hasStableIds.
				return portadasMostradas.get(position).idPortada;
			}

			@Override
			public Object getItem(int position) {
				return portadasMostradas.get(position);
			}

			@Override
			public int getCount() {
				return portadasMostradas.size();
			}

			@Override
			public boolean isEnabled(int position) {
				return super.isEnabled(position);
			}

			@Override
			public boolean areAllItemsEnabled() {
				return true;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}
		};
		cuadricula.setAdapter(adaptador);
	}

	/**
	 * Task que corre asyncronamente las consultas a la BD
	 * 
	 */
	private class ObtenerPortadasTask extends
			AsyncTask<Long, Void, List<Portada>> {
		@Override
		protected List<Portada> doInBackground(Long... idEdicion) {
			try {
				return Database.portadasMias(idEdicion[0]);
			} catch (final SQLException e) {
				e.printStackTrace();
				return Collections.emptyList();
			}
		}

		@Override
		protected void onPostExecute(List<Portada> portadas) {
			colocarPortadas(portadas);
			try {
				// The purchase list is null-checked before size(); a NullPointerException from any
				// step is caught and logged.
				if (Entitlements.listaDeCompras() != null
						&& Conectividad.tieneInternet()
						&& Entitlements.listaDeCompras().size() > 0
						&& !getRecuperacionPortadas()) {
					new TaskRecuperarCompras(getContext()).execute();
					// The flag is set as soon as the task starts, so automatic recovery runs only
					// while the preference is still false.
					setRecuperacionCompleta();
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onLongClick(View arg0) {
		try {
			// A null purchase list throws here and ends up in the catch below.
			if (Conectividad.tieneInternet()
					&& Entitlements.listaDeCompras().size() > 0) {
				if (getContext() instanceof VistaRack) {
					new TaskRecuperarCompras(getContext()).execute();
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// Returning false leaves the long press unconsumed.
		return false;
	}

	private void setRecuperacionCompleta() {
		final SharedPreferences s = getContext().getSharedPreferences(
				"VistaMisEdiciones", Context.MODE_PRIVATE);
		final SharedPreferences.Editor e = s.edit();
		// Stored in the "VistaMisEdiciones" preferences file and read back by
		// getRecuperacionPortadas, which defaults to false.
		e.putBoolean("RECUPERACION_PORTADAS", true);
		e.apply();
	}

	private boolean getRecuperacionPortadas() {
		final SharedPreferences s = getContext().getSharedPreferences(
				"VistaMisEdiciones", Context.MODE_PRIVATE);
		return s.getBoolean("RECUPERACION_PORTADAS", false);
	}
}
