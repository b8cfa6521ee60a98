/*
 * A FloatingActionButton subclass that, below API 21, takes the extra space around the nominal
 * button diameter out of its margins, so the margins count from the button rather than from the
 * larger view. The constructor stores the declared fab size, and onSizeChanged uses it through
 * getSizeDimension.
 */
package com.telrofen.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telrofen.nativo.R;

/**
 * Clase para poder modificar el tamaño del FloatingButton en API < 21
 */
public class FloatingButton extends FloatingActionButton {
    private int mSize;

    public FloatingButton(Context context) {
        this(context, null);
    }

    public FloatingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Reads fabSize from the same styleable and default style the parent uses; with no
        // explicit value it falls back to SIZE_NORMAL.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FloatingActionButton, defStyleAttr, R.style.Widget_Design_FloatingActionButton);
        mSize = array.getInt(R.styleable.FloatingActionButton_fabSize, FloatingActionButton.SIZE_NORMAL);
        array.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP /* 21 */) {
            int size = getSizeDimension();
            // The excess per side is half the difference, e.g. w = 70 and size = 56 give an offset
            // of 7, so each horizontal margin drops by 7.
            int offsetY = (h - size) / 2;
            int offsetX = (w - size) / 2;
            // The parent must supply MarginLayoutParams; any other params type throws
            // ClassCastException here.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) getLayoutParams();
            mlp.leftMargin -= offsetX;
            mlp.rightMargin -= offsetX;
            mlp.topMargin -= offsetY;
            mlp.bottomMargin -= offsetY;
            setLayoutParams(mlp);
        }
    }

    private int getSizeDimension() {
        // Every size other than SIZE_MINI maps to the normal dimension.
        if (mSize != FloatingActionButton.SIZE_MINI) {
            return getResources().getDimensionPixelSize(R.dimen.design_fab_size_normal);
        } else {
            return getResources().getDimensionPixelSize(R.dimen.design_fab_size_mini);
        }
    }
}
