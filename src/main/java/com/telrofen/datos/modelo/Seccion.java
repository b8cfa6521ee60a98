/*
 * Stores a section record that pages point to, keyed by a fixed idSeccion with type, name, URL and
 * order columns; deleting it removes only its own row.
 */
package com.telrofen.datos.modelo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;

import java.sql.SQLException;

/**
 * Secciones ligadas a las {@link Pagina}s.
 */
@DatabaseTable
public class Seccion extends DaoEnabledPlus<Seccion, Long> {

    @DatabaseField(id = true) public long idSeccion;
    @DatabaseField public int tipo;
    @DatabaseField public String nombre;
    @DatabaseField public String url;
    @DatabaseField public int orden;

    @Override
    public Long getId() {
        return idSeccion;
    }

    @Override
    public void borrar() throws SQLException {
        delete();
    }
}
