/*
 * Maps one data entry of an effect, holding a URL, an order and text. It turns its URL into a
 * single download target named after its generated id, under the document's directory.
 */
package com.telrofen.datos.modelo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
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
public class EfectoDato extends DaoEnabledPlus<EfectoDato, Long> {

    @DatabaseField(generatedId = true)
    public long id;

    /**
     * This is a plain long rather than a foreign field, so Documento's bulk deletion filters this
     * table on the documento column.
     */
    @DatabaseField
    public long documento;

    @DatabaseField(foreign = true)
    public Efecto efecto;

    @DatabaseField
    public String url;

    @DatabaseField
    public int orden;

    @DatabaseField
    public String texto;


    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void borrar() throws SQLException {
        delete();
    }

    public List<RecursoWeb> listaDeRecursos() {
        final List<RecursoWeb> lista = new ArrayList<>();
        URL fuente = getURL();
        // An unparseable URL makes getURL return null, which gives an empty list instead of an
        // entry.
        if (fuente != null) {
            File destino = getPath();
            lista.add(new RecursoWeb(destino, fuente));
        }
        return lista;
    }

    public URL getURL() {
        try {
            return new URL(this.url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    public File getPath() {
        // For id 7 the file is efecto_dato_7 in the document's directory.
        return FileUtils.getFile(Almacenamiento.pathDocumento(documento), "efecto_dato_".concat(Long.toString(id)));
    }

    public Efecto.TipoEfecto tipo() {
        // Delegates to the owning effect's tipo field.
        return efecto.tipo();
    }
}
