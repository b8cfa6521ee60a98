/*
 * Shows a calendar of events read from an XML file tied to one effect, and lets the user send the
 * selected event to the device calendar. onCreateView loads the effect, then either parses a
 * cached copy of its XML or downloads it first and parses it once the download succeeds.
 * parseCalendario fills arrayCalendario with one map per event and listaEventos with each event's
 * category. inicializar then builds the list and shows the first event. A selection copies that
 * event's fields into the st* fields, which both colocarTextos and the save menu action read, so
 * the save action always uses the most recently shown event.
 */
package com.telrofen.ui.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.EfectoDato;
import com.telrofen.nativo.R;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FragmentoCalendario extends Fragment {

	public static final String EXTRA_EFECTO = "EXTRA_EFECTO";

	private Efecto efecto;

	/**
	 * Map for the event currently being parsed; child tags seen after an evento tag are written
	 * into it until the next evento tag replaces it.
	 */
	private HashMap<String, String> mapCalendario;
	/**
	 * One map per parsed event, in document order, keyed by TagCalendar names; list positions
	 * match listaEventos positions.
	 */
	private ArrayList<HashMap<String, String>> arrayCalendario = new ArrayList<HashMap<String, String>>();
	private List<String> listaEventos;
	private String stEvento, stnombreEvento, stseccion, stnota, stlugarEvento,
			stfechaInicio, stfechaFin, stalarma, strepetir;

	private TextView evento, nombreEvento, seccion, nota, lugarEvento,
			fechaInicio, fechaFin;

	/**
	 * Element and attribute names of the calendar XML; lookups compare against name(), which here
	 * equals the stored text.
	 */
	private enum TagCalendar {
		evento("evento"), categoria("categoria"), seccion("seccion"), nombreEvento(
				"nombreEvento"), nota("nota"), lugarEvento("lugarEvento"), fechaInicio(
				"fechaInicio"), fechaFin("fechaFin"), alarma("alarma"), repetir(
				"repetir");

		private final String text;

		private TagCalendar(final String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Array adapter whose item ids come from each string's first-built index, so hasStableIds can
	 * return true.
	 */
	private class ListArrayAdapter extends ArrayAdapter<String> {

		HashMap<String, Integer> idMap = new HashMap<String, Integer>();

		public ListArrayAdapter(final Context context, final int resource,
				final List<String> objects) {
			super(context, resource, objects);
			// A repeated event string keeps the index of its last occurrence, because later puts
			// overwrite earlier ones.
			for (int i = 0; i < objects.size(); i++) {
				idMap.put(objects.get(i), i);
			}
		}

		@Override
		public String getItem(final int position) {
			return super.getItem(position);
		}

		@Override
		public long getItemId(final int position) {
			String item = getItem(position);
			return idMap.get(item);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}

	public FragmentoCalendario() {
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		// A missing argument reads as 0.
		final long idEfecto = getArguments().getLong(EXTRA_EFECTO);
		try {
			efecto = DatabaseHelper.get(Efecto.class).queryForId(idEfecto);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		String urlCalendario = "";
		// Only the first data entry's URL is used; with no entries the URL stays empty.
		for (EfectoDato efectoDato : efecto.datos) {
			urlCalendario = efectoDato.url;
			break;
		}
		// Cache file named "efecto_" plus the id inside the document's storage folder, so effect
		// 12 maps to efecto_12.
		final File path = FileUtils.getFile(
				Almacenamiento.pathDocumento(efecto.documento.idDocumento),
				"efecto_".concat(String.valueOf(idEfecto)));
		final View view = inflater.inflate(R.layout.layout_calendario,
				container, false);

		URL url;
		try {
			// A cached file is parsed synchronously; otherwise parsing waits for the download
			// callback and the returned view stays unfilled until then.
			if (path.exists()) {
				url = path.toURI().toURL();
				parseCalendario(url, view);
			} else {
				url = new URL(urlCalendario);
				Descargas.descargar(url, path, new DescargaListener(true) {
					@Override
					public void exito(final URL url) {
						try {
							parseCalendario(path.toURI().toURL(), view);
						} catch (MalformedURLException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void fracaso(final URL url, final String mensaje) {
						super.fracaso(url, mensaje);
						// A failed download closes the whole hosting activity rather than showing
						// an empty calendar.
						getActivity().finish();
					}
				});
			}
		} catch (MalformedURLException e2) {
			e2.printStackTrace();
		}
		return view;
	}

	/**
	 * Parses the XML at url into arrayCalendario and listaEventos, then binds them to view. Parse
	 * and IO errors are only logged, so events read before the error are still shown.
	 */
	public void parseCalendario(final URL url, final View view) {
		try {
			int indiceItem = 0;
			// Clears results from any earlier parse so a repeated call does not duplicate events.
			arrayCalendario.clear();
			XmlPullParser xpp = Xml.newPullParser();
			// Namespace processing is off, so getName returns the raw tag name that the
			// comparisons below match.
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xpp.setInput(url.openStream(), null);
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (TagCalendar.evento.name().equalsIgnoreCase(
							xpp.getName())) {
						mapCalendario = new HashMap<String, String>();
						// indiceItem equals the list size here, so this is an append.
						arrayCalendario.add(indiceItem, mapCalendario);
						indiceItem++;
						// The event's label is its categoria attribute, stored under the evento
						// key.
						mapCalendario.put(
								TagCalendar.evento.name(),
								xpp.getAttributeValue(null,
										TagCalendar.categoria.name()));
					}
				// Reached both for TEXT events and by fall-through from START_TAG. Only start tags
				// carry a name, so in practice each child tag's text is read here with nextText,
				// which moves the parser to that tag's end.
				case XmlPullParser.TEXT:
					if (TagCalendar.seccion.name().equalsIgnoreCase(
							xpp.getName())) {
						mapCalendario.put(TagCalendar.seccion.name(),
								xpp.nextText());
					} else if (TagCalendar.nombreEvento.name()
							.equalsIgnoreCase(xpp.getName())) {
						mapCalendario.put(TagCalendar.nombreEvento.name(),
								xpp.nextText());
					} else if (TagCalendar.nota.name().equalsIgnoreCase(
							xpp.getName())) {
						mapCalendario.put(TagCalendar.nota.name(),
								xpp.nextText());
					} else if (TagCalendar.lugarEvento.name().equalsIgnoreCase(
							xpp.getName())) {
						mapCalendario.put(TagCalendar.lugarEvento.name(),
								xpp.nextText());
					} else if (TagCalendar.fechaInicio.name().equalsIgnoreCase(
							xpp.getName())) {
						mapCalendario.put(TagCalendar.fechaInicio.name(),
								xpp.nextText());
					} else if (TagCalendar.fechaFin.name().equalsIgnoreCase(
							xpp.getName())) {
						mapCalendario.put(TagCalendar.fechaFin.name(),
								xpp.nextText());
					} else if (TagCalendar.alarma.name().equalsIgnoreCase(
							xpp.getName())) {
						mapCalendario.put(TagCalendar.alarma.name(),
								xpp.nextText());
					} else if (TagCalendar.repetir.name().equalsIgnoreCase(
							xpp.getName())) {
						mapCalendario.put(TagCalendar.repetir.name(),
								xpp.nextText());
					}
				default:
				}
				// Advancing after nextText is safe because nextText leaves the parser on the end
				// tag.
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		listaEventos = new ArrayList<String>();
		{
			// Collects each event's category in list order; an event without a categoria attribute
			// adds null.
			for (HashMap<String, String> listaEvento : arrayCalendario) {
				for (Map.Entry<String, String> entryLista : listaEvento
						.entrySet()) {
					String clave = entryLista.getKey();
					String valor = entryLista.getValue();
					if (clave.equals(TagCalendar.evento.name())) {
						listaEventos.add(valor);
					}
				}
			}
		}
		inicializar(view);
	}

	/**
	 * Binds detail TextViews and the list, and shows the first event when any exist.
	 */
	private void inicializar(final View view) {
		evento = view.findViewById(R.id.calendario_evento);
		nombreEvento = view
				.findViewById(R.id.calendario_nombre_evento);
		seccion = view.findViewById(R.id.calendario_seccion);
		nota = view.findViewById(R.id.calendario_nota);
		lugarEvento = view.findViewById(R.id.calendario_lugar);
		fechaInicio = view
				.findViewById(R.id.calendario_fecha_inicio);
		fechaFin = view.findViewById(R.id.calendario_fecha_fin);

		ListView lista = view.findViewById(R.id.listView_eventos);
		ListArrayAdapter arrayAdapter = new ListArrayAdapter(getActivity(),
				R.layout.layout_calendario_item, listaEventos);
		lista.setAdapter(arrayAdapter);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View view, final int position, final long id) {
				// Guards against a click arriving after onDestroy has emptied the data.
				if (!arrayCalendario.isEmpty()) {
					generarStrings(position);
				}
			}
		});

		if (!arrayCalendario.isEmpty()) {
			generarStrings(0);
		}
	}

	/**
	 * Copies the event at position into the st* fields that colocarTextos and guardarEvento read.
	 */
	private void generarStrings(final int position) {
		stEvento = arrayCalendario.get(position).get(TagCalendar.evento.name());
		stnombreEvento = arrayCalendario.get(position).get(
				TagCalendar.nombreEvento.name());
		stseccion = arrayCalendario.get(position).get(
				TagCalendar.seccion.name());
		stnota = arrayCalendario.get(position).get(TagCalendar.nota.name());
		stlugarEvento = arrayCalendario.get(position).get(
				TagCalendar.lugarEvento.name());
		stfechaInicio = arrayCalendario.get(position).get(
				TagCalendar.fechaInicio.name());
		stfechaFin = arrayCalendario.get(position).get(
				TagCalendar.fechaFin.name());
		stalarma = arrayCalendario.get(position).get(TagCalendar.alarma.name());
		strepetir = arrayCalendario.get(position).get(
				TagCalendar.repetir.name());

		colocarTextos();
	}

	/**
	 * Shows the current event, with "-" standing in for any null or empty field. The dates are
	 * prefixed with localized start and end labels, so a start of "" appears as the label followed
	 * by "-".
	 */
	private void colocarTextos() {
		String elEvento = stEvento, elNombreEvento = stnombreEvento, laSeccion = stseccion, laNota = stnota, elLugarEvento = stlugarEvento, laFechaInicio = stfechaInicio, laFechaFin = stfechaFin;

		elEvento = TextUtils.isEmpty(elEvento) ? "-" : elEvento;
		elNombreEvento = TextUtils.isEmpty(elNombreEvento) ? "-"
				: elNombreEvento;
		laSeccion = TextUtils.isEmpty(laSeccion) ? "-" : laSeccion;
		laNota = TextUtils.isEmpty(laNota) ? "-" : laNota;
		elLugarEvento = TextUtils.isEmpty(elLugarEvento) ? "-" : elLugarEvento;
		laFechaInicio = TextUtils.isEmpty(laFechaInicio) ? "-" : laFechaInicio;
		laFechaFin = TextUtils.isEmpty(laFechaFin) ? "-" : laFechaFin;
		String inicioSt = Configuracion.getString(R.string.calendario_tag_inicio);
		String finSt = Configuracion.getString(R.string.calendario_tag_fin);
		evento.setText(elEvento);
		nombreEvento.setText(elNombreEvento);
		seccion.setText(laSeccion);
		nota.setText(laNota);
		lugarEvento.setText(elLugarEvento);
		fechaInicio.setText(inicioSt.concat(laFechaInicio));
		fechaFin.setText(finSt.concat(laFechaFin));
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.calendario_menu, menu);
		menu.findItem(R.id.calendario_boton_guardar).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Saving is ignored while no events are loaded.
		if (!arrayCalendario.isEmpty()) {
			switch (item.getItemId()) {
			case R.id.calendario_boton_guardar:
				guardarEvento();
				break;
			default:
			}
		}
		// Called for every item so the default handling still runs after a save.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the parsed data; the null checks cover listaEventos and mapCalendario, which
		// stay null if no parse ran.
		if (arrayCalendario != null) {
			arrayCalendario.clear();
		}
		if (mapCalendario != null) {
			mapCalendario.clear();
		}
		if (listaEventos != null) {
			listaEventos.clear();
		}
	}

	/**
	 * Opens the system calendar's insert screen prefilled from the selected event. Fields that are
	 * null are left out of the intent. The title is the event name, plus " - " and the section
	 * when both exist.
	 */
	public void guardarEvento() {
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setData(CalendarContract.Events.CONTENT_URI);
		intent.putExtra(CalendarContract.Events.ACCESS_LEVEL,
				CalendarContract.Events.ACCESS_PRIVATE);
		intent.putExtra(CalendarContract.Events.AVAILABILITY,
				CalendarContract.Events.AVAILABILITY_BUSY);

		String evento = stnombreEvento, seccion = stseccion, nota = stnota, lugar = stlugarEvento, inicio = stfechaInicio, fin = stfechaFin, alarma = stalarma, repetir = strepetir;

		if (evento != null) {
			if (seccion != null) {
				intent.putExtra(CalendarContract.Events.TITLE,
						evento.concat(" - ").concat(seccion));
			} else {
				intent.putExtra(CalendarContract.Events.TITLE, evento);
			}
		}
		long ocurrencias = 0;
		try {
			// Dates must match day-month-year with a 24-hour time in the default locale. A parse
			// error skips the remaining date steps, so ocurrencias stays 0.
			SimpleDateFormat formato = new SimpleDateFormat(
					"dd-MM-yyyy HH:mm:ss", Locale.getDefault());
			Date dateInicio = null, dateFin = null;
			if (inicio != null) {
				dateInicio = formato.parse(inicio);
				intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME,
						dateInicio.getTime());
			}
			if (fin != null) {
				dateFin = formato.parse(fin);
				intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME,
						dateFin.getTime());
			}
			if (dateInicio != null && dateFin != null) {
				long diferencia = dateFin.getTime() - dateInicio.getTime();
				// Whole days between start and end, truncated. For example, a 10-day span is
				// 864,000,000 ms / 86,400,000 = 10.
				ocurrencias = diferencia / (24 * 60 * 60 * 1000);
			}
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		if (lugar != null) {
			intent.putExtra(CalendarContract.Events.EVENT_LOCATION, lugar);
		}
		if (nota != null) {
			intent.putExtra(CalendarContract.Events.DESCRIPTION, nota);
		}
		if (alarma != null) {
			try {
				// Solo marca que el evento tiene alarma; el valor de la alarma no se usa
				intent.putExtra(CalendarContract.Events.HAS_ALARM, 1);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// A repeat rule needs a count and a span of at least one full day. The span picks the
		// frequency: 10 days gives WEEKLY, so repetir "4" yields FREQ=WEEKLY;COUNT=4. A
		// non-numeric repetir is caught and no rule is added.
		if (repetir != null && ocurrencias > 0) {
			try {
				String freq = "";
				if (ocurrencias > 360) {
					freq = "YEARLY";
				} else if (ocurrencias > 28) {
					freq = "MONTHLY";
				} else if (ocurrencias > 7) {
					freq = "WEEKLY";
				} else if (ocurrencias > 0) {
					freq = "DAILY";
				}
				intent.putExtra(CalendarContract.Events.RRULE, String.format(
						"FREQ=%s;COUNT=%d", freq, Integer.parseInt(repetir)));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		startActivity(intent);
	}

}
