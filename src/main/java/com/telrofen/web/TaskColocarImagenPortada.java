/*
 * Produces a cover bitmap off the main thread and fades it into an ImageViewRecicladora. On
 * Lollipop and later it renders the file's first page with PdfRenderer at the page's own size. On
 * older versions it decodes the file as an image with a sample size computed as in the other image
 * tasks. A file that yields no bitmap or throws IOException is deleted and the task cancelled, so
 * onPostExecute is not called.
 */
package com.telrofen.web;

import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;
import com.telrofen.ui.widget.ImageViewRecicladora;
import com.telrofen.utils.BitmapAutoreciclableDrawable;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.commons.io.FileUtils;

/**
 * Genera de manera asíncrona la imagen de una portada (renderizando la primera página del PDF cuando
 * el sistema lo permite) y la coloca en una ImageViewRecicladora.
 */
public class TaskColocarImagenPortada extends AsyncTask<Object, Object, Bitmap> {

  private final WeakReference<ImageViewRecicladora> referenciaVistaImagen;
  private final File archivo;
  private Point limite;
  /**
   * Starting value that doInBackground replaces with the computed size.
   */
  private int sampleSize;

  public TaskColocarImagenPortada(ImageViewRecicladora vista, File archivo, int sampleSize) {
    this.referenciaVistaImagen = new WeakReference<ImageViewRecicladora>(vista);
    this.archivo = archivo;
    this.sampleSize = sampleSize;
  }

  public TaskColocarImagenPortada(ImageViewRecicladora vista, File archivo, Point limite) {
    this (vista, archivo, 1);
    // Starts from 1 so the computation can only grow the sample size.
    this.limite = limite;
  }

  @Override
  protected Bitmap doInBackground(Object... params) {
    ImageViewRecicladora imageView = referenciaVistaImagen.get();

    if (imageView == null) return null;

    // Computed on every version, but only the pre-Lollipop branch passes it to the decoder; a file
    // that is not an image reports -1 bounds and leaves the value unchanged.
    sampleSize = sampleSizeParaLimite(archivo, limite, sampleSize);

    BitmapFactory.Options opciones = new BitmapFactory.Options();
    opciones.inJustDecodeBounds = false;
    opciones.inDither = false;
    opciones.inSampleSize = sampleSize;
    opciones.inScaled = false;
    opciones.inPreferredConfig = Bitmap.Config.ARGB_8888;

    Bitmap bitmap = null;

    try {
      if(isCancelled()) return null; //Si el Task fue cancelado no continuar

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(archivo, ParcelFileDescriptor.MODE_READ_ONLY);
        // Renders at the page's size in points, so limite and sampleSize have no effect here.
        PdfRenderer pdfRenderer = new PdfRenderer(fileDescriptor);
        PdfRenderer.Page page = pdfRenderer.openPage(0);
        int height = page.getHeight();
        bitmap = Bitmap.createBitmap(page.getWidth(), height, Bitmap.Config.ARGB_8888);
        // A null clip and transform make the page fill the whole bitmap.
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // The page is closed before the renderer, which allows only one open page at a time.
        page.close();
        pdfRenderer.close();
      } else {
        bitmap  = BitmapFactory.decodeFile(archivo.getAbsolutePath(), opciones);
      }

      if (bitmap  == null) {
        Configuracion.v("No se pudo decodificar " + archivo.toString());
        FileUtils.deleteQuietly(archivo);
        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so nothing is shown.
        cancel(true);
      }
    }catch (OutOfMemoryError eMem){
      Configuracion.v("OutOfMemoryError Portada " + eMem);
    } catch (IOException e) {
      //Archivo corrupto, se borra
      Configuracion.v("IOException Portada " + e);
      FileUtils.deleteQuietly(archivo);
      cancel(true);
    }

    return bitmap;
  }

  @Override
  protected void onPostExecute(Bitmap bitmap) {
    if (bitmap != null) {
      ImageView imageView = referenciaVistaImagen.get();
      if (imageView != null) {
        // The rendered PDF page is fitted and centred on a white background, inside a try so a
        // view error is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          try {
            imageView.setImageDrawable(BitmapAutoreciclableDrawable.deBitmap(bitmap));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setBackgroundColor(Color.WHITE);
          } catch ( Exception e ) {
            e.printStackTrace();
          }
        } else {
          imageView.setImageDrawable(BitmapAutoreciclableDrawable.deBitmap(bitmap));
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            imageView.setBackgroundColor(Color.TRANSPARENT);
          }
        }
        ObjectAnimator.ofFloat(imageView, "alpha", 0.0f, 1.0f).setDuration(Configuracion.getInt(R.integer.duracion_media)).start();
      }
    }
    super.onPostExecute(bitmap);
  }



  /**
   * Reads bounds only; a file the decoder cannot read reports -1 sides, and the incoming value is
   * returned.
   */
  public static int sampleSizeParaLimite(File archivo, Point limite, int sampleSize){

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
   * Example for a 3000x4000 image and a 1080x1920 limit: size 1 fails since 4000/2=2000>1920, and
   * size 2 passes.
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
