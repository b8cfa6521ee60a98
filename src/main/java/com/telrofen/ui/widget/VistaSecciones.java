/*
 * Builds a horizontally scrolling strip of page thumbnails, one per section of a document, over a
 * translucent black background. setDocumento picks the cover pages either from the sections
 * referenced by the document's pages or, when configured for content sections or when there are
 * none, from each run of pages sharing a cajon, and adds them to the strip in section order or
 * cajon order. Each thumbnail downloads its page image, and the shared counters totalVistas and
 * vistaActual count finished downloads; when every one has finished, with or without success, the
 * enclosing VistaToolbar's button is enabled. Tapping a thumbnail sends the VistaDocumento context
 * to that page's cajon.
 */
package com.telrofen.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.datos.modelo.Seccion;
import com.telrofen.nativo.R;
import com.telrofen.ui.Ocultable;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.ui.pager.VistaPagina;
import com.telrofen.utils.ViewUtils;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;
import com.telrofen.web.TaskColocarImagen;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VistaSecciones extends FrameLayout
{
	/**
	 * Thumbnail width from tamañoPaginaSeccion; used when positive, otherwise a third of the
	 * screen width is used.
	 */
	double anchoSeccion;
	private LinearLayout contenido;
	private Point tamanoPantalla;
	private TextView nombre;
	/**
	 * Number of thumbnails expected; compared with vistaActual in the download callbacks.
	 */
	private int totalVistas = 0;
	/**
	 * Thumbnails whose download has finished, counted on decode success and on download failure.
	 */
	private int vistaActual = 0;

	public VistaSecciones(Context contexto) 
	{
		super(contexto);
		removeAllViewsInLayout();

		// Alpha 204 of 255 gives a black background at 80% opacity.
		setBackgroundColor(Color.argb(204, 0, 0, 0));

		// The cast requires the view to be created with an Activity context.
		tamanoPantalla = Configuracion.tamanoPantalla((Activity) getContext());
		tamañoPaginaSeccion();
		
		HorizontalScrollView hScroll = new HorizontalScrollView(getContext());
		hScroll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
			LayoutParams.WRAP_CONTENT));
		hScroll.isSmoothScrollingEnabled();
		addView(hScroll);

		contenido = new LinearLayout(getContext());
		contenido.setOrientation(LinearLayout.HORIZONTAL);
		contenido.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		hScroll.addView(contenido);
	}
	
	
	public void setDocumento(Documento documento) 
	{
		try 
		{
			Dao<Pagina, Long> dao = DatabaseHelper.get(Pagina.class);

			// Sections are those whose idSeccion appears among the distinct seccion_id values of
			// this document's pages.
			QueryBuilder<Seccion, Long> seccionesQB = DatabaseHelper
					.get(Seccion.class).queryBuilder();
			QueryBuilder<Pagina, Long> selectorIds = dao.queryBuilder()
					.selectColumns("seccion_id").distinct();
			selectorIds.where().eq("documento_id", documento);

			seccionesQB.where().in("idSeccion", selectorIds);
			final List<Seccion> secciones = seccionesQB.query();
			List<VistaSeccion> vistas = new ArrayList<VistaSeccion>();

			if (Configuracion.secciones_por_contenido() || secciones.size() <= 0)
			{

				QueryBuilder<Pagina, Long> coversQB = DatabaseHelper.get(Pagina.class).queryBuilder();
				// Selects every page id of the document, so coversQB returns all of its pages in
				// query order, with no explicit ordering.
				QueryBuilder<Pagina, Long> selectorCovers = dao.queryBuilder()
					.selectColumns("idPagina").distinct();
				selectorCovers.where().eq("documento_id", documento);
				coversQB.where().in("idPagina", selectorCovers);

				List<Pagina> covers = coversQB.query();
				BigDecimal last = null;
				if (!covers.isEmpty())
					last = covers.get(0).cajon;
				QueryBuilder<Pagina, Long> porOrdenQB = dao.queryBuilder();
				SelectArg paginaArg = new SelectArg();
				porOrdenQB.where().eq("idPagina", paginaArg).and()
					.eq("documento_id", documento);

				// Keeps the first page and then one page each time cajon changes from the last
				// kept one; pages with the first page's numeroPagina are also kept. E.g. cajones
				// 1,1,2,2,3 give thumbnails for the 1st, 3rd and 5th pages.
				for (Pagina coverPagina : covers)
				{
					if ((last == null || last.compareTo(coverPagina.cajon) == 0)
							&& covers.get(0).numeroPagina != coverPagina.numeroPagina)
							continue;
					last = coverPagina.cajon;
					paginaArg.setValue(coverPagina);
					VistaSeccion vista = new VistaSeccion(this.getContext(), coverPagina);
					// Thumbnails are anchoSeccion wide when it is positive, otherwise a third of
					// the screen wide, and always a third of the screen tall.
					vista.setLayoutParams(
						anchoSeccion > 0 ? 
							new LinearLayout.LayoutParams(new AbsListView.LayoutParams((int)anchoSeccion, tamanoPantalla.y / 3))
							: new LinearLayout.LayoutParams(new AbsListView.LayoutParams(
								tamanoPantalla.x / 3, tamanoPantalla.y / 3))
							);
					vistas.add(vista);
				}
			}
			else if (secciones != null && secciones.size() > 0)
			{
				QueryBuilder<Pagina, Long> porOrdenQB = dao.queryBuilder();
				SelectArg paginaArg = new SelectArg();
				porOrdenQB.where()
					.eq("seccion_id", paginaArg).and()
					.eq("documento_id", documento);
				// Prepared once and reused: only paginaArg changes per section, and queryForFirst
				// returns the first matching page.
				PreparedQuery<Pagina> query = porOrdenQB.prepare();

				for (Seccion seccion : secciones) 
				{
					paginaArg.setValue(seccion);
					Pagina coverPagina = dao.queryForFirst(query);
					// A page-level section name overrides the section's own name.
					String nombre = coverPagina.pagSeccionNombre != null ? coverPagina.pagSeccionNombre : seccion.nombre;

					VistaSeccion vista = new VistaSeccion(this.getContext(), coverPagina, nombre);

					vista.setLayoutParams(
						anchoSeccion > 0 ? 
							new LinearLayout.LayoutParams(new AbsListView.LayoutParams((int)anchoSeccion, tamanoPantalla.y / 3))
							: new LinearLayout.LayoutParams(new AbsListView.LayoutParams(
								tamanoPantalla.x / 3, tamanoPantalla.y / 3))
							);

					// The view id carries the section's orden so the pass below can add views in
					// that order.
					vista.setId((int) seccion.orden);
					vistas.add(vista);
				}
			}

			// In section mode, views are added in ascending orden by matching each sorted value
			// against view ids.
			if (!Configuracion.secciones_por_contenido() && secciones != null && secciones.size() > 0)
			{
				try 
				{
					List<Integer> orden = new ArrayList<Integer>();
					for (Seccion seccion : secciones)
						orden.add(seccion.orden);
					Collections.sort(orden);

					totalVistas = orden.size();
					for (Integer numero : orden)
					{
						for (VistaSeccion vistaSeccion : vistas)
						{
							if (vistaSeccion.getId() == numero)
							{
								// A view that already has a parent would make addView throw
								// IllegalStateException, so it is detached first.
								ViewGroup padre = (ViewGroup) vistaSeccion.getParent();
								if (padre != null)
									padre.removeView(vistaSeccion);
								try 
								{
									contenido.addView(vistaSeccion);
								} 
								catch (IllegalStateException e) 
								{
									e.printStackTrace();
								}
							}
						}
					}
				} 
				catch (NullPointerException e) 
				{
					e.printStackTrace();
				}
			} 
			else 
			{
				totalVistas = vistas.size();

				// In content mode, views are ordered by their cover page's cajon.
				Collections.sort(vistas, new Comparator<VistaSeccion>() 
				{
					@Override
					public int compare(VistaSeccion lhs, VistaSeccion rhs) 
					{
						return lhs.pagina.cajon.compareTo(rhs.pagina.cajon);
					}
				});

				for (VistaSeccion vista : vistas)
				{
					ViewGroup padre = (ViewGroup) vista.getParent();
					if (padre != null)
						padre.removeView(vista);
					try 
					{
						contenido.addView(vista);
					} 
					catch (IllegalStateException e) 
					{
						e.printStackTrace();
					}
				}
			}

			if (Configuracion.muestraLogoPublishSecciones())
				agregarLogoP88();

		} 
		catch (SQLException e) 
		{
			e.printStackTrace();
		}
	}

	private void agregarLogoP88()
	{
		ImageViewRecicladora vista = new ImageViewRecicladora(getContext());

		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.desktop_logo);
		int width = 150;
		int height = 75;

		// The logo is scaled to a fixed 150x75 bitmap and shown centred inside the last slot of
		// the strip.
		vista.setImageBitmap(Bitmap.createScaledBitmap(bitmap, width, height, true));


		vista.setLayoutParams(new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT
		));

		vista.setPadding(15,0,20,20);

		vista.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		contenido.addView(vista);
	}

	/**
	 * One thumbnail: inflates vista_seccion, starts loading its cover image at construction, and
	 * navigates on tap.
	 */
	private class VistaSeccion extends FrameLayout
		implements OnClickListener, Ocultable 
	{
		private Pagina pagina;

		/**
		 * Used in section mode; the label shows the section name in white on Lollipop and later.
		 */
		public VistaSeccion(Context contexto, Pagina cover, String nombre) 
		{
			super(contexto);

			LayoutInflater.from(contexto).inflate(R.layout.vista_seccion, this, true);

			this.pagina = cover;
			ImageViewRecicladora imagen = findViewById(R.id.imagenSeccion);
			imagen.setOnClickListener(this);
			mostrar();
			// Writes the outer nombre field, so after setDocumento it refers to the label of the
			// last thumbnail built.
			VistaSecciones.this.nombre = findViewById(R.id.textoSeccion);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				VistaSecciones.this.nombre.setTextColor(Color.WHITE);

			VistaSecciones.this.nombre.setText(nombre);
		}

		/**
		 * Used in content mode; the label holds the page number but is transparent on Lollipop and
		 * later.
		 */
		public VistaSeccion(Context contexto, Pagina cover)
		{
			super(contexto);

			LayoutInflater.from(contexto).inflate(R.layout.vista_seccion, this, true);

			this.pagina = cover;
			ImageViewRecicladora imagen = findViewById(R.id.imagenSeccion);
			imagen.setOnClickListener(this);
			mostrar();
			nombre = findViewById(R.id.textoSeccion);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				nombre.setTextColor(Color.TRANSPARENT);

			nombre.setText(String.valueOf(cover.numeroPagina));
		}


		@Override
		public void onClick(View v) 
		{
			// The context must be a VistaDocumento for the tap to navigate.
			VistaDocumento vista = (VistaDocumento) this.getContext();
			vista.gotoPage(this.pagina.cajon.toString());
		}

		@Override
		public void mostrar()
		{

			final ImageViewRecicladora vistaImagen = this.findViewById(R.id.imagenSeccion);
			
			vistaImagen.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			final File pathPagina = pagina.pathPagina();

			// Checked when the download succeeds, so decoding is skipped once the image view has
			// been collected.
			final WeakReference<ImageViewRecicladora> weakImagen = new WeakReference<ImageViewRecicladora>(vistaImagen);

			
			Descargas.descargar(pagina.urlPagina(), pathPagina, 
				new DescargaListener(true) 
				{
					@Override
					public void exito(URL url)
					{
						if (weakImagen.get() != null)
						{
							/* CALCULO DE TAMAÑO ADAPTATIVO DE ACUERDO A LA CANTIDAD DE SECCIONES */
							int divisor = 3;
							// Smaller targets for more thumbnails: divisor 3 up to 5, 4 up to 20,
							// 5 up to 40, 6 up to 60, 7 above; e.g. 30 thumbnails on a 1080x1920
							// screen give a 216x384 target.
							if (totalVistas > 5)
								divisor = 4;
							if (totalVistas > 20)
								divisor = 5;
							if (totalVistas > 40)
								divisor = 6;
							if (totalVistas > 60)
								divisor = 7;

							Point scaled = new Point(tamanoPantalla.x / divisor, tamanoPantalla.y / divisor);

							new TaskColocarImagen(vistaImagen, pathPagina, scaled, "") 
							{
								@Override
								protected void onPostExecute(Bitmap resultado) 
								{
									super.onPostExecute(resultado);
									// Runs after each decode; when the count reaches totalVistas,
									// the nearest VistaToolbar ancestor, if any, gets its button
									// enabled.
									vistaActual++;
									if (vistaActual == totalVistas)
									{
										VistaToolbar layout = ViewUtils.parentOfType(VistaSecciones.this, VistaToolbar.class);
										if (layout != null)
											layout.activarBotonToolbar();
									}
								}
							}.execute();
						}
					}
					@Override
					public void fracaso(URL url, String mensaje)
					{
						// A failed download counts as finished too, so one missing image does not
						// keep the toolbar button disabled.
						vistaActual++;
						if (vistaActual == totalVistas)
						{
							VistaToolbar layout = ViewUtils.parentOfType(VistaSecciones.this, VistaToolbar.class);
							if (layout != null)
								layout.activarBotonToolbar();
						}
					}
				});
		}

		/**
		 * Releases the thumbnail image; mostrar downloads and decodes it again.
		 */
		@Override
		public void ocultar()
		{
			((ImageViewRecicladora) this.findViewById(R.id.imagenSeccion))
					.setImageDrawable(null);
		}
	}

	/* ACOMODO DE TAMAÑO DE SECCIONES */

	private void tamañoPaginaSeccion() 
	{
		// Fits a third of the page height into a third of the screen width: with a 1080x1920
		// screen and a 768x1024 page, screenSecX=360, screenSecY=640,
		// resultSec=256/(341.33/360)=270, borderSec=185, anchoSeccion=360-61.67=298.33.
		double screenSecX = tamanoPantalla.x / 3;
		double screenSecY = tamanoPantalla.y / 3;
		double secY = VistaPagina.altoPagina() / 3f;
		double resultSec = VistaPagina.anchoPagina() / 3f / (secY / screenSecX);
		double borderSec = (screenSecY - resultSec) / 2;
		anchoSeccion = screenSecX - borderSec / 3;
	}

	public float altoVista()
	{
		// Returns 0 while contenido is null; before layout, getHeight is also 0.
		if (contenido != null)
			return contenido.getHeight();
		return 0;
	}

}
