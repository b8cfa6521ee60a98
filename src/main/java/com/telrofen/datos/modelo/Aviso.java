/*
 * Maps a notice row with size, content, link, date and section fields to an ORMLite table;
 * deleting it removes only its own row.
 */
package com.telrofen.datos.modelo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.datos.DaoEnabledPlus;

import java.sql.Date;
import java.sql.SQLException;

@DatabaseTable
public class Aviso extends DaoEnabledPlus<Aviso, Long> {
    /**
     * The key comes from the data, not from the database.
     */
    @DatabaseField(id = true)
    public long idAviso;
    @DatabaseField
    public int alto;
    @DatabaseField
    public int ancho;
    @DatabaseField
    public String url;
    @DatabaseField
    public String html;
    @DatabaseField
    public int tipo;
    @DatabaseField
    public String link;
    @DatabaseField
    public long secciones;
    /**
     * Each date is kept twice, as the received string and as a java.sql.Date column. Nothing here
     * converts one to the other, so the two agree only if the code filling the row sets both.
     */
    @DatabaseField
    public String fechaInicioStr;
    @DatabaseField
    public Date fechaInicio;
    @DatabaseField
    public String fechaFinStr;
    @DatabaseField
    public Date fechaFin;
    @DatabaseField
    public int autohide;
    @DatabaseField
    public int dispositivo;
    @DatabaseField
    public String seccionesStr;
    /**
     * New instances start true; when ORMLite loads a row, the stored value replaces it.
     */
    @DatabaseField
    public boolean mostrarASuscriptor = true;

    @Override
    public Long getId() {
        return idAviso;
    }

    @Override
    public void borrar() throws SQLException {
        delete();
    }

}
