package com.telrofen.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.telrofen.Configuracion;

import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Drawable propio para reciclar si se crea a partir de un Bitmap.
 */
public class BitmapAutoreciclableDrawable extends BitmapDrawable {

    private static ReferenceQueue<BitmapAutoreciclableDrawable> queue = new ReferenceQueue<>();

    private static List<Object> referencias = new ArrayList<>();

    static {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Reference ref = queue.remove();
                        referencias.remove(ref);

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }

            }

        }, "Autoreciclador").start();
    }


    /**
     * Crear desde un Resources. Ver
     * {@link BitmapDrawable#BitmapDrawable(android.content.res.Resources, Bitmap)}
     *
     * @param res Resources
     * @param bitmap Bitmap
     */
    public BitmapAutoreciclableDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    /**
     * Crear desde un Resources. Ver
     * {@link BitmapDrawable#BitmapDrawable(android.content.res.Resources, String)}
     *
     * @param res Resources
     * @param path String
     */
    public BitmapAutoreciclableDrawable(Resources res, String path) {
        super(res, path);
    }

    /**
     * Crear desde un Resources. Ver
     * {@link BitmapDrawable#BitmapDrawable(android.content.res.Resources, java.io.InputStream)}
     *
     * @param res Resources
     * @param is InputStream
     */
    public BitmapAutoreciclableDrawable(Resources res, InputStream is) {
        super(res, is);
    }

    /**
     * Construye un BitmapAutoreciclableDrawable a partir de un Bitmap genérico.
     *
     * @param bitmap El Bitmap para convertir
     * @return El BitmapAutoreciclableDrawable a partir del Bitmap
     */
    public static BitmapAutoreciclableDrawable deBitmap(Bitmap bitmap) {
        Context appContext = Configuracion.appContext;

        BitmapAutoreciclableDrawable drawable = new BitmapAutoreciclableDrawable(appContext.getResources(), bitmap);

        Reference ref = new WeakReference<>(drawable, queue);
        referencias.add(ref);

        return drawable;
    }

}
