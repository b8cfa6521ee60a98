/*
 * Fetches the sticker list for one magazine id in the background, caches the raw JSON in the app
 * files directory, and then, on the UI thread, downloads each sticker's two image files.
 * doInBackground deletes the cached file when online, fetches the JSON through
 * Webservices.jsonDeStickersHTTPS, parses it and rewrites the cache. onPostExecute acts only when
 * online with a non-empty list: it can first wipe the first sticker's folder, and it then asks
 * Descargas for each file. An existing file is fetched again only over Wi-Fi, while a missing one
 * is fetched on any connection.
 */
package com.telrofen.web;

import android.os.AsyncTask;

import com.telrofen.Configuracion;
import com.telrofen.datos.ParserStickers;
import com.telrofen.datos.Sticker;
import com.telrofen.nativo.R;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Conectividad;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class TaskObtenerStickers extends AsyncTask<Void, Void, List<Sticker>>{

    private long idRevista;
    /**
     * When true, onPostExecute deletes the directory holding the first sticker's file, so the
     * files in it no longer exist and are all downloaded again.
     */
    private boolean actualizar;

    public TaskObtenerStickers(long idRevista, boolean actualizar){
        this.idRevista = idRevista;
        this.actualizar = actualizar;
    }


    @Override
    protected List<Sticker> doInBackground(Void... params) {
        // Cache location: the app files directory plus a file name taken from string resources.
        File file = new File(Almacenamiento.pathFiles(), Configuracion.getString(R.string.archivo_stickers));
        List<Sticker> stikers = new ArrayList<>();

        //Si existe borra el archivo si tiene conexion
        if(file.exists() && Conectividad.tieneInternet()){

            try {
                FileUtils.forceDelete(file);
            } catch (IOException e) {
                // A failed delete is only logged; the write below then overwrites the file anyway.
                Configuracion.v("Error al leer archivo de Stickeres {0}",
                        e.getLocalizedMessage());
            }
        }


        //Obtiene el JSON
        try{
            // Must run off the main thread, because jsonDeStickersHTTPS throws
            // NetworkOnMainThreadException otherwise. Any IOException here skips both the parse
            // and the cache write and leaves the list empty.
            String json = Webservices.jsonDeStickersHTTPS(idRevista);
            ParserStickers stickersReader = new ParserStickers();
            stickersReader.parsear(json);
            stikers.addAll(stickersReader.parsear(json));

            // The cache is rewritten only after parsing has returned, so it holds the most recent
            // response that parsed.
            IOUtils.write(json,new FileOutputStream(file), Charsets.UTF_8);

        } catch (FileNotFoundException e) {
            Configuracion.v("Error al abrir archivo de datos de Stickeres {0}",
                    e.getLocalizedMessage());
        } catch (IOException e) {
            Configuracion.v("Error al leer archivo de Stickeres {0}",
                    e.getLocalizedMessage());
        }
        // This method never returns null; on any I/O failure the list is empty, and onPostExecute
        // then does nothing.
        return stikers;
    }

    @Override
    protected void onPostExecute(List<Sticker> stickers) {
        super.onPostExecute(stickers);

        // Connectivity is checked again on the UI thread, because it can change after the
        // background work.
        if (Conectividad.tieneInternet() && stickers != null && !stickers.isEmpty()) {

            if(actualizar) {
                // The folder is the parent of the first sticker's path. For example, a path of
                // stickers/a.png removes the stickers directory recursively.
                File folder = new File(stickers.get(0).getPath().getParent());
                try {
                    if (folder.exists() && folder.isDirectory()) {
                        FileUtils.deleteDirectory(folder);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            for (Sticker sticker : stickers) {

                // An existing file is deleted and fetched again only over Wi-Fi; on other
                // connections it is kept. If the delete fails, the error is printed and the
                // download is still started.
                if(sticker.getPath().exists() && Conectividad.esPorWifi()){
                    try {
                        FileUtils.forceDelete(sticker.getPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    descargarSticker(sticker.getUrl(),sticker.getPath());
                }else if(!sticker.getPath().exists()){
                    descargarSticker(sticker.getUrl(),sticker.getPath());
                }

                // The same Wi-Fi rule applies to the second image, whose path and URL come from
                // getPathPT and getUrlPT.
                if(sticker.getPathPT().exists() && Conectividad.esPorWifi()){
                    try {
                        FileUtils.forceDelete(sticker.getPathPT());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    descargarSticker(sticker.getUrlPT(),sticker.getPathPT());
                }else if(!sticker.getPathPT().exists()){
                    descargarSticker(sticker.getUrlPT(),sticker.getPathPT());
                }
            }
        }
    }

    /**
     * Turns the URL string into a URL and hands it to Descargas. A malformed string is logged and
     * that file is skipped, and the listener logs only successful downloads.
     */
    private void descargarSticker(String urlSticker, File path) {
        try {
            Descargas.descargar(new URL(urlSticker), path, new DescargaListener(true) {
                @Override
                public void exito(URL origen) {
                    Configuracion.v("Sticker Descargado "+origen);
                }
            });
        } catch (MalformedURLException e) {
            Configuracion.v("Error url sticker ".concat(e.getMessage()));
        }
    }
}
