/*
 * A rack row that shows a text, an optional image and optional colors, and opens an email chooser
 * addressed to the row's email when tapped. configurar fills it from a RenglonRack, and onClick
 * uses the address it stored.
 */
package com.telrofen.ui.rack.dinamico.vistas;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.telrofen.nativo.R;
import com.telrofen.ui.rack.dinamico.RenglonRack;

public class VistaEmail extends FrameLayout implements VistaRenglon, View.OnClickListener {
	private final TextView textView;
	private final ImageView imagen;
	private String email;

	public VistaEmail(Context context) {
		super(context);
		// The whole row, not only the text, is the click target.
		setOnClickListener(this);
		inflate(context, R.layout.dinamico_individual, this);

		View contenido = findViewById(R.id.contenido_individual);
		ViewGroup.LayoutParams params = contenido.getLayoutParams();
		// The inflated content is forced to the tall-row height from resources, replacing the
		// layout's own height.
		params.height = getResources().getDimensionPixelSize(R.dimen.rack_alto_renglon_alto);
		contenido.setLayoutParams(params);

		textView = findViewById(R.id.texto_individual);
		imagen = findViewById(R.id.imagen_individual);
	}

	@Override
	public void configurar(RenglonRack configuracion) {
		email = configuracion.getEmail();
		// When the row has no text of its own, the email address is shown.
		textView.setText(configuracion.getText() != null ? configuracion.getText() : email);

		if (configuracion.getTextColor() != null) {
			// Color.parseColor throws IllegalArgumentException for strings it cannot read. When
			// the color is null, the text keeps whatever color it already had.
			textView.setTextColor(Color.parseColor(configuracion.getTextColor()));
		}

		if (configuracion.getBackgroundColor() != null) {
			setBackgroundColor(Color.parseColor(configuracion.getBackgroundColor()));
		}

		String urlImagen = configuracion.getImage();
		if (urlImagen == null || urlImagen.isEmpty()) {
			// With no image URL, the image view is cleared instead of keeping an earlier picture.
			imagen.setImageDrawable(null);
		} else {
			Glide.with(this).load(urlImagen).into(imagen);
		}
	}

	@Override
	public void onClick(View v) {
		// ACTION_SENDTO with a mailto URI limits the choices to email apps. The address is also
		// passed as EXTRA_EMAIL, and the chooser title comes from a string resource.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		getContext().startActivity(Intent.createChooser(intent, getContext().getString(R.string.enviar_email)));
	}
}
