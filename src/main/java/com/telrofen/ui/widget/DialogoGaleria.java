/*
 * Shows a full-screen dialog that pages through the images of one article. onCreateDialog loads
 * the article by the id in the arguments and keeps each multimedia item of image type that has a
 * URL, a file path and a caption. It hands that list to a swipeable pager through an inner
 * adapter. Each page decodes its image from disk when the file exists; otherwise it decodes the
 * image from the network in the background and downloads a copy to the path. A static field holds
 * the latest instance from newInstance until its view is destroyed, and isShowing reports that
 * field.
 */
package com.telrofen.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.nativo.R;
import com.telrofen.utils.Callback;
import com.telrofen.utils.TouchImageView;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Diálogo para la galería de imágenes de un artículo.
 */
public class DialogoGaleria extends DialogFragment{

	/**
	 * Argument key under which newInstance stores the article id that onCreateDialog reads back.
	 */
	public static final String EXTRA_ARTICULO = "EXTRA_ARTICULO";


	private TouchImageView touchImageView;
	private TouchViewPager pager;
	private TextView captionGaleria;
	/**
	 * Filled in onCreateDialog before the adapter is set; the adapter count, the page label and
	 * the caption listener all index into it, so it should not change once paging starts.
	 */
	private List<ImagenGaleria> imagenes = new ArrayList<ImagenGaleria>();
	/**
	 * Shared across instances: each newInstance call overwrites it and onDestroyView clears it, so
	 * it is non-null from creation until the view is destroyed, even before the dialog is shown.
	 */
	private static DialogoGaleria fragmentoGaleria;

	public static DialogoGaleria newInstance(long idArticulo){
		fragmentoGaleria = new DialogoGaleria();
		Bundle bundle = new Bundle();
		bundle.putLong(EXTRA_ARTICULO, idArticulo);
		fragmentoGaleria.setArguments(bundle);
		return fragmentoGaleria;
	}

