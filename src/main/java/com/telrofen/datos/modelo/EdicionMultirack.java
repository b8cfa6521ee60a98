/*
 * Maps an edition row keyed by its edicion number, with a name, image fields and an orden value;
 * deleting it removes only its own row.
 */
package com.telrofen.datos.modelo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;

import java.sql.SQLException;

@DatabaseTable
public class EdicionMultirack extends DaoEnabledPlus<EdicionMultirack, Long> implements Comparable<EdicionMultirack> {
    /**
     * The primary key is the edition number from the data, not a generated id.
     */
    @DatabaseField(id = true)
    public long edicion;
    @DatabaseField
    public String nombre;
    @DatabaseField
    public String imagen;
    @DatabaseField
    public String imagenNewspaper;
    @DatabaseField
    public String imagenNewspaperIphone;
    @DatabaseField
    public long orden;
    @DatabaseField
    public String imagen_android;

    @Override
    public Long getId() {
        return edicion;
    }

    @Override
    public void borrar() throws SQLException {
        delete();
    }

    @Override
    public int compareTo(EdicionMultirack another) {
        return 0;
    }
}
