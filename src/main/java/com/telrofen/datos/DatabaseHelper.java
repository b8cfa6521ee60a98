/*
 * SQLite open helper for the publish88.db schema, shared as one lazily created instance that
 * DaoEnabledPlus and Database use to obtain DAOs. On a fresh install, onCreate builds one table
 * per entity class. On a version change, onUpgrade walks its steps in sequence, and each block
 * runs when the stored version is below its threshold, so an old database receives every later
 * step in order. deleteAll empties every table but keeps the schema.
 */
package com.telrofen.datos;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.telrofen.Configuracion;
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
import com.telrofen.nativo.R;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	
	private static final String NOMBRE_ESQUEMA = "publish88.db";
	/**
	 * Raising this number makes SQLite call onUpgrade with the stored and the new version.
	 */
	private static final int VERSION_ESQUEMA = 16;
	
	/**
	 * Order used for creating, dropping and emptying tables.
	 */
	private static final Class<?>[] clases = new Class[] {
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

	private static DatabaseHelper shared = null;
	public DatabaseHelper(Context context) {
		// Loads table configuration from the raw resource ormlite_config, which DatabaseConfigUtil
		// writes.
		super(context, NOMBRE_ESQUEMA, null, VERSION_ESQUEMA, R.raw.ormlite_config);
	}
	
	/**
	 * Instancia única compartida
	 * 
	 * @return
	 */
	static DatabaseHelper sharedHelper() {
		// Created on first use from Configuracion.appContext through OpenHelperManager, then
		// reused on later calls.
		if (shared == null) {
			shared = OpenHelperManager.getHelper(Configuracion.appContext, DatabaseHelper.class);
		}
		
		return shared;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource cs)
	{
		Configuracion.i("Creando base de datos");
		
		try {
			for (Class<?> clase: clases) {
				TableUtils.createTable(cs, clase);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// Wrapping the error in a RuntimeException makes a failed table creation abort opening
			// the database.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource cs, int versionAnterior, int versionActual)
	{
		Configuracion.i("Upgrade de base de datos");
		
		// Si no tenemos versión o la versión es anterior a la versión 2
		// droppeamos todas las tablas y las recreamos.
		
		if (versionAnterior < 2)
		{
			try {
				for (Class<?> clase: clases) {
					TableUtils.dropTable(cs, clase, true);	
					TableUtils.createTable(cs, clase);
				}
			} catch (SQLException e) {
				Configuracion.v("".concat(e.getMessage()));
			}		
			return;
		}
		
		// Updates a la versión 3
		if (versionAnterior < 3) {
			
			// Alter table para EdicionMultirack -> agrega campo imagen_android
			try {
				// Each step reaches its table through the shared helper's DAO and runs raw SQL. A
				// failing statement is logged and skips only the rest of its own try block, and
				// later steps still run.
				final Dao<EdicionMultirack, Long> g = DatabaseHelper.get(EdicionMultirack.class);
				
				String sql = 
						"ALTER TABLE `edicionmultirack` ADD COLUMN imagen_android STRING;";
				g.executeRaw(sql);
				sql =	"UPDATE `edicionmultirack` SET imagen_android = 0 WHERE edicion > 0;";
				
				g.updateRaw(sql);
			} catch (SQLException e) {
				Configuracion.v("".concat(e.getMessage()));
			}

			// Alter table para Pagina -> add campo actualización
			try {
				final Dao<Pagina, Long> g = DatabaseHelper.get(Pagina.class);
				
				String sql = "ALTER TABLE `pagina` ADD COLUMN actualizacionStr STRING;";
				g.executeRaw(sql);
				
				sql =	"UPDATE `pagina` SET actualizacionStr = 0 WHERE idPagina > 0;";
				g.updateRaw(sql);
			} catch (SQLException e) {
				Configuracion.v("".concat(e.getMessage()));
			}
		}

		// Updates a la versión 4
		if (versionAnterior < 4) {
			// Agregar tabla Avisos
			try {
				// IfNotExists lets this step succeed when the Aviso table is already present.
				TableUtils.createTableIfNotExists(cs, Aviso.class);
			} catch (SQLException e) {
				Configuracion.v("".concat(e.getMessage()));
			}

		}

		// Updates a la versión 5
		if (versionAnterior < 5) {
			try {
				final Dao<Pagina, Long> g = DatabaseHelper.get(Pagina.class);
				
				// Adds five section columns to pagina one at a time. If one ALTER fails, the ones
				// after it in this block are not run.
				String sql = "ALTER TABLE `pagina` ADD COLUMN pagSeccionId LONG;";
				g.executeRaw(sql);
				sql = "ALTER TABLE `pagina` ADD COLUMN pagSeccionNombre STRING;";
				g.executeRaw(sql);
				sql = "ALTER TABLE `pagina` ADD COLUMN pagSeccionOrden INT;";
				g.executeRaw(sql);	
				sql = "ALTER TABLE `pagina` ADD COLUMN pagSeccionTipo INT;";
				g.executeRaw(sql);
				sql = "ALTER TABLE `pagina` ADD COLUMN pagSeccionUrl STRING;";
				g.executeRaw(sql);
			} catch (SQLException e) {
				Configuracion.v("".concat(e.getMessage()));
			}			
		}
		
		// Updates a la versión 6
		if (versionAnterior < 6) {
			try {
				final Dao<Aviso, Long> g = DatabaseHelper.get(Aviso.class);
				
				String sql = "ALTER TABLE `aviso` ADD COLUMN seccionesStr STRING;";
				g.executeRaw(sql);
			} catch (SQLException e) {
				Configuracion.v("".concat(e.getMessage()));
			}			
		}  
		  
		// Updates a la versión 7
	    if (versionAnterior < 7) {
	   	 	try {
	   	 		final Dao<Documento, Long> g = DatabaseHelper.get(Documento.class);
	   	 		
	   	 		String sql = "ALTER TABLE `documento` ADD COLUMN tamañoDocumento LONG DEFAULT 0;";
	   	 		g.executeRaw(sql);
	   	 		sql =	"UPDATE `documento` SET tamañoDocumento = 0 WHERE idDocumento > 0;";
	   	 		g.updateRaw(sql);
	   	 		
	   	 		// Existing documents are marked with recursosCreados set to 1, while new rows
	   	 		// default to 0.
	   	 		sql = "ALTER TABLE `documento` ADD COLUMN recursosCreados BOOLEAN DEFAULT 0;";
	   	 		g.executeRaw(sql);
	   	 		sql =	"UPDATE `documento` SET recursosCreados = 1 WHERE idDocumento > 0;";
	   	 		g.updateRaw(sql);
		   	 } catch (SQLException e) {
				Configuracion.v("".concat(e.getMessage()));
			}
	    }
	    
	   	// A failure in any statement of the first try skips the rest of that try. The column drop
	   	// below has its own try, so it is attempted regardless.
	   	if (versionAnterior < 8) {
   	 		try {
   	 		   	final Dao<Documento, Long> g = DatabaseHelper.get(Documento.class);
   	 		   	String query = "ALTER TABLE `documento` ADD COLUMN tamañoDocumento LONG DEFAULT 0;";
   	 		   	g.executeRaw(query);

   	 		   	query = "ALTER TABLE `documento` ADD COLUMN recursosCreados BOOLEAN DEFAULT 0;";
   	 		   	g.executeRaw(query);
   	 		   	
   	 		   	final Dao<Portada, Long> gPor = DatabaseHelper.get(Portada.class);
   	 		   	query = "ALTER TABLE `portada` ADD COLUMN titulo_edicion_rack STRING;";
   	 		   	gPor.executeRaw(query);
   	 		} catch (SQLException e) {
				Configuracion.v("".concat(e.getMessage()));
			}
   	 		
   	 		try {
	   	 		final Dao<Documento, Long> g = DatabaseHelper.get(Documento.class);
	   	 		String query  = "ALTER TABLE `documento` DROP COLUMN tamanoDocumento;";
	   	 		g.executeRaw(query);
   	 		} catch (SQLException e) {
				Configuracion.v("".concat(e.getMessage()));
			}
	   	}
	   	
	    // From here on the conditions use <=. A stored version of 9 runs this block and each later
	    // one through the <= 13 block, five blocks in all.
	    if (versionAnterior <= 9) {
	      Configuracion.i("se updateo la base 9");
	   	 	try {
	   	 		final Dao<Portada, Long> gPor = DatabaseHelper.get(Portada.class);
	   	 		String query = "ALTER TABLE `portada` ADD COLUMN titulo_edicion_rack string;";
	   	 		gPor.executeRaw(query);
	   	 	} catch (SQLException e) {
     			Configuracion.v(e.getMessage());
	   	 	}
	    }
	    
	    if (versionAnterior <= 10) {
	      Configuracion.i("se updateo la base 10");
	   	 	try {
	   	 		final Dao<Portada, Long> query = DatabaseHelper.get(Portada.class);
	   	 		String sql = "ALTER TABLE `portada` ADD COLUMN privado BOOLEAN DEFAULT 0;";
	   	 		query.executeRaw(sql);
	   	 	} catch (SQLException e) {
     			Configuracion.v(e.getMessage());
	   	 	}
	    }
	   	
	    if (versionAnterior <= 11) {
	    	Configuracion.i("se updateo la base 11");
	    	try {
	    		final Dao<Aviso, Long> g = DatabaseHelper.get(Aviso.class);
	    		String sql = "ALTER TABLE aviso ADD COLUMN mostrarASuscriptor BOOLEAN DEFAULT 0;";
	    		g.executeRaw(sql);	    			
	    	} catch (SQLException e) {
	    		Configuracion.v(e.getMessage());
	    	}
	    }	    

	    if (versionAnterior <= 12) {
	      Configuracion.i("se updateo la base 12");
	    		try {
	    			final Dao<Elemento, Long> g = DatabaseHelper.get(Elemento.class);
	    			String sql = "ALTER TABLE elemento ADD COLUMN inetwork string;";
	    			g.executeRaw(sql);
	    		} catch (SQLException e) {
	    			Configuracion.v(e.getMessage());
	    		}
	    }

	    // Last step: the Item and Partida tables are created if absent. A stored version of 14 or
	    // 15 matches no block, so upgrading from those to 16 changes nothing.
	    if (versionAnterior <= 13) {
    		try {
    			TableUtils.createTableIfNotExists(cs, Item.class);
    			TableUtils.createTableIfNotExists(cs, Partida.class);
    		} catch (SQLException e) {
    			Configuracion.v(e.getMessage());
    		}
    	}
	}
	
	/**
	 * The generic bound limits lookups to DaoEnabledPlus entities. Every call goes through the
	 * shared instance, including calls made inside onUpgrade.
	 */
	public static <T extends DaoEnabledPlus<T, ID>, ID> Dao<T, ID> get(Class<T> clase) throws SQLException {	
		return sharedHelper().getDao(clase);
	}
	
	public void deleteAll() throws SQLException {
		Configuracion.i("Borrado de todas las tablas");
		
		for (Class<?> clase: clases) {
			Configuracion.i("Tabla borrada: " + clase);
			// Deletes every row of each table with an unconditioned delete builder, leaving tables
			// and columns in place. A failure on one table throws and leaves the tables after it
			// untouched.
			Dao<?, ?> tabla = getDao(clase);
			DeleteBuilder<?, ?> delete = tabla.deleteBuilder();
			delete.delete();
		}
	}

	/**
	 * Alternative constructor with a caller-chosen name and version and no config resource file.
	 */
	public DatabaseHelper(Context context, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, nombre, factory, version);
	}
}
