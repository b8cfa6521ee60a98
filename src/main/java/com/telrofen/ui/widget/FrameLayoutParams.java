package com.telrofen.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Utilidad para facilitar la construccion de parametros para layouts frame 
 */
public class FrameLayoutParams extends FrameLayout.LayoutParams {

	public FrameLayoutParams(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FrameLayoutParams(int width, int height, int gravity) {
		super(width, height, gravity);
	}

	public FrameLayoutParams(int width, int height) {
		super(width, height);
	}

	public FrameLayoutParams(ViewGroup.LayoutParams source) {
		super(source);
	}

	public FrameLayoutParams(FrameLayout.LayoutParams source) {
		super(source);
	}

	public FrameLayoutParams(ViewGroup.MarginLayoutParams source) {
		super(source);
	}
	
	/**
	 * parametros que ocupan todo el ancho y alto del padre
	 * @return FrameLayoutParams
	 */
	public static FrameLayoutParams matchParentParams() {
		return new FrameLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	}
}
