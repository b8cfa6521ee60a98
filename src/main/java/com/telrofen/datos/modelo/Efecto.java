/*
 * Maps an effect row that belongs to a document, with a numeric type and a collection of
 * EfectoDato rows. The type number becomes a TipoEfecto through a linear lookup. listaDeRecursos
 * gathers the effect's own file, taken from the first dato's URL, plus each dato's file, all
 * stored under the document's directory.
 */
package com.telrofen.datos.modelo;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Callback;
import com.telrofen.web.RecursoWeb;

import java.io.File;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

@DatabaseTable
public class Efecto extends DaoEnabledPlus<Efecto, Long> {

    @DatabaseField(generatedId = true)
    public long idEfecto;

    /**
     * Foreign field: the column is documento_id, and a loaded row carries a Documento holding at
     * least its id, which pathEfecto reads.
     */
    @DatabaseField(foreign = true)
    public Documento documento;

    @DatabaseField
    public BigDecimal cajon;

    @DatabaseField
    public int tipo;

    @ForeignCollectionField
    public ForeignCollection<EfectoDato> datos;

    public enum TipoEfecto {
        INDEFINIDO(0),
        VIDEO(1), //Abrir un video
        GALLERY(2), //Abrir una galería de imagenes
        WEBSITE(3), //Abrir sitio web
        RSS(4), //Abrir rss feed
        MAPS(5), //Abrir google maps
        CALENDAR(6), //Abrir calendario
        DOUBLE_TRUCK(7), //Abrir doble página
        OPPOSITE_TRAY(8), //Ir a cajon opuesto
        STOP(9), //detener los efectos
        PLAY(10); //reproducir los efectos


        public final int tipo;

        TipoEfecto(int tipo) {
            this.tipo = tipo;
        }

        /**
         * Scans values() in order. A number with no constant, such as 11, falls back to INDEFINIDO
         * instead of failing.
         */
        public static TipoEfecto deTipo(int tipo) {
            for (TipoEfecto efecto : values()) {
                if (efecto.tipo == tipo) {
                    return efecto;
                }
            }
            return INDEFINIDO;
        }

    }

    @Override
    public String toString() {
        // Prints the cajon value and the type name, for example Efecto: 3   VIDEO for cajon 3 and
        // tipo 1.
        return String.format("Efecto: %s   %s", cajon, TipoEfecto.deTipo(tipo).name());
    }

    @Override
    public Long getId() {
        return idEfecto;
    }

    @Override
    public void borrar() throws SQLException {
        // The datos collection is passed to borrarLista before delete().
        borrarLista(datos);
        delete();
    }

    public List<RecursoWeb> listaDeRecursos() {
        final List<RecursoWeb> lista = new ArrayList<>();
        File destino = pathEfecto();
        URL fuente = urlEfecto();
        // The effect's own entry is added only when the first dato yields a parseable URL. The
        // datos' own entries follow either way.
        if (pathEfecto() != null && urlEfecto() != null) {
            lista.add(new RecursoWeb(destino, fuente));
        }
        DatabaseUtils.iterarCollecion(datos, new Callback<EfectoDato>() {
            @Override
            public void callback(EfectoDato efectoDato) {
                lista.addAll(efectoDato.listaDeRecursos());
            }
        });
        return lista;
    }

    public TipoEfecto tipo() {
        return TipoEfecto.deTipo(tipo);
    }

    public URL urlEfecto() {
        // Only the first dato carries the effect's URL
        CloseableIterator<EfectoDato> iterator = datos.closeableIterator();
        try {
            if (iterator.hasNext()) {
                try {
                    return new URL(iterator.next().url);
                } catch (MalformedURLException | IllegalStateException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return null;
        } finally {
            // Closing releases the database cursor behind the iterator, also when one of the early
            // returns above is taken.
            iterator.closeQuietly();
        }
    }

    public File pathEfecto() {
        // For idEfecto 42 the file is efecto_42 inside the document's directory.
        return FileUtils.getFile(Almacenamiento.pathDocumento(documento.idDocumento), "efecto_".concat(String.valueOf(idEfecto)));
    }

}
