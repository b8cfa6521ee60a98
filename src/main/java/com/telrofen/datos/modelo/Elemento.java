/*
 * Maps a page element row: its type, a bounding box in stored coordinates, link and media fields,
 * and an eagerly loaded collection of Item rows. zona scales the box by a configured factor and
 * caches it. The integer variants round that cached box, and zonaIntLayer scales it again for
 * layers. For downloads, getURL picks the media field that matches the element type, and
 * listaDeRecursos turns it into at most one target under the document's directory.
 */
package com.telrofen.datos.modelo;

import android.graphics.Rect;
import android.graphics.RectF;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.Configuracion;
import com.telrofen.datos.DaoEnabledPlus;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.web.RecursoWeb;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

@DatabaseTable
public class Elemento extends DaoEnabledPlus<Elemento, Long> {

    @DatabaseField(id = true)
    public long idElemento;
    @DatabaseField(foreign = true)
    public Layer layer;
    @DatabaseField(foreign = true)
    public Articulo articulo;
    @DatabaseField(foreign = true)
    public Pagina pagina;
    @DatabaseField
    public int tipoElemento;
    @DatabaseField
    public int orden;
    @DatabaseField
    public float top;
    @DatabaseField
    public float left;
    @DatabaseField
    public float right;
    @DatabaseField
    public float bottom;
    @DatabaseField
    public float width;
    @DatabaseField
    public float height;
    @DatabaseField
    public double latitud;
    @DatabaseField
    public double longitud;
    @DatabaseField
    public String url;
    @DatabaseField
    public String gotoPage;
    @DatabaseField
    public String phone;
    @DatabaseField
    public String videoURL;
    @DatabaseField
    public String audioURL;
    @DatabaseField
    public String email;
    @DatabaseField
    public String maps;
    @DatabaseField
    public String moreInfo;
    @DatabaseField
    public String inetwork;
    /**
     * A plain long, which Documento's bulk deletion matches on the documento column.
     */
    @DatabaseField
    public long documento;
    /**
     * Eager: the Item rows are loaded together with the element.
     */
    @ForeignCollectionField(eager = true)
    public ForeignCollection<Item> items;

    /**
     * Cached on the first call to zona(); not a database field. Later changes to the coordinates
     * or to the factor are not reflected.
     */
    private RectF zona = null;

    public RectF zona() {
        if (zona == null) {
            float factor = Configuracion.factorCoordenada();
            // With left 10 and factor 2 the left edge becomes 20. RectF takes left, top, right and
            // bottom in that order.
            zona = new RectF(left * factor, top * factor, right * factor, bottom * factor);
        }
        return zona;
    }

    public Rect zonaInt() {
        Rect zonaInt = new Rect();
        // RectF.round rounds each edge to the nearest integer, so 12.6 becomes 13. A new Rect is
        // returned on every call.
        zona().round(zonaInt);
        return zonaInt;
    }

    public Rect zonaIntLayer() {
        Rect zonaInt = new Rect();
        zona().round(zonaInt);
        float factor = Configuracion.factorLayer();
        // Compound assignment multiplies as float and then truncates back to int: 15 * 1.5 = 22.5
        // stores 22.
        zonaInt.left *= factor;
        zonaInt.right *= factor;
        zonaInt.top *= factor;
        zonaInt.bottom *= factor;
        return zonaInt;
    }

    public enum TipoElemento {
        INDEFINIDO(0, "desconocido"),
        TITULO(1, "titulo"),
        RESUMEN(2, "resumen"),
        ARTICULO(3, "articulo"),
        AUTOR(4, "autor"),
        PIEDEFOTO(5, "pie de foto"),
        IMAGEN(6, "imagen"),
        AUDIO(7, "audio", true),
        VIDEO(8, "video", true),
        VIDEO_YOUTUBE(9, "youtube"),
        GOTO_PAGE(10, "goto page"),
        FOTO_CREDITO(11, "foto credito"),
        CREDITO(12, "credito"),
        BALAZO(13, "balazo"),
        LINK(14, "link"),
        LLAMADA(15, "llamada"),
        CORREO(16, "correo"),
        MAPA(17, "mapa"),
        BARRA_DE_NAVEGACION(18, "barra de navegacion"),
        SUBTITULO(19, "subtitulo"),
        MORE_INFO(20, "more info"),
        TOPIC(21, "topic"),
        SCROLL(22, "scroll", true),
        SLIDER(23, "slider", true),
        LAYER_AREA(24, "layer area", true),
        GOTO_LAYER(25, "goto layer"),
        SLIDE_PROJECTOR(26, "slide projector", true),
        GALLERY(27, "gallery"),
        VIDEO_STREAMING(28, "video streaming"),
        ACTION_POINT(29, "action point"),
        T3D_VIEW(30, "3d view", true),
        PANORAMA_3D(31, "panorama 3d", true),
        PANORAMA_2D(32, "panorama 2d", true),
        AD(33, "ad", false),
        CONTINUA(34, "continua", false),
        ARROW(35, "arrow", false),
        HTML(36, "html", true),
        CARRITO(38, "carrito", false);

        public final int tipo;
        public final String nombre;
        public final boolean embebido;

        /**
         * embebido is true only for the types flagged true below; the two-argument constructor
         * leaves it false.
         */
        TipoElemento(int tipo, String nombre, boolean embebido) {
            this.tipo = tipo;
            this.nombre = nombre;
            this.embebido = embebido;
        }

        TipoElemento(int tipo, String nombre) {
            this(tipo, nombre, false);
        }

        /**
         * Linear scan. Numbers without a constant, such as 37, map to INDEFINIDO.
         */
        public static TipoElemento deTipo(int tipo) {
            for (TipoElemento elemento : values()) {
                if (elemento.tipo == tipo) {
                    return elemento;
                }
            }
            return INDEFINIDO;
        }

    }

    @Override
    public Long getId() {
        return idElemento;
    }

    @Override
    public void borrar() throws SQLException {
        // The eager items collection goes to borrarLista before delete().
        borrarLista(items);
        delete();
    }

    public List<RecursoWeb> listaDeRecursos() {
        final List<RecursoWeb> lista = new ArrayList<>();
        URL fuente = getURL();
        if (fuente != null) {
            File destino = getPath();
            lista.add(new RecursoWeb(destino, fuente));
        }
        return lista;
    }

    public URL getURL() {
        // Only the video, streaming video, audio and HTML types have a download URL. Every other
        // type, and any malformed URL, ends in null.
        switch (tipo()) {
            case VIDEO:
            case VIDEO_STREAMING:
                try {
                    return new URL(videoURL);
                } catch (MalformedURLException e) {
                    Configuracion.v("Mal url de video " + videoURL);
                }
                break;
            case AUDIO:
                try {
                    return new URL(audioURL);
                } catch (MalformedURLException e) {
                    Configuracion.v("Mal url de audio " + audioURL);
                }
                break;
            case HTML:
                // Only zipped HTML content is downloaded
                if (url != null && url.endsWith(".zip")) {
                    try {
                        return new URL(url);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                }

                break;
        }
        return null;
    }

    public File getPath() {
        // For idElemento 5 the target is elemento_5 in the document's directory.
        return FileUtils.getFile(Almacenamiento.pathDocumento(documento), "elemento_".concat(Long.toString(idElemento)));
    }

    public TipoElemento tipo() {
        return TipoElemento.deTipo(tipoElemento);
    }

}
