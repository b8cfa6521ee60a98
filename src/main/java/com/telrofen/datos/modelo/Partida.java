package com.telrofen.datos.modelo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;

import java.sql.SQLException;

@DatabaseTable
public class Partida extends DaoEnabledPlus<Partida, Integer> {

    @DatabaseField(generatedId = true) public Integer id;
    @DatabaseField(foreign = true) public Documento documento;
    /**
     * Auto-refresh loads the full Item when a Partida is read, whereas documento arrives with only
     * its id set.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true) public Item item;
    @DatabaseField public Integer cantidad;

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public void borrar() throws SQLException {
        delete();
    }
}
