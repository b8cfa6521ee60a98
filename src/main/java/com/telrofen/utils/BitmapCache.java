package com.telrofen.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

import com.telrofen.Configuracion;

/**
 * Un cache para las imágenes a utilizar en las páginas y portadas. Usa
 * {@link LruCache} para que se reciclen las imágenes que ya no se usan.
 */
public class BitmapCache extends LruCache<String, Bitmap> {

    /**
     * Construye el cache de Bitmap del tamaño indicado.
     *
     * @param maxSize Máxima cantidad de bytes que guardará el cache.
     */
    public BitmapCache(int maxSize) {
        super(maxSize);
    }


    private static int memClass = ((ActivityManager) Configuracion.appContext
            .getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    // Una cuarta parte de la memoria disponible para la aplicación
    private static int cacheSize = (1024 * 1024 * memClass) / 4;
    public static BitmapCache bitmapCache = new BitmapCache(cacheSize);

    @Override
    protected int sizeOf(String key, Bitmap value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) // 13
            return value.getByteCount();
        else
            return value.getRowBytes() * value.getHeight();
    }

}
