/*
 * Shows and hides a button with a circular reveal on Lollipop and later, or with an alpha fade on
 * older releases. Hiding ends by calling actividadLecturaComoda on the given context. That context
 * must therefore be a VistaDocumento; any other Context throws ClassCastException when the
 * animation finishes.
 */
package com.telrofen.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.widget.Button;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;
import com.telrofen.ui.pager.VistaDocumento;

public class Animacion {
    public static void mostrarLanzarLecturaComoda(final Button botonLecturaComoda) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The radius grows from 0 at the button centre to the longer side, for example from 0
            // to 200 for a 200x80 button.
            Animator anim = ViewAnimationUtils.createCircularReveal(botonLecturaComoda,
                    botonLecturaComoda.getWidth() / 2, botonLecturaComoda.getHeight() / 2, 0,
                    Math.max(botonLecturaComoda.getWidth(), botonLecturaComoda.getHeight()));

            // Made visible before start so the reveal is drawn; the fade branch sets visibility
            // only after alpha reaches 1.
            botonLecturaComoda.setVisibility(View.VISIBLE);
            anim.start();

        } else {
            botonLecturaComoda.animate().alpha(1f)
                    .setDuration(Configuracion.getInt(R.integer.duracion_media))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            botonLecturaComoda.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    public static void ocultarLanzarLecturaComoda(final Button botonLecturaComoda, final boolean  lanzarActividad, final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Reverse reveal: the circle shrinks from the button width to 0, and this branch does
            // not change the button's visibility.
            Animator anim = ViewAnimationUtils.createCircularReveal(botonLecturaComoda,
                    botonLecturaComoda.getWidth() / 2, botonLecturaComoda.getHeight() / 2,
                    botonLecturaComoda.getWidth(), 0);

            // The callback runs only after the animation ends, so the next step waits for the hide
            // to finish.
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ((VistaDocumento)context).actividadLecturaComoda(lanzarActividad);
                }
            });

            anim.start();

        } else {
            botonLecturaComoda.animate().alpha(0f)
                    .setDuration(Configuracion.getInt(R.integer.duracion_media))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Pre-Lollipop hiding also marks the button INVISIBLE before passing
                            // lanzarActividad on.
                            botonLecturaComoda.setVisibility(View.INVISIBLE);
                            ((VistaDocumento)context).actividadLecturaComoda(lanzarActividad);
                        }
                    });
        }
    }
}
