/*
 * Shows one image from an article's multimedia, enlarged threefold, inside a group that stretches
 * every child to its own full size. The constructor reads the file path and URL through init and
 * decodes the file at once. When the file is absent, it also starts a download whose success
 * callback decodes the file again into the same image view.
 */
package com.telrofen.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.utils.Callback;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.net.URL;

public class Panorama3D extends ViewGroup {
	private File path;
	private URL url;

	public Panorama3D(Context context) {
		super(context);
	}

	public Panorama3D(Context context, Articulo articulo) {
		super(context);
		init(articulo);

		final ImageViewRecicladora imageViewRecicladora = new ImageViewRecicladora(context);

		// FIXME: Cargar la imagen con pool y mejorar
		if (!path.exists()) {
			Descargas.descargar(url, path, new DescargaListener(true) {
				@Override
				public void exito(URL url) {
					imageViewRecicladora.setImageBitmap(BitmapFactory.decodeFile(path.getAbsolutePath()));
				}
			});
		}

		// If the file is still missing, decodeFile yields null and the view stays empty until the
		// download callback sets the bitmap.
		Bitmap imagen = BitmapFactory.decodeFile(path.getAbsolutePath());

		imageViewRecicladora.setScaleX(3);
		imageViewRecicladora.setScaleY(3);
		imageViewRecicladora.setImageBitmap(imagen);

		addView(imageViewRecicladora);

	}

	/**
	 * Each callback call overwrites path and url, so after the iteration they hold the values from
	 * the last item visited.
	 */
	private void init(Articulo articulo) {
		articulo.refresh();

		DatabaseUtils.iterarCollecion(articulo.multimedia, new Callback<Multimedia>() {
			@Override
			public void callback(Multimedia multimedia) {
				Panorama3D.this.path = multimedia.pathArchivo();
				Panorama3D.this.url = multimedia.urlArchivo();
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(0, 0, getWidth(), getHeight());
		}
	}
}
