/*
 * Builds the support-options panel by inflating either the white-theme or the default layout. Each
 * of the four rows (FAQ, help, contact, policies) is shown only when its Configuracion flag allows
 * it. A tap on a row opens the matching activity or an email chooser and logs an Analytics event,
 * and a long press on the panel opens the test-mode fragment. A "CAMBIO_MULTIRACK" observer tracks
 * the selected edition id and stores it in Configuracion when it changes.
 */
package com.telrofen.ui.rack;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.EdicionMultirack;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.ui.ActividadDeFragmento;
import com.telrofen.ui.ContactoAyuda;
import com.telrofen.ui.ContactoFaq;
import com.telrofen.ui.ContactoPoliticas;
import com.telrofen.utils.Callback;
import com.telrofen.utils.NotifyDataChange;

import java.util.Arrays;

/**
 * Vista de las Opciones de Soporte (FAQ, Ayuda, Contacto, Politicas y modo
 * test).
 * 
 */
public class VistaContacto extends FrameLayout implements View.OnClickListener,
		View.OnLongClickListener {
	/**
	 * Last edition id seen, initialised before the constructor body runs, so the first
	 * notification is compared against the stored configuration.
	 */
	private long idEdicion = Configuracion.getIdRevistaMultirack();

	public VistaContacto(Context context) {
		super(context);
		NotifyDataChange.addObserver("CAMBIO_MULTIRACK",
				new Callback<Object>() {
					@Override
					public void callback(Object param) {
						if (param instanceof EdicionMultirack) {
							EdicionMultirack edicion = (EdicionMultirack) param;
							// Only a different edition is written to Configuracion and triggers
							// actualizar; idEdicion is updated in both cases.
							if (edicion.edicion != idEdicion) {
								Configuracion.setIdRevistaMultirack(edicion.edicion);
								actualizar();
							}
							idEdicion = edicion.edicion;
						}
					}

				});

		if (Configuracion.white_theme()) {
			LayoutInflater.from(context).inflate(
					R.layout.rack_contacto_white_theme, this);

			// Fila FAQ White Theme
			View fila = findViewById(R.id.row_faq_white_theme);
			// Each row starts hidden and becomes visible only if its flag returns true.
			fila.setVisibility(View.GONE);
			if (Configuracion.mostrar_contacto_faq()) {
				fila.setVisibility(View.VISIBLE);
			}
			// Fila de Ayuda White Theme
			fila = findViewById(R.id.row_ayuda_white_theme);
			fila.setVisibility(View.GONE);
			if (Configuracion.mostrar_contacto_ayuda()) {
				fila.setVisibility(View.VISIBLE);
			}
			// Fila de Contacto White Theme
			fila = findViewById(R.id.row_contacto_white_theme);
			fila.setVisibility(View.GONE);
			if (Configuracion.mostrar_contacto_contacto()) {
				fila.setVisibility(View.VISIBLE);
			}
			// Fila de Politicas White Theme
			fila = findViewById(R.id.row_politicas_white_theme);
			fila.setVisibility(View.GONE);
			if (Configuracion.mostrar_contacto_politicas()) {
				fila.setVisibility(View.VISIBLE);
			}
			// The same listener is set on all four rows, whether visible or not; onClick tells
			// them apart by view id.
			for (View item : Arrays.<View>asList(
					findViewById(R.id.row_faq_white_theme),
					findViewById(R.id.row_ayuda_white_theme),
					findViewById(R.id.row_contacto_white_theme),
					findViewById(R.id.row_politicas_white_theme))) {
				item.setOnClickListener(this);
			}
		} else {
			LayoutInflater.from(context).inflate(R.layout.rack_contacto, this);
			// Fila FAQ
			View fila = findViewById(R.id.row_faq);
			fila.setVisibility(View.GONE);
			if (Configuracion.mostrar_contacto_faq()) {
				fila.setVisibility(View.VISIBLE);
			}
			// Fila de Ayuda
			fila = findViewById(R.id.row_ayuda);
			fila.setVisibility(View.GONE);
			if (Configuracion.mostrar_contacto_ayuda()) {
				fila.setVisibility(View.VISIBLE);
			}
			// Fila de Contacto
			fila = findViewById(R.id.row_contacto);
			fila.setVisibility(View.GONE);
			if (Configuracion.mostrar_contacto_contacto()) {
				fila.setVisibility(View.VISIBLE);
			}
			// Fila de Politicas
			fila = findViewById(R.id.row_politicas);
			fila.setVisibility(View.GONE);
			if (Configuracion.mostrar_contacto_politicas()) {
				fila.setVisibility(View.VISIBLE);
			}
			for (View item : Arrays
					.<View>asList(findViewById(R.id.row_faq),
							findViewById(R.id.row_ayuda),
							findViewById(R.id.row_contacto),
							findViewById(R.id.row_politicas))) {
				item.setOnClickListener(this);
			}
		}

		// Registered on the container itself, not on the rows.
		setOnLongClickListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void onClick(View v) {
		// The theme is read again at tap time to pick which set of ids to compare; if the flag
		// differs from the one used when inflating, no id matches and the tap does nothing.
		if (Configuracion.white_theme()) {
			if (v.getId() == R.id.row_ayuda_white_theme) {
				filaAyuda();
			} else if (v.getId() == R.id.row_faq_white_theme) {
				filaFAQ();
			} else if (v.getId() == R.id.row_contacto_white_theme) {
				filaContacto();
			} else if (v.getId() == R.id.row_politicas_white_theme) {
				filaPoliticas();
			}
		} else {
			if (v.getId() == R.id.row_ayuda) {
				filaAyuda();
			} else if (v.getId() == R.id.row_faq) {
				filaFAQ();
			} else if (v.getId() == R.id.row_contacto) {
				filaContacto();
			} else if (v.getId() == R.id.row_politicas) {
				filaPoliticas();
			}
		}
	}

	/**
	 * Listener de la fila de Ayuda
	 */
	public void filaAyuda() {
		Intent itn = new Intent(getContext(), ContactoAyuda.class);

		itn.setAction("android.intent.action.VIEW");
		itn.setType("vnd.android.cursor.dir/calls");
		// CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity to the top instead
		// of stacking a second copy; the FAQ and policies rows use the same setup.
		itn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		getContext().startActivity(itn);
		Analytics.evento("Contacto", "tap", "ayuda", 0);
	}

	/**
	 * Listener de la fila de FAQ
	 */
	public void filaFAQ() {
		Intent itn = new Intent(getContext(), ContactoFaq.class);

		itn.setAction("android.intent.action.VIEW");
		itn.setType("vnd.android.cursor.dir/calls");
		itn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		getContext().startActivity(itn);
		Analytics.evento("Contacto", "tap", "faq", 0);
	}

	/**
	 * Listener de la fila de Contacto
	 */
	public void filaContacto() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType("plain/text");
		// Recipient comes from mail_contacto, the subject is the app name plus " Android", and the
		// body is "App " plus the app name.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { Configuracion.mail_contacto() });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				Configuracion.app_name().concat(" Android"));
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				"App ".concat(Configuracion.app_name()));
		// Wrapped in a chooser titled with R.string.enviar_email, so the user picks the mail app.
		getContext().startActivity(
				Intent.createChooser(emailIntent, getResources().getString(
						R.string.enviar_email)));
		Analytics.evento("Contacto", "tap", "contacto", 0);
	}

	/**
	 * Listener de la fila de Politicas
	 */
	public void filaPoliticas() {
		Intent itn = new Intent(getContext(), ContactoPoliticas.class);
		itn.setAction("android.intent.action.VIEW");
		itn.setType("vnd.android.cursor.dir/calls");
		itn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		getContext().startActivity(itn);
		Analytics.evento("Contacto", "tap", "politicas", 0);
	}

	/**
	 * Long-tap listener que abre el Fragmento con las opciones del Modo Test.
	 * 
	 * @param v
	 *            vista asociada.
	 */
	@Override
	public boolean onLongClick(View v) {
		Intent modoTest = new Intent(getContext(), ActividadDeFragmento.class);
		// ActividadDeFragmento receives the fragment class to host through EXTRA_CLASS.
		modoTest.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoTestMode.class);
		getContext().startActivity(modoTest);
		Analytics.evento("Contacto", "long-tap", "modo-test", 0);
		// Returning true consumes the long press, so no click follows it.
		return true;
	}

	/**
	 * Actualiza los datos de la vista; esta vista no tiene datos que recargar.
	 */
	public void actualizar() {
	}
}
