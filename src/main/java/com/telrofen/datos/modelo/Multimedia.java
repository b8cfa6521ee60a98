/*
 * Describes a media item of an article and works out where it is fetched from and where it is
 * saved. urlArchivo completes relative addresses with the image base URL. pathArchivo derives a
 * local file name from that URL and caches it. listaDeRecursos offers the pair for download only
 * when the URL parses.
 */
package com.telrofen.datos.modelo;

import com.google.android.gms.common.util.Hex;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.Configuracion;
import com.telrofen.datos.DaoEnabledPlus;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.web.RecursoWeb;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Elemento multimedia contenido en un {@link Articulo}.
 */
@DatabaseTable
public class Multimedia extends DaoEnabledPlus<Multimedia, Long> {

    @DatabaseField(generatedId = true) public long idMultimedia;
    @DatabaseField(foreign = true) public Articulo articulo;
    @DatabaseField public long documento;
    @DatabaseField public String url;
    @DatabaseField public String caption;
    @DatabaseField public int tipo;

    /**
     * Cache filled by pathArchivo(); it carries no DatabaseField annotation, so it is not stored.
     */
    private File pathArchivo;

    @Override
    public Long getId() {
        return idMultimedia;
    }

    @Override
    public void borrar() throws SQLException {
        delete();
    }

    public List<RecursoWeb> listaDeRecursos() {
        List<RecursoWeb> lista = new ArrayList<>();
        URL urlArchivo = urlArchivo();
        File pathArchivo = pathArchivo();
        // A malformed URL leaves the list empty, so the item is skipped rather than downloaded.
        if (urlArchivo != null) lista.add(new RecursoWeb(pathArchivo, urlArchivo));

        return lista;
    }

    public URL urlArchivo () {

        // Las rutas relativas se completan con la URL base de imágenes
        if(!url.startsWith("http")) {
            // The completed address is written back into the url field. Later calls then find it
            // already absolute, as long as it now starts with http.
            url = Configuracion.getURLBaseImagenes() + url;
        }
        try {
           return new URL(url);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private String hash (String texto) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] messageDigest = digest.digest(texto.getBytes(StandardCharsets.UTF_8));
            return Hex.bytesToStringLowercase(messageDigest);
        } catch (Exception e) {
            // If MD5 is unavailable, falls back to the decimal String.hashCode of the text.
            return String.valueOf(texto.hashCode());
        }
    }

    public File pathArchivo() {
        if (pathArchivo != null) return pathArchivo;
        // The folder comes from the article's documento, not from this item's own documento field.
        File dirDocumento = Almacenamiento.pathDocumento(articulo.documento);
        URL urlArchivo =  urlArchivo();
        if (urlArchivo == null) return null;
        return pathArchivo = FileUtils.getFile(dirDocumento, "elemento_" + urlArchivo.toString().length() + "_" + hash(urlArchivo.getPath()));
    }
}
