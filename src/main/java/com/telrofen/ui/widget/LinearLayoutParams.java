/*
 * Gives LinearLayout.LayoutParams a shorter name, passing each constructor straight to the
 * superclass.
 */
package com.telrofen.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Utilidad para facilitar la construccion de parametros para layouts lineales
 */
public class LinearLayoutParams extends LinearLayout.LayoutParams{  

	public LinearLayoutParams(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
 
	/**
	 * weight splits leftover space along the layout's orientation; children with weights 1 and 2
	 * get one third and two thirds of it.
	 */
	public LinearLayoutParams(int width, int height, float weight) {
		super(width, height, weight);
	}  

	public LinearLayoutParams(int width, int height) {
		super(width, height);
	}

	public LinearLayoutParams(android.view.ViewGroup.LayoutParams p) {
		super(p);
	}

	public LinearLayoutParams(LinearLayout.LayoutParams source) {
		super(source);
	}

	public LinearLayoutParams(ViewGroup.MarginLayoutParams source) {
		super(source);
	}  
}
