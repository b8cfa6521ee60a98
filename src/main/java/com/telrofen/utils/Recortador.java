/*
 * Decodes only a rectangular region of an image file, optionally subsampled to fit a size limit.
 * It returns null when the file cannot be read or memory runs out.
 */
package com.telrofen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;

import com.telrofen.Configuracion;
import com.telrofen.web.TaskColocarImagen;

import java.io.File;
import java.io.IOException;

public class Recortador {
    public static Bitmap recortar(File archivo, Rect cuadro)  {
        // Full-resolution crop with no size limit.
        return recortar(archivo, cuadro, 1, null);
    }

    public static Bitmap recortar(File archivo, Rect cuadro, int sampleSize, Point limite) {
        Bitmap retorno = null;
        try {
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(archivo.getAbsolutePath(), false);

            // Starts from the whole image bounds, 0,0 to width,height, and clips the requested
            // rect to them, e.g. a 1000x800 image with cuadro 900,700,1200,900 gives
            // 900,700,1000,800.
            Rect cuadroIntersectado = new Rect();
            cuadroIntersectado.right = decoder.getWidth();
            cuadroIntersectado.bottom = decoder.getHeight();
            cuadroIntersectado.intersect(cuadro);

            BitmapFactory.Options options = new BitmapFactory.Options();

            // sampleSize is passed on only when a limit is given; without one the region is
            // decoded at full resolution.
            if(limite != null) {
                Point tamano = new Point(cuadroIntersectado.width(), cuadroIntersectado.height());
                options.inSampleSize = TaskColocarImagen.sampleSizeParaLimite(tamano, limite, sampleSize);
            } else {
                options.inSampleSize = 1;
            }
            retorno = decoder.decodeRegion(cuadroIntersectado, options);
            decoder.recycle();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            Configuracion.v("Sin memoria virtual para recortar imagen " + archivo.getName());
        }
        return retorno;
    }
}
