/*
 * Frees an ImageView's bitmap when the view leaves the window, and does nothing on attach.
 */
package com.telrofen.utils;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

public class RecicladorListener implements View.OnAttachStateChangeListener {
    @Override
    public void onViewAttachedToWindow(View v) {

    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        if(v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            Drawable drawable = iv.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                ((BitmapDrawable) drawable).getBitmap().recycle();
                // The black placeholder replaces the recycled bitmap so the view never tries to
                // draw it again.
                iv.setImageDrawable(new ColorDrawable(Color.BLACK));
            }
        }
    }
}
