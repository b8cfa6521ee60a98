/*
 * An ImageView with pinch-to-zoom and drag-to-pan. On the first zoom it saves the original scale
 * type and switches to a matrix. Every scale or pan is corrected so the image stays centered or
 * touches the edges. When zoom returns to 1, or a new drawable is set, it goes back to the
 * original scale type. tipoOriginal being non-null is what marks the zoomed state.
 */
package com.telrofen.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class TouchImageView extends ImageView {

    private final Matrix matriz = new Matrix();
    private final ScaleGestureDetector escalador;
    private final GestureDetector gestos;
    /**
     * Non-null only while the image is zoomed. It holds the scale type to restore afterwards.
     */
    private ScaleType tipoOriginal;
    private float maxZoom = 3f;
    private float zoom = 1f;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        escalador = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The new zoom is kept between 1 and maxZoom. At zoom 2 with a factor of 1.25 it
                // becomes 2.5. With maxZoom 3 and a factor of 2 it stops at 3, a step of 1.5.
                float nuevo = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                if (getDrawable() == null || nuevo == zoom)
                    return true;
                // On the first zoom the current image matrix is copied before switching to MATRIX,
                // so scaling starts from what is on screen rather than from identity.
                if (tipoOriginal == null) {
                    tipoOriginal = getScaleType();
                    matriz.set(getImageMatrix());
                    setScaleType(ScaleType.MATRIX);
                }
                // Scaling by the ratio of new to old zoom around the pinch focus keeps the point
                // under the fingers in place.
                matriz.postScale(nuevo / zoom, nuevo / zoom, detector.getFocusX(), detector.getFocusY());
                zoom = nuevo;
                aplicar();
                return true;
            }
        });
        gestos = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps are passed to the normal click listener, since onTouchEvent takes every
                // event.
                return performClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Dragging pans only while zoomed. Otherwise the scroll is ignored.
                if (tipoOriginal != null) {
                    matriz.postTranslate(-dx, -dy);
                    aplicar();
                }
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // A new image resets any zoom, so it is shown with the original scale type.
        if (tipoOriginal != null)
            restaurar();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        escalador.onTouchEvent(event);
        gestos.onTouchEvent(event);
        // Returning true keeps receiving the whole gesture, including when neither detector acts
        // on it.
        return true;
    }

    @Override
    public boolean canScrollHorizontally(int direccion) {
        // When not zoomed, the view never claims horizontal scrolling, so a parent that checks
        // canScrollHorizontally, such as a ViewPager, can take the swipe.
        if (tipoOriginal == null)
            return false;
        RectF limites = limites();
        // While zoomed, the view reports that it can scroll left if the image extends past the
        // left edge, and right if it extends past the right edge.
        return direccion < 0 ? limites.left < 0 : limites.right > getWidth();
    }

    /**
     * The matrix itself is left as it is. The next zoom copies the image matrix again anyway.
     */
    private void restaurar() {
        zoom = 1f;
        setScaleType(tipoOriginal);
        tipoOriginal = null;
    }

    private void aplicar() {
        if (zoom <= 1f) {
            restaurar();
            return;
        }
        RectF limites = limites();
        // Correction is applied on both axes after every change, so panning and zooming can never
        // leave empty gaps that could have been filled.
        matriz.postTranslate(ajuste(limites.left, limites.right, getWidth()), ajuste(limites.top, limites.bottom, getHeight()));
        setImageMatrix(matriz);
    }

    private RectF limites() {
        // The drawable's intrinsic bounds, mapped through the matrix, give where the image sits on
        // screen. A drawable must be set.
        RectF limites = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        matriz.mapRect(limites);
        return limites;
    }

    private static float ajuste(float inicio, float fin, float tamano) {
        // An image smaller than the view is centered. With a view of 1000 and content from 100 to
        // 700, the shift is (1000−600)/2−100 = 100, moving it to 200–800.
        if (fin - inicio <= tamano)
            return (tamano - (fin - inicio)) / 2 - inicio;
        // A larger image with a gap on the start side is pulled back to 0. A gap on the end side
        // is closed by shifting toward the end. When the image covers the view, as with −50 to
        // 1200 in 1000, nothing moves.
        if (inicio > 0)
            return -inicio;
        if (fin < tamano)
            return tamano - fin;
        return 0;
    }
}
