/*
 * Builds a side-by-side image of two pages in the background and returns the file it was saved to,
 * or null when a page is missing or writing fails. The result is cached at the left page's
 * pathPaginaDT, so an existing file is returned without decoding anything. When
 * Configuracion.tieneMinRam() is false, a class-wide lock makes these tasks build one image at a
 * time.
 */
package com.telrofen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;

import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Pagina;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DoblePagina extends AsyncTask<Void, Void, File> {

    /**
     * Static, so every instance shares the same lock.
     */
    private static Lock lock = new ReentrantLock();
    private Pagina izquierda, derecha;

    public DoblePagina(Pagina izquierda, Pagina derecha) {
        this.izquierda = izquierda;
        this.derecha = derecha;
    }

    @Override
    protected File doInBackground(Void... params) {

        // When tieneMinRam() is true, tasks skip the lock and may build pairs at the same time.
        if(Configuracion.tieneMinRam()){
            try {

                return crearPath(izquierda, derecha);

            } catch (IOException e) {
                e.printStackTrace();
            }

        }else{
            try {

                lock.lock();
                return crearPath(izquierda, derecha);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                lock.unlock();
            }

        }

        // Reached after an IOException in either branch.
        return null;
    }

    /**
     * Crea el path de doble página si no existe.
     *
     * @param izquierda Página izquierda
     * @param derecha Página derecha
     * @return El archivo de doble página, o null si falta alguna página
     * @throws java.io.IOException
     */
    private static File crearPath(Pagina izquierda, Pagina derecha) throws IOException, RuntimeException {
        // If either page is missing, the result is null and no file work is done.
        if (izquierda == null || derecha == null)
            return null;

        File pathDT = izquierda.pathPaginaDT();

        if (!pathDT.exists()) {
            try {

                File pi = izquierda.pathPagina();
                File pd = derecha.pathPagina();

                Bitmap bi = BitmapFactory.decodeFile(pi.getAbsolutePath());
                Bitmap bd = BitmapFactory.decodeFile(pd.getAbsolutePath());

                // si cualquier Bitmap es nulo devolver null, dejar que se
                // siga mirando en vista simple
                // pues viene una página faltando
                if (bi == null || bd == null)
                    return null;
                else {

                    // The canvas is as wide as both pages together and as tall as the left page,
                    // so two 600x800 pages give 1200x800; a taller right page is cut off at the
                    // bottom.
                    int ancho, alto;

                    if (bi.getWidth() > bd.getWidth()) {
                        ancho = bi.getWidth() + bd.getWidth();
                        alto = bi.getHeight();
                    } else {
                        ancho = bi.getWidth() + bd.getWidth();
                        alto = bi.getHeight();
                    }

                    Bitmap dble = Bitmap.createBitmap(ancho, alto, Bitmap.Config.ARGB_8888);

                    Canvas canvas = new Canvas(dble);

                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                    canvas.drawBitmap(bi, 0, 0, null);

                    // The right page starts at x equal to the left page width, directly beside it.
                    canvas.drawBitmap(bd, bi.getWidth(), 0, null);

                    pathDT = new File(izquierda.pathPaginaDT().getAbsolutePath());

                    OutputStream os = new FileOutputStream(pathDT);

                    // Saved as JPEG at quality 80; JPEG has no alpha channel, so the transparency
                    // cleared above is not kept.
                    dble.compress(Bitmap.CompressFormat.JPEG, 80, os);

                    os.flush();
                    os.close();

                    // Borrar todos estos
                    bi.recycle();
                    bd.recycle();
                    dble.recycle();

                    System.gc();
                    Runtime.getRuntime().gc();
                }

            } catch (NullPointerException e) {
                e.printStackTrace();

            } catch (OutOfMemoryError e){
                // On OutOfMemoryError nothing is written, yet pathDT is still returned, so callers
                // get a path that may not exist.
                Configuracion.v("Baja memoria VM Heap para crear Doble Pagina");
            }

        }

        return pathDT;

    }
}
