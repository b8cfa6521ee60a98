/*
 * Holds the catalog entry for one edition cover as TaskRecuperarCompras reads it. productoAndroid
 * is matched against purchase SKUs, and periodo decides whether a subscription covers the edition.
 * The cover has no files of its own to download, and equality rests on edition and modification
 * stamp rather than on idPortada.
 */
package com.telrofen.datos.modelo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;
import com.telrofen.web.RecursoWeb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class Portada extends DaoEnabledPlus<Portada, Long> {

    @DatabaseField(id = true) public long idPortada;
    @DatabaseField public long idEdicion;

    @DatabaseField public String periodoStr;
    @DatabaseField public String ruta;

    @DatabaseField public Date modificado;
    @DatabaseField public String modificadoStr;

    @DatabaseField public Date periodo;

    @DatabaseField public String producto;
    @DatabaseField public String productoAndroid;

    @DatabaseField public String titulo;
    @DatabaseField public String titulo_edicion_rack;

    @DatabaseField public boolean test;

    public Portada() {
    }

    @Override
    public Long getId() {
        return idPortada;
    }

    @Override
    public void borrar() throws SQLException {
        delete();
    }

    public List<RecursoWeb> listaDeRecursos() {
        // Returns a fresh empty list on each call, so callers may add to it.
        return new ArrayList<>();
    }

    /**
     * true si idEdicion y modificadoStr coinciden.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if ((obj instanceof Portada)) {
            Portada portada = (Portada) obj;
            // Two rows with different idPortada but the same edition and modificadoStr compare
            // equal.
            return portada.idEdicion == idEdicion && portada.modificadoStr.equals(modificadoStr);
        } else {
            return false;
        }
    }
}
