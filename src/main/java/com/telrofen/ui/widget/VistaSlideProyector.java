/*
 * Shows the images of an article's elements inside a ViewGroup, either as a timed fading slideshow
 * or as a swipeable pager. The constructor reads flags from the element's moreInfo text
 * (#autoplay, #loop, #t followed by seconds). init() then builds matching lists of local files and
 * URLs, and the constructor creates either an ImageSwitcher driven by a CountDownTimer or a
 * ViewPager, looping when #loop is set. The first size change starts the timer or installs the
 * adapter, and detaching cancels the timer and removes the child. Each image is cropped from its
 * file to the element's layer zone.
 */
package com.telrofen.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Layer;
import com.telrofen.utils.BitmapAutoreciclableDrawable;
import com.telrofen.utils.Recortador;
import com.telrofen.utils.TouchImageViewFull;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;

public class VistaSlideProyector extends ViewGroup
{

	private Elemento elementoSlideProyector = null;
	private List<Elemento> elementos = null;
	private List<File> archivos = new ArrayList<>();
	private List<URL> urls = new ArrayList<>();
	/**
	 * Set only for slide projector elements; otherwise elementos stays null, init() leaves both
	 * lists empty, and the view becomes a plain ViewPager with zero pages.
	 */
	private boolean premium = false;
	private ViewPager pager;
	private boolean autoplay = false;
	private boolean loop = false;
	/**
	 * Seconds between slides; a parsed value is clamped to at least 1.
	 */
	private float tiempo = 3F;
	private ImageSwitcher switcher;
	/**
	 * Index of the slide the switcher shows; it changes only after the next bitmap decodes.
	 */
	private int pagina = 0;
	private CountDownTimer timer = null;
	/**
	 * True until the first timer tick, which shows slide pagina instead of advancing.
	 */
	private boolean primerPagina = true;

	public VistaSlideProyector(Context context)
	{
		super(context);
	}


	public VistaSlideProyector(Context context, Elemento elSlideProyector)
	{
		super(context);
		if(elSlideProyector.tipoElemento == Elemento.TipoElemento.SLIDE_PROJECTOR.tipo)
		{
			premium = true;
			elementoSlideProyector = elSlideProyector;

			String info = elementoSlideProyector
					.moreInfo
					.toLowerCase(Configuracion.defaultLocale());
			autoplay = info.contains("#autoplay");
			loop = info.contains("#loop");
			if(info.contains("#t"))
			{
				// Parsing starts just after "#t", so "#t2.5" gives 2.5 in a locale with a dot
				// separator. When nothing parses, null comes back and the default of 3 stays.
				Number number = NumberFormat.getNumberInstance(
						Configuracion.defaultLocale())
						.parse(info, new ParsePosition(info.indexOf("#t") + 2));

				if(number != null)
				{
					tiempo = number.floatValue();
					// For example "#t0.5" becomes 1 second.
					tiempo = Math.max(1F, tiempo);
				}
			}

			Articulo articulo = elementoSlideProyector.articulo;
			articulo.refresh();
			elementos = new ArrayList<>(articulo.elementos);

			Configuracion.v(String.format("%s", elementoSlideProyector.zona()));

		}

		// una vez definidos los parametros locales trabajo

		init();

		if(autoplay)
		{
			switcher = new ImageSwitcher(context);

			switcher.setFactory(new ViewSwitcher.ViewFactory()
			{
				@Override
				public View makeView()
				{
					ImageViewRecicladora imageView = new ImageViewRecicladora(getContext());

					if(Configuracion.getPantallaBajaResolucion())
					{
						imageView.setLayerType(LAYER_TYPE_SOFTWARE, null);
					}

					imageView.setLayoutParams(FrameLayoutParams.matchParentParams());
					imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					return imageView;
				}
			});

			Animation in = AnimationUtils.loadAnimation(context,
					android.R.anim.fade_in);

			Animation out = AnimationUtils.loadAnimation(context,
					android.R.anim.fade_out);

			switcher.setInAnimation(in);
			switcher.setOutAnimation(out);

			// Only builds the timer; onSizeChanged starts it once the view has a size.
			iniciarLooper();

		}else
		{
			if(loop)
			{
				pager = new LoopViewPager(context);
			}else
			{
				pager = new ViewPager(context);
			}
		}

		if(pager != null)
		{
			pager.setLayoutParams(FrameLayoutParams.matchParentParams());
			addView(pager);
		}

		if(switcher != null)
		{
			switcher.setLayoutParams(FrameLayoutParams.matchParentParams());
			addView(switcher);
		}
	}


	private void iniciarLooper()
	{
		long millis = (long) (tiempo * 1000L);
		// A Long.MAX_VALUE duration makes it tick almost without end every millis ms, e.g. tiempo
		// 2.5 gives 2500 ms; onFinish has nothing to do.
		timer = new CountDownTimer(Long.MAX_VALUE, millis)
		{
			public void onTick(long millisUntilFinished)
			{
				if(!primerPagina) // el primer tick pone el primer slide sin avanzar
				{
					siguientePagina();
				}else
				{
					switcher.setImageDrawable(new BitmapAutoreciclableDrawable(getResources(), bitmapParaPosicion(pagina)));
				}
				primerPagina = false;
			}

			public void onFinish()
			{

			}
		};
	}


