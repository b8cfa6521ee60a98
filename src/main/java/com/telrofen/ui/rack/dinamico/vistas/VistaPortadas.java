/*
 * Shows a titled horizontal pager of covers (Portada) for one edition. configurar sets the title
 * and colours, installs the adapter, and runs two tasks on one background thread. ObtenerPortadas
 * reads the stored covers from the database and shows them. DescargarPortadas fetches the cover
 * XML over HTTPS and, when it finishes, starts another database read. colocarPortadas swaps in a
 * new list only when it differs from the shown one, and the adapter then rebuilds every page.
 */
package com.telrofen.ui.rack.dinamico.vistas;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.nativo.R;
import com.telrofen.ui.rack.VistaPortada;
import com.telrofen.ui.rack.dinamico.RenglonRack;
import com.telrofen.web.Webservices;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xml.sax.SAXException;

public class VistaPortadas extends FrameLayout implements VistaRenglon {

	private final TextView tituloPortadas;
	private final ViewPager pager;
	private RenglonRack configuracion;
	private int edicion;
	private List<Portada> portadasMostradas = Collections.emptyList();

	public VistaPortadas(Context context) {
		super(context);

		inflate(context, R.layout.dinamico_portadas, this);

		tituloPortadas = findViewById(R.id.titulo_portadas);
		pager = findViewById(R.id.contenedor_portadas);
	}

	@Override
	public void configurar(RenglonRack configuracion) {
		this.configuracion = configuracion;

		String titulo = configuracion.getText();

		tituloPortadas.setText(titulo);
		edicion = configuracion.getEdicion();

		pager.setAdapter(new Adapter());
		pager.setOffscreenPageLimit(3);
		if (configuracion.getTextColor() != null) {
			tituloPortadas.setTextColor(Color.parseColor(configuracion.getTextColor()));
		}

		if (configuracion.getBackgroundColor() != null) {
			setBackgroundColor(Color.parseColor(configuracion.getBackgroundColor()));
		}

		// The single-thread executor runs the background steps in the order submitted, so the
		// database read finishes before the download begins. The shutdown task is queued last, so
		// it runs only after both.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		new ObtenerPortadas(this).executeOnExecutor(executor);
		new DescargarPortadas(this).executeOnExecutor(executor);
		executor.submit(new Runnable() {
			@Override
			public void run() {
				executor.shutdown();
			}
		});

	}

	private void colocarPortadas(List<Portada> nuevas) {
		// Lists are equal only when their lengths match and each position has the same idPortada
		// and modificadoStr. An equal list leaves the pager alone, so rereading unchanged data
		// does not rebuild the pages.
		boolean igual = nuevas.size() == portadasMostradas.size();
		if (igual) {
			for (int i = 0; i < nuevas.size(); i++) {
				Portada vieja = portadasMostradas.get(i);
				Portada nueva = nuevas.get(i);

				boolean mismaPortada = vieja.idPortada == nueva.idPortada && vieja.modificadoStr.equals(nueva.modificadoStr);

				if (!mismaPortada) {
					igual = false;
					break;
				}
			}
		}

		if (igual) return;

		portadasMostradas = Collections.unmodifiableList(nuevas);
		pager.getAdapter().notifyDataSetChanged();
		// Pages show the list reversed, so the last page holds the first entry; with three covers
		// the pager moves to page 2, which shows index 0.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
	}

	private class Adapter extends PagerAdapter {

		@Override
		public int getCount() {
			return portadasMostradas.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Las portadas vienen en orden descendente; se muestran en orden inverso
			Portada portada = portadasMostradas.get(portadasMostradas.size() - position - 1);
			VistaPortada vistaPortada = new VistaPortada(getContext());
			if (configuracion.getTextColor() != null) {
				vistaPortada.setColorTexto(Color.parseColor(configuracion.getTextColor()));
			}
			vistaPortada.setPortada(portada);
			container.addView(vistaPortada);
			return vistaPortada;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((VistaPortada) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the ViewPager destroy and recreate every page after
			// notifyDataSetChanged, which is how a new list replaces the old pages.
			return POSITION_NONE;
		}

	}

	static class ObtenerPortadas extends AsyncTask<Void, Void, List<Portada>> {
		private final int edicion;
		/**
		 * A weak reference lets a discarded view be collected while the task is still running; the
		 * result is then dropped.
		 */
		private final WeakReference<VistaPortadas> vista;

		public ObtenerPortadas(VistaPortadas vistaPortadas) {
			// The edition is read here, on the thread that creates the task, rather than from the
			// background thread.
			edicion = vistaPortadas.edicion;
			vista = new WeakReference<VistaPortadas>(vistaPortadas);
		}

		@Override
		protected List<Portada> doInBackground(Void... voids) {
			try {
				return Database.portadasDescendientes(edicion);
			} catch (SQLException e) {
				// A database error yields an empty list, which colocarPortadas treats as a change
				// only when covers are currently shown.
				return Collections.emptyList();
			}
		}

		@Override
		protected void onPostExecute(List<Portada> portadas) {
			VistaPortadas vistaPortadas = vista.get();
			if (vistaPortadas != null) {
				vistaPortadas.colocarPortadas(portadas);
			}
		}
	}

	static class DescargarPortadas extends AsyncTask<Void, Void, List<Portada>> {
		private final WeakReference<VistaPortadas> vista;

		public DescargarPortadas(VistaPortadas vistaPortadas) {
			vista = new WeakReference<VistaPortadas>(vistaPortadas);
		}

		@Override
		protected List<Portada> doInBackground(Void... params) {
			VistaPortadas vistaPortadas = vista.get();
			if (vistaPortadas != null) {
				long edicion = vistaPortadas.edicion;
				try {
					return Database.portadasDeXML(Webservices.xmlDePortadasHTTPS(edicion), Configuracion.getPreferenciaBoolean(R.string.pref_modo_test, false));
				} catch (IOException | SAXException e) {
					e.printStackTrace();
				}
			}
			// Also returned when the view is gone or when the request or parsing fails.
			return Collections.emptyList();
		}

		@Override
		protected void onPostExecute(List<Portada> portadas) {
			VistaPortadas vistaPortadas = vista.get();
			if (vistaPortadas != null) {
				// The parsed list is not used; instead, the display is refreshed by reading the
				// database again, on AsyncTask's default executor rather than the one from
				// configurar.
				new ObtenerPortadas(vistaPortadas).execute();
			}
		}
	}

}
