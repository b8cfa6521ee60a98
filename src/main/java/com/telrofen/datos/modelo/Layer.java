/*
 * Maps one layer of a page to a downloadable image. urlLayer joins the configured image base URL
 * with path, and pathLayer places the file in the storage folder for documento under the last name
 * component of path. listaDeRecursos pairs the two so that Pagina.listaDeRecursos can gather them
 * with the page's other resources.
 */
package com.telrofen.datos.modelo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.Configuracion;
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
import org.apache.commons.io.FilenameUtils;

@DatabaseTable
public class Layer extends DaoEnabledPlus<Layer, Long> {

    @DatabaseField(id = true) public long idLayer;
    @DatabaseField(foreign = true) public Pagina pagina;
    @DatabaseField public long documento;
    @DatabaseField public String path;
    @DatabaseField public String nombre;
    @DatabaseField public int orden;

    @Override
    public Long getId() {
        return idLayer;
    }

    @Override
    public void borrar() throws SQLException {
        delete();
    }

    public List<RecursoWeb> listaDeRecursos() {
        List<RecursoWeb> lista = new ArrayList<>();
        lista.add(new RecursoWeb(pathLayer(), urlLayer()));
        return lista;
    }

    public URL urlLayer() {
        try {
            return new URL(Configuracion.getURLBaseImagenes().concat(path));
        } catch (MalformedURLException e) {
            // A malformed concatenation yields null instead of throwing.
            return null;
        }
    }

    public File pathLayer() {
        // Only the final name of path is kept: img/p3/capa.png becomes capa.png inside the folder
        // for documento.
        return FileUtils.getFile(Almacenamiento.pathDocumento(documento), FilenameUtils.getName(path));
    }
}