	private void siguientePagina()
	{
		int pag = pagina;
		int paginas = archivos.size();
		// With 3 files and pag 2, nothing happens without loop; with loop pag becomes 3 % 3 = 0.
		if(pag < paginas - 1 || loop) // verifico si tengo siguiente pagina o si hago loop
		{
			pag++;
			pag = pag % archivos.size(); // se asegura de volver a la 0 luego de cerrar el ciclo

			File file = archivos.get(pag); // Verifico si esta descargado

			// A file not yet downloaded leaves pagina unchanged, so the next tick tries the same
			// slide again.
			if(file.exists())
			{
				Bitmap bitmap = bitmapParaPosicion(pag);
				if(bitmap != null)
				{
					switcher.setImageDrawable(new BitmapAutoreciclableDrawable(getResources(), bitmap));
					pagina = pag; // actualizo la pagina solo si todo salio bien
				}

			}

		}
	}


	private void init()
	{
		// Both lists are rebuilt on each call and stay index-aligned: position i in each comes
		// from the same layer.
		archivos = new ArrayList<>();
		urls = new ArrayList<>();

		if(premium)
		{
			for(Elemento element : elementos)
			{
				Layer layer = element.layer;
				// The layer is refreshed only when it has no path, before its file and URL are
				// read.
				if(layer.path == null)
				{
					layer.refresh();
				}
				archivos.add(layer.pathLayer());
				urls.add(layer.urlLayer());
			}
		}
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// oldw of 0 marks the first real size, so the adapter or timer is set up once rather than
		// on every resize.
		if(oldw == 0)
		{
			if(!autoplay)
			{
				// Posted so the adapter is attached after the current layout pass, when the pager
				// already has a size.
				post(new Runnable()
				{
					@Override
					public void run()
					{
						if(pager != null)
						{
							pager.setAdapter(new Adapter());
							pager.getAdapter()
									.notifyDataSetChanged();
						}
					}
				});
			}

			if(timer != null)
			{
				timer.start();
			}
		}
	}


	private Bitmap bitmapParaPosicion(int posicion)
	{

		// Out-of-range positions and files not yet on disk give null.
		if(posicion < archivos.size())
		{
			File f = archivos.get(posicion);
			if(f.exists())
			{
				Rect zonaRecorte = elementoSlideProyector.zonaIntLayer();
				Rect zonaAmarre = elementoSlideProyector.zonaInt();
				Point tamano = new Point(zonaAmarre.width(), zonaAmarre.height());

				// On low-resolution screens the on-screen zone size is passed to Recortador as a
				// target size along with the crop zone.
				if(Configuracion.getPantallaBajaResolucion())
				{
					return Recortador.recortar(f, zonaRecorte, 1, tamano);
				}else
				{
					return Recortador.recortar(f, zonaRecorte);
				}
			}else
			{
				return null;
			}

		}else
		{
			return null;
		}
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if(Configuracion.getPantallaBajaResolucion())
		{
			setLayerType(LAYER_TYPE_SOFTWARE, null);
		}

		if(autoplay)
		{
			switcher.layout(0, 0, getWidth(), getHeight());
		}else
		{
			pager.layout(0, 0, getWidth(), getHeight());
		}
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if(autoplay)
		{
			// Exactly one child exists, chosen by autoplay, and it takes this view's full measured
			// size.
			switcher.measure(MeasureSpec.EXACTLY | getMeasuredWidth(), MeasureSpec.EXACTLY | getMeasuredHeight());
		}else
		{
			pager.measure(MeasureSpec.EXACTLY | getMeasuredWidth(), MeasureSpec.EXACTLY | getMeasuredHeight());
		}
	}


	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();

		// Resetting primerPagina returns to the state where the next first tick shows a slide
		// without advancing.
		if(timer != null)
		{
			timer.cancel();
			timer = null;
			primerPagina = true;
		}

		if(pager != null)
		{
			removeView(pager);
			pager = null;
		}

		if(switcher != null)
		{
			removeView(switcher);
			switcher = null;
		}
	}


	/**
	 * Pages for the non-autoplay mode, one per file; each page is a FrameLayout tagged with its
	 * file.
	 */
	public class Adapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return archivos.size();
		}


		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			if(object instanceof View)
			{
				container.removeView((View) object);
			}
		}


		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			FrameLayout frameLayout = new FrameLayout(getContext());

			if(Configuracion.getPantallaBajaResolucion())
			{
				frameLayout.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}

			File archivo = archivos.get(position);
			frameLayout.setTag(archivo); // Guardo el archivo como tag

			if(archivo != null && archivo.exists())
			{
				TouchImageViewFull imageView = new TouchImageViewFull(getContext());

				if(Configuracion.getPantallaBajaResolucion())
				{
					imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}

				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setLayoutParams(new FrameLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

				frameLayout.addView(imageView);

				Bitmap bm = bitmapParaPosicion(position);

				imageView.setImageDrawable(new BitmapAutoreciclableDrawable(getResources(), bm));
			}else
			{
				// The page stays an empty frame while the file downloads. The listener does
				// nothing, so the image appears only when the pager instantiates this position
				// again.
				Descargas.descargar(urls.get(position),
						archivos.get(position), new DescargaListener()
						{
							@Override
							public void exito(URL url)
							{

							}
						});
			}

			container.addView(frameLayout);
			return frameLayout;
		}


		@Override
		public boolean isViewFromObject(View view, Object object)
		{
			// This works because instantiateItem returns the page view itself as the key object.
			return view == object;
		}
	}
}
