package com.telrofen.utils;

import android.graphics.Bitmap;

public class Bitmaps {
    /**
     * "Aplica" el Bitmap <code>source</code> recibido por parametro en el area de
     * la vista. Si tiene que redimensionar la imagen. mantiene la relacion de
     * aspecto y recorta las sobras.
     *
     * @param source
     * @param maxWidth
     * @param maxHeight
     */
    public static Bitmap scaleCropToFit(Bitmap source, int maxWidth, int maxHeight) {
        int imagenAnchoVisible = source.getWidth();
        int imagenAltoVisible = source.getHeight();

        float ratioAnchoPortada = ((float) maxWidth) / imagenAnchoVisible;
        float ratioAltoPortada = ((float) maxHeight) / imagenAltoVisible;

        float alto, ancho;
        int seccionAncho = 0 /* Desplazamiento de X en imagen de origen */, seccionAlto = 0 /*
                                                 * Desplazamiento de Y en imagen de
                                                 * origen
                                                 */;

        if (ratioAnchoPortada > ratioAltoPortada) {
            ancho = maxWidth;
            alto = ratioAnchoPortada * imagenAltoVisible;
            seccionAlto = (int) ((alto - maxHeight) / 2);

        } else {
            ancho = ratioAltoPortada * imagenAnchoVisible;
            alto = maxHeight;
            seccionAncho = (int) ((ancho - maxWidth) / 2);

        }

        Bitmap escalada = Bitmap.createScaledBitmap(source, (int) ancho, (int) alto, true);

        Bitmap portada = Bitmap.createBitmap(escalada, seccionAncho, seccionAlto,
                maxWidth, maxHeight);

        if (escalada != source && escalada != portada) {
            escalada.recycle();
        }

        return portada;

    }

}