	public static boolean isShowing(){
		return fragmentoGaleria != null;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		RelativeLayout view = new RelativeLayout(getActivity());
		view.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		View vi = getActivity().getLayoutInflater().inflate(R.layout.layout_dialog_galeria_toolbars, null);
		ImageButton salir = vi.findViewById(R.id.dialog_galeria_salir);
		captionGaleria = vi.findViewById(R.id.dialog_galeria_caption);
		final TextView paginasGaleria = vi.findViewById(R.id.dialog_galeria_paginas);
		// An id of zero or below skips the query, so the gallery stays empty and shows 0 of 0.
		final long idArticulo = getArguments().getLong(EXTRA_ARTICULO);
		if (idArticulo > 0){
			try {
				Articulo articulo = DatabaseHelper.get(Articulo.class).queryForId(idArticulo);
				DatabaseUtils.iterarCollecion(articulo.multimedia, new Callback<Multimedia>() {
					@Override
					public void callback(Multimedia object) {
						if (object.tipo == Elemento.TipoElemento.IMAGEN.tipo) {
							URL url = object.urlArchivo();
							File path = object.pathArchivo();
							String caption = object.caption;
							// Items missing a URL, path or caption are skipped, so every listed
							// image has a non-null caption, which the length checks on captions
							// rely on.
							if (url != null && path != null && caption != null){
								imagenes.add(new ImagenGaleria(url, path, caption));
							}
						}
					}
				});
			} catch (SQLException e) {
				// A query failure is only printed, and the dialog still opens with whatever images
				// were collected.
				e.printStackTrace();
			}
		}
		salir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		if (imagenes.isEmpty()){
			paginasGaleria.setText(Configuracion.getString(R.string.galeria, 0, 0));
		}
		else{
			// The label is 1-based, so three images start as 1 of 3.
			paginasGaleria.setText(Configuracion.getString(R.string.galeria, 1, imagenes.size()));
		}
		String caption = imagenes.isEmpty() ? "" : imagenes.get(0).caption;
		if (caption.length() == 0){
			captionGaleria.setText("");
		}
		else{
			captionGaleria.setText(caption);
		}
		pager = new TouchViewPager(getActivity());
		pager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Keeps up to six pages on each side built, so at position 7 pages 1 through 13 may all
		// hold decoded bitmaps.
		pager.setOffscreenPageLimit(6);
		pager.setBackgroundColor(Color.BLACK);
		pager.setAdapter(new Adapter());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// position is 0-based, so selecting position 2 of five images shows 3 of 5.
				paginasGaleria.setText(Configuracion.getString(R.string.galeria, (position+1), imagenes.size()));
				String caption = imagenes.get(position).caption;
				if (caption.length() == 0){
					captionGaleria.setText("");
				}
				else{
					captionGaleria.setText(caption);
				}
			}
		});
		// The pager is added before the toolbar view, so the toolbars are drawn on top of the
		// images.
		view.addView(pager);
		view.addView(vi);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Dialog_No_Border);
		builder.setView(view);
		return builder.create();
	}

	/**
	 * A ViewPager whose swiping can be switched off; while scrollEnabled is false, both touch
	 * handlers return false and the pager neither consumes nor intercepts events.
	 */
	public class TouchViewPager extends ViewPager{
		boolean scrollEnabled = true;
		public TouchViewPager(Context context) {
			super(context);
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// The && short-circuits, so when scrolling is disabled the superclass never sees the
			// event.
			return scrollEnabled && super.onTouchEvent(event);
		}
		@Override
		public boolean onInterceptTouchEvent(MotionEvent event) {
			return scrollEnabled && super.onInterceptTouchEvent(event);
		}
		public void setScrollEnabled(boolean scrollEnabled){
			this.scrollEnabled = scrollEnabled;
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		Dialog dialog = getDialog();
		// Removes the dimming and stretches the window to the full screen; getDialog is non-null
		// here because super.onStart has already run.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Makes isShowing return false once this dialog's view is gone.
		fragmentoGaleria = null;
	}
	private class Adapter extends PagerAdapter{
		@Override
		public int getCount() {
			return imagenes.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final TouchImageView item = new TouchImageView(container.getContext());
			item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			item.setBackgroundColor(Color.BLACK);
			item.setMaxZoom(5);
			// The container handed in is this pager, because the adapter is set on it.
			pager.addView(item);

			// Always points to the page built most recently, not the visible one; the disk branch
			// below relies on it having just been set to this item.
			touchImageView = item;

			final ImagenGaleria imagen = imagenes.get(position);
			item.setTag(imagen);
			if (imagen.path.exists()){
				Bitmap bitmap = BitmapFactory.decodeFile(imagen.path.getAbsolutePath());
				BitmapDrawable drawable = new BitmapDrawable(getActivity().getResources(), bitmap);
				touchImageView.setImageDrawable(drawable);
			}else{
				// Muestra la imagen desde la red y la guarda en disco
				new AsyncTask<Void, Void, Void>() {
					Bitmap bmpURL = null;
					@Override
					protected Void doInBackground(Void... params) {
						try {
							bmpURL = BitmapFactory.decodeStream(imagen.url.openConnection().getInputStream());
							// The success callback does nothing, because the displayed bitmap
							// comes from the separate decode above.
							Descargas.descargar(imagen.url, imagen.path, new DescargaListener(){
								@Override
								public void exito(URL url) {
								}
							});
						} catch (IOException e) {
							Configuracion.v("no se puede obtener imagen " + e.getMessage());
						}
						return null;
					}
					@Override
					protected void onPostExecute(Void result) {
						if (bmpURL != null){
							item.setImageBitmap(bmpURL);
						}
					}
				}.execute();
			}

			// Returning the view itself as the page key lets isViewFromObject compare by identity
			// and lets destroyItem remove it directly.
			return touchImageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	/**
	 * One gallery entry: the remote URL, the local file it is read from or saved to, and its
	 * caption.
	 */
	private class ImagenGaleria{
		public URL url;
		public File path;
		public String caption;

		public ImagenGaleria(URL url, File path, String caption){
			this.url = url;
			this.path = path;
			this.caption = caption;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Sets the fade animation once the dialog's window exists.
		getDialog().getWindow().getAttributes().windowAnimations = R.style.animacion_alpha_basico;
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Clears the dismiss message only when the fragment is retained across configuration
		// changes.
		if (getDialog() != null && getRetainInstance()){
			getDialog().setDismissMessage(null);
		}
	}
}
