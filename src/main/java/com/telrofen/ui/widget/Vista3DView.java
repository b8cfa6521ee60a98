/*
 * Lets a horizontal drag scrub through an article's images as a sequence shown in an
 * ImageSwitcher. Finger movement accumulates in distancia, which indiceActual turns into an image
 * index, and a fast release keeps moving distancia with a decelerating animation. setArticulo
 * fills three parallel lists of file, URL and soft-cached bitmap that share one index, and images
 * are decoded lazily or downloaded when their file is absent. The tracker is recycled on detach
 * and obtained again on the next touch.
 */
package com.telrofen.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.utils.BitmapAutoreciclableDrawable;
import com.telrofen.utils.Callback;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Vista3DView extends ViewGroup {
	private ImageSwitcher switcher;
	private VelocityTracker tracker;
	private int scaledMaximumFlingVelocity;
	private List<File> archivos = new ArrayList<File>();
	private List<URL> urls = new ArrayList<URL>();
	private List<SoftReference<Bitmap>> cache = new ArrayList<SoftReference<Bitmap>>();
	private int indice = 0;
	/**
	 * Total horizontal drag in pixels; it can be negative and is never wrapped, since only the
	 * derived index is wrapped.
	 */
	private int distancia = 0;
	private int iniciaScroll = 0;
	private ValueAnimator animator;

	public Vista3DView(Context context) {
		super(context);

		switcher = new ImageSwitcher(context);
		if (Configuracion.getPantallaBajaResolucion())
			switcher.setLayerType(LAYER_TYPE_SOFTWARE, null);
		switcher.setFactory(new ViewSwitcher.ViewFactory() {
			@Override
			public View makeView() {
				ImageViewRecicladora imageView = new ImageViewRecicladora(getContext());
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				imageView.setLayoutParams(FrameLayoutParams.matchParentParams());
				return imageView;
			}
		});
		addView(switcher);

		tracker = VelocityTracker.obtain();
		scaledMaximumFlingVelocity = ViewConfiguration.get(getContext()).getScaledMaximumFlingVelocity();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (tracker != null) {
			tracker.recycle();
			tracker = null;
		}
	}

	public void setArticulo(Articulo articulo) {
		articulo.refresh();

		DatabaseUtils.iterarCollecion(articulo.multimedia, new Callback<Multimedia>() {
			@Override
			public void callback(Multimedia multimedia) {
				archivos.add(multimedia.pathArchivo());
				urls.add(multimedia.urlArchivo());
				cache.add(new SoftReference<Bitmap>(null));
			}
		});

		actualizar();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (Configuracion.getPantallaBajaResolucion())
			setLayerType(LAYER_TYPE_SOFTWARE, null);

		switcher.layout(0, 0, getWidth(), getHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		switcher.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		requestDisallowInterceptTouchEvent(true); // Para que no funcione el scroll al deslizar en al galeria
		if (tracker == null)
			tracker = VelocityTracker.obtain(); // se recicla al quitar la vista de la ventana
		tracker.addMovement(event);

		switch (event.getActionMasked()) {
			// Inicio del toque
			case MotionEvent.ACTION_DOWN:
				iniciaScroll = (int) event.getX();
				if (animator != null)
					animator.cancel();
				break;
			// Movimiento
			case MotionEvent.ACTION_MOVE:
				// Dragging right from x=100 to x=120 gives deltaX -20, so distancia falls as the
				// finger moves right.
				int deltaX = -(int) (event.getX() - iniciaScroll);
				iniciaScroll = (int) event.getX();

				distancia += deltaX;
				indice = indiceActual();
				actualizar();

				break;
			// Fin al toque
			case MotionEvent.ACTION_UP:
				// Velocity is in pixels per 1200 ms, capped at the platform fling maximum, and the
				// 300 thresholds below use these units.
				tracker.computeCurrentVelocity(1200, scaledMaximumFlingVelocity);

				int velocidad = (int) tracker.getXVelocity();

				// Si es muy lenta no la tomamos en cuenta
				if (velocidad < -300 || velocidad > 300) {
					int distanciaAndar = 0;

					// FIXME: calcular aquí y no usar una constante
					if (velocidad < -300)
						distanciaAndar = Math.min(-(int) event.getX() / 2, -150);
					if (velocidad > 300)
						distanciaAndar = Math.min((int) event.getX() / 2, 150);

					// The animated value runs from -distancia to distanciaAndar - distancia and is
					// negated back, so with distancia 500 and distanciaAndar 150, distancia moves
					// from 500 to 350, the same direction as a rightward drag.
					animator = ValueAnimator.ofInt(-distancia, distanciaAndar - distancia);
					animator.setInterpolator(new DecelerateInterpolator());
					animator.setDuration(1200);
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							distancia = -(Integer) animation.getAnimatedValue();
							indice = indiceActual();
							actualizar();
						}
					});
					animator.start();
				}
				break;
		}
		super.onTouchEvent(event);
		// Returning true claims the whole gesture, so the MOVE and UP events keep arriving here.
		return true;
	}

	private int indiceActual() {
		// Integer division truncates toward zero: with width 1080 and 6 images each spans 90 px,
		// so distancia -100 gives -1 % 6 = -1, shifted to 5, while anything from -89 to 89 maps to
		// 0.
		int indice = (distancia / pixelesPorImagen()) % archivos.size();

		if (indice < 0)
			indice += archivos.size();

		return indice;
	}

	private int pixelesPorImagen() {
		// Half the width is shared among the images, with a floor of 10 px, so before layout
		// (width 0) 10 is used. archivos must be non-empty here, as its size is a divisor.
		return Math.max(getWidth() / 2 / archivos.size(), 10);
	}

	private void actualizar() {
		mostrarIndice(indice);
	}

	private void mostrarIndice(int indice) {
		if (indice < archivos.size())
			switcher.setImageDrawable(imagenParaPosicion(indice));
	}

	private BitmapDrawable imagenParaPosicion(int indice) {
		// A cleared or never-filled soft reference returns null, which forces a decode from the
		// file and refills that slot.
		Bitmap bitmap = cache.get(indice).get();

		File file = archivos.get(indice);
		if (bitmap == null && file.exists()) {
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			cache.set(indice, new SoftReference<Bitmap>(bitmap));
		} else if (!file.exists()) {
			// The listener ignores success, so a downloaded image appears only on a later call
			// once the file exists; until then bitmap stays null.
			Descargas.descargar(urls.get(indice), file, new DescargaListener() {
				@Override
				public void exito(URL url) {
				}
			});
		}

		return new BitmapAutoreciclableDrawable(getResources(), bitmap);
	}
}
