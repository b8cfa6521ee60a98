/*
 * A tappable row with the text and image of one link, the first in the row's links. A tap opens
 * that URL in an activity hosting FragmentoWeb before Jelly Bean, or in DialogoWeb otherwise, the
 * same way VistaRedes pages do.
 */
package com.telrofen.ui.rack.dinamico.vistas;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.telrofen.nativo.R;
import com.telrofen.ui.ActividadDeFragmento;
import com.telrofen.ui.rack.dinamico.RenglonRack;
import com.telrofen.ui.widget.DialogoWeb;
import com.telrofen.ui.widget.FragmentoWeb;

public class VistaUrl extends FrameLayout implements VistaRenglon, View.OnClickListener {
	private final TextView textView;
	private final ImageView imagen;
	private String url;

	public VistaUrl(Context context) {
		super(context);
		setOnClickListener(this);
		inflate(context, R.layout.dinamico_individual, this);

		View contenido = findViewById(R.id.contenido_individual);
		ViewGroup.LayoutParams params = contenido.getLayoutParams();
		// Sets the inner content to the tall row height, overriding the height given in
		// dinamico_individual.
		params.height = getResources().getDimensionPixelSize(R.dimen.rack_alto_renglon_alto);
		contenido.setLayoutParams(params);

		textView = findViewById(R.id.texto_individual);
		imagen = findViewById(R.id.imagen_individual);
	}

	@Override
	public void configurar(RenglonRack configuracion) {
		// An empty links list makes get(0) throw, which construirRenglon catches, so the row is
		// left out; any links after the first are ignored.
		RenglonRack.Link link = configuracion.getLinks().get(0);
		url = link.getUrl();
		textView.setText(link.getText());

		if(link.getTextColor()!=null){
			textView.setTextColor(Color.parseColor(link.getTextColor()));
		}

		if(link.getBackgroundColor()!=null){
			setBackgroundColor(Color.parseColor(link.getBackgroundColor()));
		}

		String urlImagen = link.getImage();
		if (urlImagen == null || urlImagen.isEmpty()) {
			// Clearing the drawable keeps an earlier image from showing when the link has no image
			// URL.
			imagen.setImageDrawable(null);
		} else {
			Glide.with(this).load(urlImagen).into(imagen);
		}
	}

	@Override
	public void onClick(View v) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			Intent intent = new Intent(getContext(), ActividadDeFragmento.class);
			intent.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoWeb.class);
			intent.putExtra("FragmentoWeb.URL", url);
			getContext().startActivity(intent);
		} else {
			// Returns early while a web dialog is already showing, so repeated taps open only one.
			if (DialogoWeb.isShowing()) {
				return;
			}
			DialogoWeb.newInstance(url).show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "link");
		}
	}
}
