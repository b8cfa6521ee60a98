/*
 * Same decode-and-fade flow as the other image tasks, for a page ImageView and with no network
 * source. Its instance size methods force the sample size to 1 under software acceleration, on a
 * low-resolution screen or when the page has DT. Otherwise they halve as needed. getSampleSize
 * exposes the value that was used.
 */
package com.telrofen.web;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;
import com.telrofen.utils.BitmapAutoreciclableDrawable;

import java.io.File;
import java.lang.ref.WeakReference;

import org.apache.commons.io.FileUtils;

/**
 * Decodifica de manera asíncrona el archivo de imagen de una página y lo coloca en un ImageView.
 */
public class TaskColocarImagenPagina extends AsyncTask<Object, Object, Bitmap> {

  private final WeakReference<ImageView> referenciaVistaImagen;
  private final File archivo;
  private Point limite;
  private int sampleSize;
  /**
   * Set only by the four-argument constructor; when true the page is decoded at full size.
   */
  private boolean tieneDT = false;

  public TaskColocarImagenPagina(ImageView vista, File archivo, int sampleSize) {
    this.referenciaVistaImagen = new WeakReference<ImageView>(vista);
    this.archivo = archivo;
    this.sampleSize = sampleSize;
  }

  public TaskColocarImagenPagina(ImageView vista, File archivo, Point limite, boolean dt) {
    this (vista, archivo, 1);
    this.limite = limite;
    this.tieneDT = dt;
  }

  @Override
  protected Bitmap doInBackground(Object... params) {
    ImageView imageView = referenciaVistaImagen.get();

    if (imageView == null) return null;

    // Overwrites the constructor's value; getSampleSize returns the computed value only after this
    // line has run.
    sampleSize = sampleSizeParaLimite(archivo, limite, sampleSize);

    BitmapFactory.Options opciones = new BitmapFactory.Options();
    opciones.inJustDecodeBounds = false;
    opciones.inDither = false;
    opciones.inSampleSize = sampleSize;
    opciones.inScaled = false;
    opciones.inPreferredConfig = Bitmap.Config.ARGB_8888;

    Bitmap bitmap = null;
    try {
      if(isCancelled()) return null;
        bitmap  = BitmapFactory.decodeFile(archivo.getAbsolutePath(), opciones);
        if (bitmap  == null) {
          Configuracion.v("No se pudo decodificar " + archivo.toString());
          // A file BitmapFactory cannot decode is deleted.
          FileUtils.deleteQuietly(archivo);
        }
    } catch (Exception | OutOfMemoryError e) {
      Configuracion.v("Pagina error " + e.getMessage());
    }

    return bitmap;
  }

  @Override
  protected void onPostExecute(Bitmap bitmap) {
    if (bitmap != null) {
      ImageView imageView = referenciaVistaImagen.get();
      if (imageView != null) {
        imageView.setImageDrawable(BitmapAutoreciclableDrawable.deBitmap(bitmap));
        // Tags the view with the sample size actually used, under key_densidad.
        imageView.setTag(R.string.key_densidad,  sampleSize);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          imageView.setBackgroundColor(Color.TRANSPARENT);
        }
        ObjectAnimator.ofFloat(imageView, "alpha", 0.0f, 1.0f).setDuration(Configuracion.getInt(R.integer.duracion_media)).start();
      }
    }
    super.onPostExecute(bitmap);
  }


  /**
   * Before doInBackground runs, this returns the constructor's value.
   */
  public int getSampleSize () {
    return sampleSize;
  }

  /**
   * Reads bounds only; an unreadable file reports -1 sides, so the incoming sample size comes back
   * unchanged.
   */
  public int sampleSizeParaLimite(File archivo, Point limite, int sampleSize){

    BitmapFactory.Options opciones = new BitmapFactory.Options();
    opciones.inJustDecodeBounds = true;
    opciones.inPreferredConfig = Bitmap.Config.ARGB_8888;

    BitmapFactory.decodeFile(archivo.getAbsolutePath(), opciones);
    Point tamano = new Point();


    tamano.y = opciones.outHeight;
    tamano.x = opciones.outWidth;

    return sampleSizeParaLimite(tamano, limite, sampleSize);
  }



  public int sampleSizeParaLimite(Point tamano, Point limite, int sampleSize) {


    int alto, ancho;
    if (limite != null) {
      alto = Math.min(limite.y, 2048);
      ancho = Math.min(limite.x, 2048);
    } else {
      alto = 2048;
      ancho = 2048;
    }

    // Any of the three conditions skips downscaling and ignores limite, even for images larger
    // than 2048 px.
    if (Configuracion.aceleracion_por_sw() || Configuracion.getPantallaBajaResolucion() || tieneDT) {
      sampleSize = 1;
    } else {
      // Example with no limite and a 5000x5000 image: 1 becomes 2 (2500>2048), 2 becomes 4
      // (5000/2=2500>2048), and 4 passes.
      while (tamano.y / sampleSize / 2 > alto || tamano.x / sampleSize / 2 > ancho ||
              tamano.y / sampleSize > 2048 ||
              tamano.x / sampleSize > 2048) {
        sampleSize *= 2; // Duplica el sampleSize, reduciendo la imagen a la mitad
      }
    }
    return sampleSize;
  }
}
