/*
 * Sizes a cover image view so that it keeps the drawable's aspect ratio inside the space its
 * parent offers. It draws the drawable centred horizontally, with an optional ribbon drawable
 * pinned to the image's top-right corner. onMeasure picks the fitted size, and onDraw reuses the
 * measured width as the image width.
 */
package com.telrofen.ui.rack;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.telrofen.ui.widget.ImageViewRecicladora;

/**
 * Vista para imagenes de portada (Ajustadas).
 * 
 */
public class ImageViewPortada extends ImageViewRecicladora {
	/**
	 * Ribbon drawn over the cover's top-right corner; null draws nothing.
	 */
	private Drawable liston;

	public ImageViewPortada(Context context) {
		super(context);
	}

	public ImageViewPortada(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListon(Drawable drawable) {
		this.liston = drawable;
		// Forces a redraw so the new ribbon appears without waiting for a layout pass.
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);

		final Drawable drawable = getDrawable();
		float sizeRatio;
		if (drawable == null) {
			sizeRatio = 1f;
		} else {
			int intrinsicWidth = drawable.getIntrinsicWidth();
			// Drawables without an intrinsic size report a negative value, so 1 is used instead
			// and the ratio stays finite.
			intrinsicWidth = intrinsicWidth < 0 ? 1 : intrinsicWidth;
			int intrinsicHeight = drawable.getIntrinsicHeight();
			intrinsicHeight = intrinsicHeight < 0 ? 1 : intrinsicHeight;
			sizeRatio = (float) intrinsicWidth / (float) intrinsicHeight;
		}
		// Taken from the offered size before the zero fixes below; for example, 300x200 with a
		// 600x800 drawable gives viewRatio 1.5 and sizeRatio 0.75.
		float viewRatio = width / (float) height;

		if (width == 0)
			width = (int) (height * sizeRatio);
		if (height == 0)
			height = (int) (width / sizeRatio);

		// Fits inside the box: a wider image keeps the width and shrinks the height, otherwise the
		// height is kept; in the example above, width becomes 200*0.75=150, so the result is
		// 150x200.
		if (sizeRatio > viewRatio)
			height = (int) (width / sizeRatio);
		else
			width = (int) (height * sizeRatio);

		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();

		if (drawable != null) {
			int drawableWidth = getMeasuredWidth();
			int width = getWidth();
			int height = getMeasuredHeight();

			// Centres the image when the view is laid out wider than it was measured; the margin
			// is clamped at 0.
			int marginHorizontal = Math.max((width - drawableWidth) / 2, 0);

			drawable.setBounds(marginHorizontal, 0, marginHorizontal
					+ drawableWidth, height);
			drawable.draw(canvas);

			if (liston != null) {
				int listonWidth = liston.getIntrinsicWidth();
				int listonHeight = liston.getIntrinsicHeight();
				// The ribbon's right edge lines up with the image's right edge, it spans its own
				// intrinsic width leftwards, and it keeps its intrinsic height from the top.
				liston.setBounds(drawableWidth - listonWidth
						+ marginHorizontal, 0, width - marginHorizontal,
						listonHeight);
				liston.draw(canvas);
			}
		}
	}

}
