/*
 * Maps an article row with ORMLite: a page reference, lazily loaded elements and multimedia, and
 * text fields. Both deletion and resource listing go through the multimedia collection.
 */
package com.telrofen.datos.modelo;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.utils.Callback;
import com.telrofen.web.RecursoWeb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable
public class Articulo extends DaoEnabledPlus<Articulo, Long> {

    /**
     * The key comes from the data, not the database, so it has to be set before the row is
     * created.
     */
    @DatabaseField(id = true)
    public long idArticulo;
    @DatabaseField(foreign = true)
    public Pagina pagina;
    /**
     * Lazy: ORMLite queries these child rows only when the collection is iterated.
     */
    @ForeignCollectionField(eager = false)
    public ForeignCollection<Elemento> elementos;
    @DatabaseField
    public String title;
    @DatabaseField
    public String created;
    @DatabaseField
    public String subhead;
    @DatabaseField
    public long documento;
    @DatabaseField
    public String fullText;
    @DatabaseField
    public String introText;
    @DatabaseField
    public String author;
    @ForeignCollectionField(eager = false)
    public ForeignCollection<Multimedia> multimedia;

    @Override
    public Long getId() {
        return idArticulo;
    }

    @Override
    public void borrar() throws SQLException {
        borrarLista(multimedia);
        delete();
    }

    public List<RecursoWeb> listaDeRecursos() {
        // Flattens each Multimedia's own resource list into one list, in iteration order.
        final List<RecursoWeb> lista = new ArrayList<>();
        DatabaseUtils.iterarCollecion(multimedia, new Callback<Multimedia>() {
            @Override
            public void callback(Multimedia multimedia) {
                lista.addAll(multimedia.listaDeRecursos());
            }
        });
        return lista;
    }

}
