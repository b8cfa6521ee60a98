package com.telrofen.ui.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that pages vertically. A page transformer turns the horizontal slide into a vertical
 * one, and touch coordinates are swapped between axes before the base class sees them. Swipes up
 * and down therefore drive the horizontal paging logic.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        super(context);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View pagina, float posicion) {
                // The X translation cancels the pager's own horizontal offset. The Y translation
                // then places the page a full height above or below for each position step.
                pagina.setTranslationX(pagina.getWidth() * -posicion);
                pagina.setTranslationY(pagina.getHeight() * posicion);
            }
        });
        // Overscroll glows are turned off.
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    private MotionEvent intercambiarXY(MotionEvent ev) {
        float ancho = getWidth();
        float alto = getHeight();
        // Axes are swapped and scaled to the other dimension. With a width of 400 and a height of
        // 800, (300, 200) becomes (100, 600). Applying it again gives back (300, 200).
        ev.setLocation(ev.getY() / alto * ancho, ev.getX() / ancho * alto);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled())
            return false;
        // The base class sees swapped coordinates.
        boolean intercepta = super.onInterceptTouchEvent(intercambiarXY(ev));
        // Swapping a second time returns the event to its original coordinates, so child views
        // that receive it afterwards get true positions.
        intercambiarXY(ev);
        return intercepta;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A disabled pager reports the event as unhandled. In this path the event is not swapped
        // back.
        return isEnabled() && super.onTouchEvent(intercambiarXY(ev));
    }
}
