/*
 * Describes one rack row as parsed by Gson: its kind, texts, colors, links and numeric ids, with
 * accessors generated by Lombok. TipoRenglon links each kind to the view class that draws it and
 * to the integer code used in JSON.
 */
package com.telrofen.ui.rack.dinamico;

import com.google.gson.annotations.SerializedName;
import com.telrofen.ui.rack.dinamico.vistas.VistaEdicionUnica;
import com.telrofen.ui.rack.dinamico.vistas.VistaEmail;
import com.telrofen.ui.rack.dinamico.vistas.VistaPortadas;
import com.telrofen.ui.rack.dinamico.vistas.VistaPublicidad;
import com.telrofen.ui.rack.dinamico.vistas.VistaRedes;
import com.telrofen.ui.rack.dinamico.vistas.VistaTitulo;
import com.telrofen.ui.rack.dinamico.vistas.VistaUrl;

import java.util.List;

import lombok.Data;

@Data
public class RenglonRack {

    @Data
    public static class Link {

        private String url;
        private String text;
        private String image;
        private String textColor;
        private String backgroundColor;

    }

    public enum TipoRenglon {
        /**
         * The codes 1 to 7 are the values RenglonTypeAdapter reads and writes.
         */
        Texto(VistaTitulo.class, 1),
        Portadas(VistaPortadas.class, 2),
        EdicionUnica(VistaEdicionUnica.class, 3),
        Url(VistaUrl.class, 4),
        Redes(VistaRedes.class, 5),
        Email(VistaEmail.class, 6),
        Publicidad(VistaPublicidad.class, 7);

        public final Class vista;
        public final int tipo;

        TipoRenglon (Class vista, int tipoEntero) {
            this.vista = vista;
            this.tipo = tipoEntero;
        }

        /**
         * Searches values() in order; a code with no match, such as 9, returns null, so a parsed
         * row's tipo can be null.
         */
        public static TipoRenglon deTipo(int tipo) {
            for (TipoRenglon t : values()) {
                if (t.tipo == tipo)
                    return t;
            }
            return null;
        }
    }

    private TipoRenglon tipo;
    private String text;
    private int edicion;
    private long documento;
    private List<Link> links;
    private String email;
    private String image;
    /**
     * With the underscore naming policy, textColor already maps to text_color and adUnit to
     * ad_unit, but backgroundColor would map to background_color, so the key is named here.
     */
    @SerializedName("bg_color")
    private String backgroundColor;
    private String textColor;
    private String adUnit;
    /**
     * A hyphenated key can't come from the naming policy, so it is given explicitly.
     */
    @SerializedName("producto-and")
    private String producto;

}
