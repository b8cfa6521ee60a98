/*
 * Represents one page of a document and collects everything that must be downloaded to show it.
 * borrar removes the page's elements, articles and layers before the page row itself.
 * listaDeRecursos returns the page image first, then each child's own resources, walking the three
 * foreign collections through DatabaseUtils.iterarCollecion. compareTo groups pages by orientation
 * so that vertical pages sort ahead of horizontal ones.
 */
package com.telrofen.datos.modelo;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.telrofen.Configuracion;
import com.telrofen.datos.DaoEnabledPlus;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Callback;
import com.telrofen.web.RecursoWeb;

import java.io.File;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

@DatabaseTable
public class Pagina extends DaoEnabledPlus<Pagina, Long> implements Comparable<Pagina>{

    @DatabaseField(id = true) public long idPagina;
    @DatabaseField(foreign = true) public Documento documento;
    @DatabaseField(foreign = true) public Seccion seccion;
    @DatabaseField public int numeroPagina;
    @DatabaseField public String path;
    @DatabaseField public Date actualizacion;
    @DatabaseField public String actualizacionStr;
    @DatabaseField public String orientacion;
    @DatabaseField public boolean privado;
    @DatabaseField public String thumbnail;
    @DatabaseField public BigDecimal cajon;
    @DatabaseField public long pagSeccionId;
    @DatabaseField public String pagSeccionNombre;
    @DatabaseField public String pagSeccionUrl;
    @DatabaseField public int pagSeccionTipo;
    @DatabaseField public int pagSeccionOrden;

    @ForeignCollectionField
    public ForeignCollection<Elemento> elementos;

    @ForeignCollectionField
    public ForeignCollection<Articulo> articulos;

    @ForeignCollectionField
    public ForeignCollection<Layer> layers;

    @Override
    public boolean equals(Object obj) {
        // Identity is the page id alone; every other field is ignored.
        return (obj instanceof Pagina) && (idPagina == ((Pagina) obj).idPagina);
    }

    @Override
    public Long getId() {
        return idPagina;
    }

    @Override
    public void borrar() throws SQLException {
        // Children are removed first so that no element, article or layer row is left pointing at
        // a deleted page.
        borrarLista(elementos);
        borrarLista(articulos);
        borrarLista(layers);

        delete();
    }

    public List<RecursoWeb> listaDeRecursos() {
        // Final so the anonymous callbacks below can append to it. The order is page image, then
        // elements, articles and layers.
        final List<RecursoWeb> lista = new ArrayList<>();
        File path = pathPagina();
        URL url = urlPagina();
        lista.add(new RecursoWeb(path, url));

        DatabaseUtils.iterarCollecion(elementos, new Callback<Elemento>() {
            @Override
            public void callback(Elemento elemento) {
                lista.addAll(elemento.listaDeRecursos());
            }
        });

        DatabaseUtils.iterarCollecion(articulos, new Callback<Articulo>() {
            @Override
            public void callback(Articulo articulo) {
                lista.addAll(articulo.listaDeRecursos());
            }
        });

        DatabaseUtils.iterarCollecion(layers, new Callback<Layer>() {
            @Override
            public void callback(Layer layer) {
                lista.addAll(layer.listaDeRecursos());
            }
        });

        return lista;
    }

    public URL urlPagina() {
        try {
            // The remote image adds .jpg to path, while pathPagina keeps the bare name: path
            // p/12/pag3 downloads from base + p/12/pag3.jpg into a file named pag3.
            return new URL(Configuracion.getURLBaseImagenes().concat(path).concat(".jpg"));
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public File pathPagina() {
        return FileUtils.getFile(Almacenamiento.pathDocumento(documento.idDocumento), FilenameUtils.getName(path));
    }

    public File pathPaginaDT() {
        // Locale.US keeps the digits ASCII; page id 55 with numeroPagina 3 gives dt_55_3.
        return FileUtils.getFile(Almacenamiento.pathDocumento(documento.idDocumento), String.format(Locale.US, "dt_%d_%d", idPagina, numeroPagina));
    }

    @Override
    public int compareTo(Pagina o) {

        // Equal orientations, ignoring case, tie. When the other page is V this one sorts after
        // it, and when it is H this one sorts before it. So an H page compared with a V page
        // returns 1, and V pages come first. Any other value ties.
        if (o.orientacion.equalsIgnoreCase(orientacion)) {
            return 0;
        } else if (o.orientacion.equalsIgnoreCase("V")) {
            return 1;
        } else if (o.orientacion.equalsIgnoreCase("H")) {
            return -1;
        }

        return 0;
    }
}
