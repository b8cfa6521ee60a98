/*
 * Loads a bitmap off the main thread and fades it into an ImageViewRecicladora. doInBackground
 * first reads only the file's bounds to choose a power-of-two sample size, then decodes the file
 * at that size, deleting a file that fails to decode. When ruta is non-empty, the image is then
 * fetched from that URL. onPostExecute sets the drawable, tags the view with the sample size used
 * and animates alpha from 0 to 1.
 */
package com.telrofen.web;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;
import com.telrofen.ui.widget.ImageViewRecicladora;
import com.telrofen.utils.BitmapAutoreciclableDrawable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;

import org.apache.commons.io.FileUtils;

/**
 * Decodifica de manera asíncrona un archivo de imagen (o una imagen remota si se indica una ruta)
 * y la coloca en una ImageViewRecicladora.
 */
public class TaskColocarImagen extends AsyncTask<Object, Object, Bitmap> {

  /**
   * Weak so a detached view can be collected; both callbacks stop once it has been.
   */
  protected final WeakReference<ImageViewRecicladora> referenciaVistaImagen;
  private final File archivo;
  /**
   * Null when built with an explicit sampleSize, in which case the size computation uses 2048 on
   * both axes.
   */
  private Point limite;
  /**
   * The constructor's starting value is overwritten in doInBackground with the computed one, which
   * onPostExecute then tags on the view.
   */
  private int sampleSize;
  private final String ruta;

  public TaskColocarImagen(ImageViewRecicladora vista, File archivo, int sampleSize, String ruta) {
    this.referenciaVistaImagen = new WeakReference<ImageViewRecicladora>(vista);
    this.archivo = archivo;
    this.sampleSize = sampleSize;
    this.ruta = ruta;
  }

  public TaskColocarImagen(ImageViewRecicladora vista, File archivo, Point limite, String ruta) {
    // Starts from 1 so the computation can only grow the sample size.
    this (vista, archivo, 1, ruta);
    this.limite = limite;
  }

  @Override
  protected Bitmap doInBackground(Object... params) {
    ImageViewRecicladora imageView = referenciaVistaImagen.get();

    if (imageView == null) return null;

    // sampleSize must be at least 1 here, or the divisions in the size loop fail.
    sampleSize = sampleSizeParaLimite(archivo, limite, sampleSize);

    BitmapFactory.Options opciones = new BitmapFactory.Options();
    opciones.inJustDecodeBounds = false;
    opciones.inDither = false;
    opciones.inSampleSize = sampleSize;
    opciones.inScaled = false;
    opciones.inPreferredConfig = Bitmap.Config.ARGB_8888;

    Bitmap bitmap = null;
    try {
      // Checked just before the full decode, which is the costly step.
      if(isCancelled()) return null;
      bitmap  = BitmapFactory.decodeFile(archivo.getAbsolutePath(), opciones);
      if (bitmap  == null) {
        Configuracion.v("No se pudo decodificar " + archivo.toString());
        FileUtils.deleteQuietly(archivo);
      }
    } catch (Exception | OutOfMemoryError e) {
      Configuracion.v("Pagina error " + e.getMessage());
    }

    if(ruta != null && !ruta.isEmpty()) {
      try {
        URL urlImage = new URL(ruta);
        // The network result replaces any bitmap decoded from the file and ignores the sample
        // size. If opening or decoding throws, the file bitmap is kept.
        bitmap = BitmapFactory.decodeStream(urlImage.openStream());
      } catch (Exception e) {
        Log.e("Error", e.getMessage());
        e.printStackTrace();
      }
    }
    return bitmap;
  }

  @Override
  protected void onPostExecute(Bitmap bitmap) {
    if (bitmap != null) {
      ImageView imageView = referenciaVistaImagen.get();
      if (imageView != null) {
        imageView.setImageDrawable(BitmapAutoreciclableDrawable.deBitmap(bitmap));
        // The effective sample size is stored on the view under key_densidad.
        imageView.setTag(R.string.key_densidad,  sampleSize);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          imageView.setBackgroundColor(Color.TRANSPARENT);
        }
        ObjectAnimator.ofFloat(imageView, "alpha", 0.0f, 1.0f).setDuration(Configuracion.getInt(R.integer.duracion_media)).start();
      }
    }
    super.onPostExecute(bitmap);
  }



  /**
   * Decodes bounds only. If the file cannot be read, BitmapFactory reports -1 for both sides, so
   * the loop does not run and the incoming sample size is returned.
   */
  private static int sampleSizeParaLimite(File archivo, Point limite, int sampleSize){

    BitmapFactory.Options opciones = new BitmapFactory.Options();
    opciones.inJustDecodeBounds = true;
    opciones.inPreferredConfig = Bitmap.Config.ARGB_8888;

    BitmapFactory.decodeFile(archivo.getAbsolutePath(), opciones);

    Point tamano = new Point();


    tamano.y = opciones.outHeight;
    tamano.x = opciones.outWidth;

    return sampleSizeParaLimite(tamano, limite, sampleSize);
  }



  /**
   * Doubles sampleSize until half of each scaled side fits the limit (capped at 2048) and each
   * scaled side is at most 2048. Example: for a 3000x4000 image and a 1080x1920 limit, size 1
   * gives 4000/2=2000>1920, so it doubles to 2, where every check passes.
   */
  public static int sampleSizeParaLimite(Point tamano, Point limite, int sampleSize) {
    int alto, ancho;
    if (limite != null) {
      alto = Math.min(limite.y, 2048);
      ancho = Math.min(limite.x, 2048);
    } else {
      alto = 2048;
      ancho = 2048;
    }
    while ( tamano.y / sampleSize /2 > alto || tamano.x / sampleSize /2 > ancho ||
            tamano.y / sampleSize > 2048 ||
            tamano.x / sampleSize > 2048) {
      sampleSize *= 2; // Duplica el sampleSize, reduciendo la imagen a la mitad
    }

    return sampleSize;
  }
}
