/*
 * Maps an item row tied to a document and an element, with a title, price, description and sku;
 * deleting it removes only its row.
 */
package com.telrofen.datos.modelo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;

import java.math.BigDecimal;
import java.sql.SQLException;

@DatabaseTable
public class Item extends DaoEnabledPlus<Item, Long> {

    /**
     * The database generates this key; getId returns the id column taken from the data instead.
     */
    @DatabaseField(generatedId = true)
    public long idGenerado;

    @DatabaseField
    public long id;

    @DatabaseField(foreign = true)
    public Documento documento;

    @DatabaseField(foreign = true)
    public Elemento elemento;

    @DatabaseField
    public String titulo;

    @DatabaseField
    public BigDecimal precio;

    @DatabaseField
    public String descripcion;

    @DatabaseField
    public String sku;

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void borrar() throws SQLException {
        delete();
    }
}
