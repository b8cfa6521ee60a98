/*
 * A heading row whose text, and optional text and background colours, come from the row
 * configuration.
 */
package com.telrofen.ui.rack.dinamico.vistas;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telrofen.nativo.R;
import com.telrofen.ui.rack.dinamico.RenglonRack;

public class VistaTitulo extends LinearLayout implements VistaRenglon {

	private final TextView textView;

	public VistaTitulo(Context context) {
		super(context);
		inflate(context, R.layout.dinamico_titulo, this);
		textView = findViewById(R.id.texto_titulo);
	}

	@Override
	public void configurar(RenglonRack configuracion) {
		textView.setText(configuracion.getText());
		if (configuracion.getTextColor() != null) {
			// Without a text colour, the text keeps the colour from dinamico_titulo.
			textView.setTextColor(Color.parseColor(configuracion.getTextColor()));
		}
		if (configuracion.getBackgroundColor() != null) {
			setBackgroundColor(Color.parseColor(configuracion.getBackgroundColor()));
		}
	}
}
