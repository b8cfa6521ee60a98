/*
 * A tappable rack row showing a single image. A tap starts a DescargaDeDocumento for the document
 * and product that configurar stored.
 */
package com.telrofen.ui.rack.dinamico.vistas;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.telrofen.nativo.R;
import com.telrofen.servicios.DescargaDeDocumento;
import com.telrofen.ui.rack.dinamico.RenglonRack;
import com.telrofen.utils.Callback;

public class VistaEdicionUnica extends LinearLayout implements VistaRenglon, View.OnClickListener {

	private final ImageView imagen;
	private long documento;
	private String producto;

	public VistaEdicionUnica(Context context) {
		super(context);
		inflate(context, R.layout.dinamico_individual, this);

		View contenido = findViewById(R.id.contenido_individual);
		ViewGroup.LayoutParams params = contenido.getLayoutParams();
		// Forces the inner content to the tall row height from rack_alto_renglon_alto, overriding
		// the height set in the layout.
		params.height = getResources().getDimensionPixelSize(R.dimen.rack_alto_renglon_alto);
		contenido.setLayoutParams(params);

		imagen = findViewById(R.id.imagen_individual);
		setOnClickListener(this);
	}

	@Override
	public void configurar(RenglonRack configuracion) {
		documento = configuracion.getDocumento();
		producto = configuracion.getProducto();

		String urlImagen = configuracion.getImage();
		if (urlImagen == null || urlImagen.isEmpty()) {
			// Clearing the drawable stops an earlier image from staying when the row has no image
			// URL.
			imagen.setImageDrawable(null);
		} else {
			Glide.with(this).load(urlImagen).into(imagen);
		}
		if (configuracion.getBackgroundColor() != null) {
			// Color.parseColor throws on an unrecognised string, and construirRenglon then leaves
			// this row out of the list.
			setBackgroundColor(Color.parseColor(configuracion.getBackgroundColor()));
		}
	}

	@Override
	public void onClick(View v) {
		// The context is cast to Activity, so this view must be created with an activity context,
		// as VistaRackDinamico does; the callback's result is ignored.
		DescargaDeDocumento descargaDeDocumento = new DescargaDeDocumento(documento, (Activity) getContext(), producto,
				new Callback<Boolean>() {
					@Override
					public void callback(Boolean result) {}
				});
		descargaDeDocumento.descargarDocumento();
	}

}
