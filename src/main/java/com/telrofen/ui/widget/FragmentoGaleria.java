/*
 * Shows a swipeable, zoomable gallery of images for either an article or an effect, chosen by
 * which id is passed in the arguments. onCreateView collects ImagenGaleria entries (URL, local
 * file, caption) from the database. For effects it starts background downloads of missing files
 * and shows a loading dialog once. The pager adapter then inflates one page per entry, loading
 * from the local file when present or straight from the URL otherwise. The action bar title tracks
 * the current position and total count.
 */
package com.telrofen.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.EfectoDato;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.nativo.R;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Callback;
import com.telrofen.utils.CustomDialog;
import com.telrofen.utils.TouchImageView;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class FragmentoGaleria extends Fragment {

	/**
	 * One gallery entry: the remote source, the local file checked first, and the caption.
	 */
	private class ImagenGaleria {

		public URL url;
		public File path;
		public String caption;

		public ImagenGaleria(final URL url, final File path,
				final String caption) {
			super();
			this.url = url;
			this.path = path;
			this.caption = caption;
		}

	}

	/**
	 * Pager adapter over imagenes; each page is its own key, so isViewFromObject compares
	 * identity.
	 */
	private class Adapter extends PagerAdapter {

		@Override
		public void destroyItem(final ViewGroup container,
				final int position, final Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return imagenes.size();
		}

		@Override
		public boolean isViewFromObject(final View view, final Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position) {
			View imageLayout = LayoutInflater.from(container.getContext())
					.inflate(R.layout.layout_imagen_galeria, container, false);
			pager.addView(imageLayout);
			final TouchImageView imageView = imageLayout
					.findViewById(R.id.imagengaleria_imagen);
			imageView.setMaxZoom(5);
			TextView vistaCaption = imageLayout
					.findViewById(R.id.imagengaleria_caption);
			final ImagenGaleria imagen = imagenes.get(position);
			imageView.setTag(imagen);

			// A null caption becomes empty, and an empty caption is hidden with INVISIBLE, which
			// keeps its layout space.
			String caption = imagen.caption;
			if (caption == null) {
				caption = "";
			}
			vistaCaption.setText(caption);
			if (caption.length() == 0) {
				vistaCaption.setVisibility(View.INVISIBLE);
			}

			// When the file is missing, the bitmap is fetched from the URL on a background thread
			// and not stored; a failed fetch only logs and leaves the image blank.
			if (!imagen.path.exists()) {
				new AsyncTask<Void, Void, Void>() {
					Bitmap bmpURL = null;

					@Override
					protected Void doInBackground(final Void... params) {
						try {
							URLConnection conn = imagen.url
									.openConnection();
							InputStream in = conn.getInputStream();
							try {
								bmpURL = BitmapFactory.decodeStream(in);
							} finally {
								in.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						return null;
					}

					@Override
					protected void onPostExecute(final Void result) {
						if (bmpURL != null) {
							imageView.setImageBitmap(bmpURL);
						}
					}
				}.execute();
			} else {
				Bitmap bitmap = BitmapFactory.decodeFile(imagen.path
						.getAbsolutePath());
				imageView.setImageDrawable(new BitmapDrawable(
						getActivity().getResources(), bitmap));

			}
			return imageLayout;
		}

	}

	public static final String EXTRA_ARTICULO = "EXTRA_ARTICULO",
			EXTRA_EFECTO = "EXTRA_EFECTO";
	/**
	 * Filled once in onCreateView before the adapter is set; getCount and page creation read it by
	 * position.
	 */
	private List<ImagenGaleria> imagenes = new ArrayList<ImagenGaleria>();
	private TouchViewPager pager;
	/**
	 * Counts loading dialogs shown so colocarDialogo shows at most one per fragment.
	 */
	private int mostrarUnaVez = 0;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		final long idArticulo = getArguments().getLong(EXTRA_ARTICULO);
		final long idEfecto = getArguments().getLong(EXTRA_EFECTO);

		try {
			// A positive article id selects the article branch; otherwise the effect id is used,
			// and a missing argument reads as 0.
			if (idArticulo > 0) {
				Articulo articulo = DatabaseHelper.get(Articulo.class)
						.queryForId(idArticulo);
				DatabaseUtils.iterarCollecion(articulo.multimedia,
						new Callback<Multimedia>() {
							@Override
							public void callback(final Multimedia objeto) {
								// Only image items with a URL, a file path and a caption are
								// added; the rest are skipped.
								if (objeto.tipo == Elemento.TipoElemento.IMAGEN.tipo) {
									URL urlArchivo = objeto.urlArchivo();
									File pathArchivo = objeto.pathArchivo();
									String caption = objeto.caption;
									if (urlArchivo != null
											&& pathArchivo != null
											&& caption != null) {
										imagenes.add(new ImagenGaleria(
												urlArchivo, pathArchivo, caption));
									}
								}
							}
						});
			} else {
				Efecto efecto = DatabaseHelper.get(Efecto.class).queryForId(
						idEfecto);
				List<EfectoDato> listaEfectoDato = new ArrayList<EfectoDato>(
						efecto.datos);
				for (EfectoDato efectoDato : listaEfectoDato) {
					// Each data entry caches to "efecto_dato_" plus its id inside the document's
					// folder.
					File path = FileUtils.getFile(
							Almacenamiento.pathDocumento(efecto.documento.idDocumento),
							"efecto_dato_".concat(String.valueOf(efectoDato.id)));
					if (!path.exists()) {
						colocarDialogo();
						URL url;
						try {
							url = new URL(efectoDato.url);
							// The download runs in the background with an empty success handler. A
							// page built before it finishes loads from the URL instead.
							Descargas.descargar(url, path, new DescargaListener() {
								@Override
								public void exito(final URL url) {
								}
							});
						} catch (MalformedURLException e1) {
							e1.printStackTrace();
						}
					}
					try {
						// The entry is added even while its download is pending, with the app name
						// as caption; a malformed URL is logged and the entry dropped.
						imagenes.add(new ImagenGaleria(new URL(efectoDato.url),
								path, Configuracion.app_name()));
					} catch (MalformedURLException e) {
						Configuracion.v("URL de imagen en galeria incorrecto "
								+ efectoDato.url);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (getActivity().getActionBar() != null) {
			// Title shows position and total: 0 of 0 for an empty gallery, otherwise 1 of n for
			// the first page.
			if (imagenes.isEmpty()) {
				getActivity().getActionBar().setTitle(
						Configuracion.getString(R.string.galeria, 0, 0));
			} else {
				getActivity().getActionBar().setTitle(
						Configuracion.getString(R.string.galeria, 1,
								imagenes.size()));
			}

		}

		pager = new TouchViewPager(container.getContext());
		pager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// Keeps up to six pages on each side of the current one alive, so they are not rebuilt
		// while swiping.
		pager.setOffscreenPageLimit(6);
		pager.setLayoutParams(FrameLayoutParams.matchParentParams());
		Adapter pagerAdapter = new Adapter();
		pager.setAdapter(pagerAdapter);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
				// Position is zero-based, so the third page shows 3 of n.
				if (getActivity().getActionBar() != null) {
					getActivity().getActionBar().setTitle(
							Configuracion.getString(R.string.galeria,
									position + 1, imagenes.size()));
				}
			}
		});
		return pager;
	}

	private void colocarDialogo() {
		if (mostrarUnaVez == 0) {
			String titulo = Configuracion.getString(R.string.cargando_galeria);
			String mensaje = Configuracion.getString(R.string.espere);
			new CustomDialog(getActivity(), titulo, mensaje, 5).execute();
			mostrarUnaVez++;
		}
	}

	/**
	 * ViewPager whose swiping and touch interception can be switched off; when disabled it
	 * consumes no touch events, leaving them to the page's own views.
	 */
	public class TouchViewPager extends ViewPager {

		boolean scrollEnabled = true;

		public TouchViewPager(final Context context) {
			super(context);
		}

		@Override
		public boolean onTouchEvent(final MotionEvent event) {
			return !scrollEnabled ? false : super.onTouchEvent(event);
		}

		@Override
		public boolean onInterceptTouchEvent(final MotionEvent event) {
			return !scrollEnabled ? false : super.onInterceptTouchEvent(event);
		}

		public void setScrollEnabled(final boolean scrollEnabled) {
			this.scrollEnabled = scrollEnabled;
		}

	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Closes the shared progress dialog on a configuration change so it does not stay on
		// screen after the change.
		if (CustomDialog.progressDialog != null) {
			CustomDialog.progressDialog.dismiss();
		}
	}

}
