/*
 * Image view that, when detached from its window, recycles the bitmap of a
 * BitmapAutoreciclableDrawable and removes the image; other drawables are left as they are.
 */
package com.telrofen.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.telrofen.utils.BitmapAutoreciclableDrawable;

/**
 * Vista para imagenes recicladas
 */

public class ImageViewRecicladora extends AppCompatImageView {

	public ImageViewRecicladora(Context context, AttributeSet attrs) {
		super(context, attrs); 
	}
	 
	public ImageViewRecicladora(Context context) {
		super(context); 
	}

	public ImageViewRecicladora(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);  
	}
  
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		try{
			Drawable d = getDrawable();
			if(d instanceof BitmapAutoreciclableDrawable){
				Bitmap b = ((BitmapDrawable)d).getBitmap();
				if (b != null){
					b.recycle();
					// The image is cleared after recycling so the view no longer holds or tries to
					// draw the recycled bitmap, which would fail.
					setImageDrawable(null);
					setImageBitmap(null);
					setImageResource(0);
					destroyDrawingCache();
					System.gc();
					Runtime.getRuntime().gc();	
				}
			}
		}catch(NullPointerException e){e.printStackTrace();}
	}    
}
