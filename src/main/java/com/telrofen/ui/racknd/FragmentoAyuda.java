/*
 * Builds a transparent root that fills its parent and holds one image view showing the help
 * drawable, scaled with CENTER_INSIDE so the whole picture fits inside the screen without
 * cropping.
 */
package com.telrofen.ui.racknd;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telrofen.nativo.R;
import com.telrofen.ui.widget.ImageViewRecicladora;

public class FragmentoAyuda extends Fragment {


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout contenido = new LinearLayout(getActivity());
		contenido.setBackgroundColor(Color.TRANSPARENT);
		// The root takes FrameLayout params so it fills the host container both ways, while the
		// image view is added with the LinearLayout's default child params.
		contenido.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ImageViewRecicladora iv = new ImageViewRecicladora(getActivity());
		// The bitmap is decoded again each time the view is created, on the calling thread.
		iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ayuda));
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		contenido.addView(iv);

		return contenido;
	}
}
