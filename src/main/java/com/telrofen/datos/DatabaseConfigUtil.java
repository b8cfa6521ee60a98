/*
 * Command-line tool that writes the ORMLite table configuration for the entity classes into the
 * raw resource that DatabaseHelper loads as R.raw.ormlite_config. Table setup at runtime reads
 * that file.
 */
package com.telrofen.datos;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Aviso;
import com.telrofen.datos.modelo.Cajon;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.EdicionMultirack;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.EfectoDato;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Item;
import com.telrofen.datos.modelo.Layer;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.datos.modelo.Partida;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.datos.modelo.Seccion;

import java.io.File;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

	/**
	 * Same fifteen classes, in the same order, as DatabaseHelper's table list; keep both lists in
	 * step when adding an entity.
	 */
	private static final Class<?>[] classes = new Class[] {
			Portada.class,
			Articulo.class,
			Aviso.class,
			Cajon.class,
			Documento.class,
			EdicionMultirack.class,
			Efecto.class,
			EfectoDato.class,
			Elemento.class,
			Layer.class,
			Multimedia.class,
			Pagina.class,
			Seccion.class,
			Item.class,
			Partida.class,
	};

	/**
	 * Run the config util.
	 */
	public static void main(String[] args) throws Exception {
		// The path is relative to the working directory the tool is run from.
		writeConfigFile(new File("Publish88/res/raw/ormlite_config.txt"), classes);
	}
}
