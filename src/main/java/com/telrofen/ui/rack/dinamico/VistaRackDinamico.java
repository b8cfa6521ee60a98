/*
 * Shows a vertically scrolling list of rows whose kinds and content come from a JSON model saved
 * in the app's files directory. onCreate builds the layout and draws any model already saved. It
 * then downloads a fresh copy, and when that succeeds it replaces the file and rebuilds the rows.
 * Each row's type names a view class that is created by reflection and, if it implements
 * VistaRenglon, configured with that row's data.
 */
package com.telrofen.ui.rack.dinamico;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;
import com.telrofen.ui.VistaSplash;
import com.telrofen.ui.loginWeb.DatosLoginWeb;
import com.telrofen.ui.rack.dinamico.vistas.VistaRenglon;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;
import com.telrofen.web.Webservices;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class VistaRackDinamico extends AppCompatActivity {

	private LinearLayout scrollContent;
	private ScrollView scrollView;
	private ModeloRack modeloRack;
	private RelativeLayout contentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}

		Configuracion.cargarConfiguracion(getApplicationContext());
		// Marks the screen as low resolution when the x value from tamanoPantalla is at most 540,
		// so 480 qualifies and 720 does not.
		Configuracion.setPantallaBajaResolucion(
				(Configuracion.tamanoPantalla(this).x) <= 540);

		contentView = new RelativeLayout(this);
		scrollView = new ScrollView(this);
		scrollContent = new LinearLayout(this);
		scrollContent.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(scrollContent);

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);

		contentView.addView(scrollView, lp);

		// Added after the scroll view, so the button is a later child of the RelativeLayout and is
		// drawn over the list.
		agregarBotonLogout();

		setContentView(contentView);

		// Draws the previously saved model right away, so the list has content while the download
		// runs.
		cargarConfiguracion();

		FileUtils.deleteQuietly(getModeloFileTemp());

		// Downloading to a separate temporary file keeps the saved model intact if the transfer
		// fails partway.
		Descargas.descargar(Webservices.urlRackDinamico(), getModeloFileTemp(), new DescargaListener(true) {
			@Override
			public void exito(URL url) {
				try {
					// FileUtils.moveFile refuses an existing destination, so the old model is
					// removed first.
					FileUtils.deleteQuietly(getModeloFile());
					FileUtils.moveFile(getModeloFileTemp(), getModeloFile());
					cargarConfiguracion();
				} catch (IOException e) {
					Configuracion.e(e);
				}
			}
		});
	}

	private void agregarBotonLogout() {
		if (!DatosLoginWeb.usaDialogLoginWeb()) {
			return;
		}
		ImageButton logout = new ImageButton(this);
		logout.setImageResource(R.drawable.logout2);
		logout.setBackgroundColor(Color.TRANSPARENT);
		RelativeLayout.LayoutParams logoutLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		logoutLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		logoutLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		contentView.addView(logout, logoutLayout);
		logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logoutWeb();
			}
		});
	}

	private void logoutWeb() {
		DatosLoginWeb.logout();
		// Finishing this activity after opening the splash screen means back does not return to
		// the rack.
		startActivity(new Intent(this, VistaSplash.class));
		finish();
	}

	private void cargarConfiguracion() {
		try {
			File file = getModeloFile();
			// An unreadable file leaves modeloRack at its previous value, which is null on a first
			// start, and construirRenglones then draws nothing.
			if (file.canRead()) {
				String json = IOUtils.toString(file.toURI(), Charsets.UTF_8);
				modeloRack = Serializacion.cargarRackDeJson(json);
			}
			construirRenglones();
		} catch (IOException e) {
		}
	}

	private File getModeloFile() {
		return new File(getFilesDir(), "modelo-rack.json");
	}

	private File getModeloFileTemp() {
		return new File(getFilesDir(), "modelo-rack-temp.json");
	}

	private void construirRenglones() {
		if (modeloRack == null) return; //No hay configuracion
		// Old rows are cleared so that the reload after the download replaces them instead of
		// appending to them.
		scrollContent.removeAllViews();
		for (RenglonRack renglon : modeloRack.getRenglones()) {
			View v = construirRenglon(renglon);
			if (v != null) {
				scrollContent.addView(v);
			}
		}
		scrollView.scrollTo(0, 0);
	}

	private View construirRenglon(RenglonRack r) {
		try {
			// Every row view class needs a public constructor taking a Context; this activity is
			// passed so that row views can cast their context to an activity.
			View v = (View) r.getTipo().vista.getConstructor(Context.class).newInstance(this);
			if (v instanceof VistaRenglon) {
				((VistaRenglon) v).configurar(r);
			}
			return v;
		} catch (Exception e) {
			Configuracion.d("Error al construir vista " + r.getTipo());
			Configuracion.e(e);
			return null;
		}
	}

}
