/*
 * Maps a row that ties a document id to a cajon number, and fetches that cajon's pages lazily
 * through Database.paginasDeCajonEnDocumento.
 */
package com.telrofen.datos.modelo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;
import com.telrofen.datos.Database;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

@DatabaseTable
public class Cajon extends DaoEnabledPlus<Cajon, Long> {
    @DatabaseField(generatedId = true)
    public long id;
    @DatabaseField
    public long idDocumento;
    @DatabaseField
    public BigDecimal idCajon;

    /**
     * Cache for paginas(), not a database field. The query runs on the first call and its list is
     * reused afterwards. A null result leaves the cache empty, so the query runs again on the next
     * call.
     */
    private List<Pagina> paginas = null;

    public List<Pagina> paginas() {
        if (paginas == null) {
            paginas = Database.paginasDeCajonEnDocumento(idDocumento, idCajon);
        }
        return paginas;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void borrar() throws SQLException {
        delete();
    }

}
