/*
 * Lays out children at fractional positions of a fixed base size that is scaled to the current
 * width. The same scale is applied to height, so the content keeps the base aspect ratio. Each
 * child's PercentLayoutParams holds four fractions for its left, top, right and bottom edges, read
 * from XML attributes or passed in code. onMeasure measures children against the unscaled base
 * size. onLayout measures them again at the scaled size and then places them.
 */
package com.telrofen.ui.pager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.telrofen.nativo.R;

/**
 * Diseño que te permite posicionar los hijos como porcentajes del ancho/alto del contenedor
 */
public class PercentLayout extends ViewGroup {

    /**
     * Replaced by the constructor argument. A zero x would make escala divide by zero.
     */
    private Point tamanoBase = new Point(1, 1);

    private float escala() {
        // For example, a base of 1080x540 in a view 540 px wide gives a scale of 0.5.
        return (float) getWidth() / (float) tamanoBase.x;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        float escala = escala();
        int tamanoAnchoEscalado = (int) (tamanoBase.x * escala);
        // Height uses the width-derived scale, so the view's actual height does not affect where
        // children are placed.
        int tamanoAltoEscalado = (int) (tamanoBase.y * escala);
        for (int i = 0; i < getChildCount(); i++) {
            View hijo = getChildAt(i);
            // The cast requires every child to carry PercentLayoutParams.
            PercentLayoutParams params = (PercentLayoutParams) hijo.getLayoutParams();
            int anchoPartes = (int) (tamanoAnchoEscalado * params.rightPercent)
                    - (int) (tamanoAnchoEscalado * params.leftPercent);
            int altoPartes = (int) (tamanoAltoEscalado * params.bottomPercent)
                    - (int) (tamanoAltoEscalado * params.topPercent);
            // Combining a non-negative size with the AT_MOST mode bits forms a measure spec that
            // lets the child be at most that size.
            hijo.measure(anchoPartes | MeasureSpec.AT_MOST,
                    altoPartes | MeasureSpec.AT_MOST);
            hijo.layout((int) (tamanoAnchoEscalado * params.leftPercent),
                    (int) (tamanoAltoEscalado * params.topPercent),
                    (int) (tamanoAnchoEscalado * params.rightPercent),
                    (int) (tamanoAltoEscalado * params.bottomPercent));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the base size without scaling. In the 1080x540 example, a child spanning 0.25 to
        // 0.75 gets a width limit of 540 here, while onLayout later gives it 270.
        int tamanoAnchoEscalado = tamanoBase.x;
        int tamanoAltoEscalado = tamanoBase.y;
        for (int i = 0; i < getChildCount(); i++) {
            View hijo = getChildAt(i);
            PercentLayoutParams params = (PercentLayoutParams) hijo.getLayoutParams();
            int anchoPartes = (int) (tamanoAnchoEscalado * params.rightPercent)
                    - (int) (tamanoAnchoEscalado * params.leftPercent);
            int altoPartes = (int) (tamanoAltoEscalado * params.bottomPercent)
                    - (int) (tamanoAltoEscalado * params.topPercent);
            hijo.measure(anchoPartes | MeasureSpec.AT_MOST,
                    altoPartes | MeasureSpec.AT_MOST);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Default params have all fractions at 0, so such a child gets an empty area at the
        // top-left corner.
        return new PercentLayoutParams(0, 0);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new PercentLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new PercentLayoutParams(p);
    }

    public static class PercentLayoutParams extends LayoutParams {
        public float leftPercent;
        public float topPercent;
        public float rightPercent;
        /**
         * Fractions of the base size, where 0 is the left or top edge and 1 is the right or bottom
         * edge.
         */
        public float bottomPercent;

        public PercentLayoutParams(int width, int height) {
            super(width, height);
        }

        public PercentLayoutParams(float leftPercent, float topPercent,
                                   float rightPercent, float bottomPercent) {
            // The width and height passed to the superclass are set to 0 because placement comes
            // only from the fractions.
            super(0, 0);
            this.leftPercent = leftPercent;
            this.topPercent = topPercent;
            this.rightPercent = rightPercent;
            this.bottomPercent = bottomPercent;
        }

        public PercentLayoutParams(LayoutParams p) {
            super(p);
        }

        public PercentLayoutParams(PercentLayoutParams p) {
            super(p);
            leftPercent = p.leftPercent;
            rightPercent = p.rightPercent;
            topPercent = p.topPercent;
            bottomPercent = p.bottomPercent;
        }

        public PercentLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // Missing attributes default to 0. The TypedArray is recycled after reading so it can
            // be returned to the shared pool.
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.PercentLayout_Layout);
            leftPercent = a.getFloat(R.styleable.PercentLayout_Layout_percent_left, 0);
            rightPercent = a.getFloat(R.styleable.PercentLayout_Layout_percent_right, 0);
            topPercent = a.getFloat(R.styleable.PercentLayout_Layout_percent_top, 0);
            bottomPercent = a.getFloat(R.styleable.PercentLayout_Layout_percent_bottom, 0);
            a.recycle();
        }
    }

    public PercentLayout(Context context, Point tamanoBase) {
        super(context);
        this.tamanoBase = tamanoBase;
    }
}
