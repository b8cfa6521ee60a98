/*
 * Maps a document row and drives its downloads and deletion. listaDeRecursos collects the files of
 * every page and effect. descargar queues each of them under one group name and reports progress
 * through a shared counter. borrar removes the document's directory, then the rows of each
 * dependent table, and finally its own row. borrarRegistroDB runs most of those row deletions but
 * leaves the files and the Item and Partida tables alone.
 */
package com.telrofen.datos.modelo;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.Configuracion;
import com.telrofen.datos.DaoEnabledPlus;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Callback;
import com.telrofen.utils.Progreso;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;
import com.telrofen.web.RecursoWeb;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;

@DatabaseTable
public class Documento extends DaoEnabledPlus<Documento, Long> {

    /**
     * The key comes from the data and is also used for the storage directory and the download
     * group name.
     */
    @DatabaseField(id = true)
    public long idDocumento;
    @DatabaseField
    public boolean test;
    @DatabaseField
    public boolean recursosCompletos;
    @DatabaseField
    public boolean recursosCreados;
    @DatabaseField
    public String titulo_edicion_rack;
    @DatabaseField
    public String fechaModificacionStr;
    @DatabaseField
    public long tamañoDocumento;
    @DatabaseField
    public Date fechaModificacion;
    @DatabaseField
    public String periodoStr;
    @DatabaseField
    public Date periodo;
    /**
     * Lazy collections: the child rows are queried when iterated, which listaDeRecursos does for
     * paginas and efectos.
     */
    @ForeignCollectionField(eager = false)
    public ForeignCollection<Pagina> paginas;
    @ForeignCollectionField(eager = false)
    public ForeignCollection<Efecto> efectos;
    @ForeignCollectionField
    public ForeignCollection<Partida> partidas;

    @Override
    public Long getId() {
        return idDocumento;
    }

    public List<RecursoWeb> listaDeRecursos() {
        final List<RecursoWeb> lista = new ArrayList<>();
        // Page resources come before effect resources. Each child builds its own list, and the
        // lists are appended in iteration order.
        DatabaseUtils.iterarCollecion(paginas, new Callback<Pagina>() {
            @Override
            public void callback(Pagina pagina) {
                lista.addAll(pagina.listaDeRecursos());
            }
        });
        DatabaseUtils.iterarCollecion(efectos, new Callback<Efecto>() {
            @Override
            public void callback(Efecto efecto) {
                lista.addAll(efecto.listaDeRecursos());
            }
        });
        return lista;
    }

    @Override
    public void borrar() throws SQLException {
        File ejemplar = Almacenamiento.pathDocumento(idDocumento);
        // A failed directory removal is only printed, and the row deletions still run. Commons IO
        // returns quietly when the directory does not exist.
        try {
            FileUtils.deleteDirectory(ejemplar);
        } catch (IOException e) {
            e.printStackTrace();
        }


        // Pagina, Efecto, Item and Partida are matched on documento_id, the column ORMLite creates
        // for a foreign field named documento, as Efecto and Item declare. The tables in between
        // use a plain documento column, the long field that EfectoDato, Elemento and Articulo
        // hold.
        DeleteBuilder builder = DatabaseHelper.get(Pagina.class).deleteBuilder();
        builder.where().eq("documento_id", idDocumento);
        builder.delete();

        builder = DatabaseHelper.get(Efecto.class).deleteBuilder();
        builder.where().eq("documento_id", idDocumento);
        builder.delete();

        //Dinamicas
        builder = DatabaseHelper.get(EfectoDato.class).deleteBuilder();
        builder.where().eq("documento", idDocumento);
        builder.delete();

        builder = DatabaseHelper.get(Elemento.class).deleteBuilder();
        builder.where().eq("documento", idDocumento);
        builder.delete();

        builder = DatabaseHelper.get(Layer.class).deleteBuilder();
        builder.where().eq("documento", idDocumento);
        builder.delete();

        builder = DatabaseHelper.get(Articulo.class).deleteBuilder();
        builder.where().eq("documento", idDocumento);
        builder.delete();

        builder = DatabaseHelper.get(Multimedia.class).deleteBuilder();
        builder.where().eq("documento", idDocumento);
        builder.delete();
        //Fin Dinamicas

        builder = DatabaseHelper.get(Item.class).deleteBuilder();
        builder.where().eq("documento_id", idDocumento);
        builder.delete();

        builder = DatabaseHelper.get(Partida.class).deleteBuilder();
        builder.where().eq("documento_id", idDocumento);
        builder.delete();
        // The document's own row goes last, after every table filtered by its id.
        delete();

        Configuracion.v("Termina borrado Ejemplar");
    }

    /**
     * Performs the same database deletions as borrar except Item and Partida, and leaves the files
     * on disk in place.
     */
    public void borrarRegistroDB() throws SQLException {

        DeleteBuilder builder = DatabaseHelper.get(Pagina.class).deleteBuilder();
        builder.where().eq("documento_id", idDocumento);
        builder.delete();

        builder = DatabaseHelper.get(Efecto.class).deleteBuilder();
        builder.where().eq("documento_id", idDocumento);
        builder.delete();

        //Dinamicas
        builder = DatabaseHelper.get(EfectoDato.class).deleteBuilder();
        builder.where().eq("documento", idDocumento);
        builder.delete();

        builder = DatabaseHelper.get(Elemento.class).deleteBuilder();
        builder.where().eq("documento", idDocumento);
        builder.delete();

        builder = DatabaseHelper.get(Layer.class).deleteBuilder();
        builder.where().eq("documento", idDocumento);
        builder.delete();

        builder = DatabaseHelper.get(Articulo.class).deleteBuilder();
        builder.where().eq("documento", idDocumento);
        builder.delete();

        builder = DatabaseHelper.get(Multimedia.class).deleteBuilder();
        builder.where().eq("documento", idDocumento);
        builder.delete();
        //Fin Dinamicas
        delete();
        Configuracion.v("Documento Borrado");
    }

    public void descargar(final Callback<Progreso> callback) {
        final List<RecursoWeb> lista = listaDeRecursos();
        // With an empty list no download starts, so the callback is never invoked and the division
        // in notificar never runs.
        final int total = lista.size();

        final AtomicInteger progreso = new AtomicInteger(0);

        // Success and failure both advance the count, so progress reaches 100 once every queued
        // resource has reported, whatever its outcome.
        DescargaListener listener = new DescargaListener(true) {
            @Override
            public void exito(URL url) {
                notificar();
            }

            @Override
            public void fracaso(URL url, String error) {
                notificar();
            }

            private void notificar() {
                if (callback != null) {
                    // The atomic increment gives each report its own count even if reports
                    // overlap. With a null callback the count does not advance at all.
                    int p = progreso.incrementAndGet();
                    // Percentage as a float: 3 of 12 reported gives 3 * 100 / 12 = 25.0.
                    callback.callback(new Progreso((float) p * 100 / total, total, p));
                }
            }
        };

        // All downloads share one group name, computed once.
        String grupo = grupoDescarga();
        for (RecursoWeb recurso : lista) {
            Descargas.descargar(recurso.getFuente(), recurso.getDestino(), listener, grupo);
        }
    }

    public String grupoDescarga() {
        // For idDocumento 15 this yields DOCUMENTO-15.
        return "DOCUMENTO-".concat(String.valueOf(this.idDocumento));
    }
}
