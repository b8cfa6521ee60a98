/*
 * Static query helpers over the ORMLite DAOs. They parse XML into Documento or Portada objects
 * with SAX handlers, and read portadas, páginas, cajones, elementos and partidas by edition or
 * document id. Portadas are linked to documents by equal ids, both in the downloaded-only filter
 * and in productoDeDocumento. The página, cajón, elemento and partida helpers catch SQLException,
 * log it through Configuracion and return an empty list, null or 0. The portada and documento
 * lookups let the exception propagate.
 */
package com.telrofen.datos;

import android.util.Xml;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.datos.modelo.Partida;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.nativo.R;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.SAXException;

public class Database {
	public static Documento documentoDeXML(Reader reader) throws IOException, SAXException
	{
		ParserDocumento parser = new ParserDocumento();
		// The handler is filled during the parse, and the reader is closed here once parsing
		// returns. The documento built by the handler is then returned.
		Xml.parse(reader, parser);
		reader.close();
		
		return parser.getDocumento();
	}

	public static Documento documentoDeXML(String xml) throws SAXException {
		try {
			return documentoDeXML(new StringReader(xml));
		} catch (IOException e) {
			return null;
		}
	}

	public static Documento documentoConId(long id) throws SQLException {
		return DatabaseHelper.get(Documento.class).queryForId(id);
	}

	public static List<Portada> portadasDeXML(Reader reader, boolean test) throws IOException, SAXException
	{
		ParserPortadas parser = new ParserPortadas();
		// The test flag is handed to the handler before parsing starts.
		parser.setTest(test);
		Xml.parse(reader, parser);
		reader.close();
		
		return parser.getPortadas();		
	}
	
	public static List<Portada> portadasDeXML(String xml, boolean test) throws IOException, SAXException
	{
		return portadasDeXML(new StringReader(xml), test);
	}

	/**
	 * Método que cuenta las portadas de una edición
	 * 
	 * @param	idEdicion	id de la edición.	 
	 * @return Cantidad de portadas que contiene la edición.
	 * @throws SQLException
	 */
	public static long cuentaPortadas(long idEdicion) throws SQLException {
		final Dao<Portada, Long> daoPortadas = DatabaseHelper.get(Portada.class);
		final QueryBuilder<Portada, Long> builder = daoPortadas.queryBuilder();

		Where where = builder.where();
		where.eq("idEdicion", idEdicion);

		// Counts rows whose idEdicion matches, with no test-mode filter, unlike portadas.
		return where.countOf();
	}
	
	/**
	 * Devuelve todas las portadas de una edición
	 * - Devolverá solo las portadas que se hayan definido como TEST si
	 *   se ha seteado el preference PREF_MODO_TEST como true 
	 * 
	 * @param idEdicion
	 * @return Lista de portadas
	 * @throws SQLException
	 */
	public static List<Portada> portadas(long idEdicion, boolean ascendiente, long offset, long limite, boolean soloDescargadas) throws SQLException
	{
		final Dao<Portada, Long> daoPortadas = DatabaseHelper.get(Portada.class);
		final QueryBuilder<Portada, Long> builder = daoPortadas.queryBuilder();
		
		Where where = builder.where();
		where.eq("idEdicion", idEdicion);
        where.and().eq("test",  Configuracion.getPreferenciaBoolean(R.string.pref_modo_test, false));
		
        if (soloDescargadas) {
        	// Subquery of every idDocumento. A portada counts as downloaded when a documento with
        	// the same id exists.
        	final QueryBuilder<Documento, Long> documentoJoin = DatabaseHelper.get(Documento.class).queryBuilder();
        	documentoJoin.selectColumns("idDocumento");
        	
        	where.and().in("idPortada", documentoJoin);
        }
        
        builder.setWhere(where);
    	builder.offset(offset);
    	// Offset and limit apply after ordering by periodo. For example, offset 0 and limit 10
    	// with ascendiente true gives the ten earliest portadas.
    	builder.limit(limite);
        
        List<Portada> portadas = builder.orderBy("periodo", ascendiente).query();

        // Only unfiltered queries record their first result as the primer portada, whatever the
        // offset; portadasMias leaves it unchanged.
        if (!soloDescargadas) {
	        if (portadas.size() > 0) {
	        	Configuracion.setPrimerPortada(portadas.get(0).idPortada);
	        }
        }
        
		return portadas;
	}

	public static List<Portada> portadas(long idEdicion, boolean ascendiente) throws SQLException
	{
		// Long.MAX_VALUE as the limit means no practical limit, and this call also updates the
		// primer portada.
		return portadas(idEdicion, ascendiente, 0, Long.MAX_VALUE, false);
	}
	
    /**
     * Retorna la primera camada de portadas (en orden ascendente) para su carga en rack
     */
    public static List<Portada> portadasAscendientes(long idEdicion) throws SQLException
    {
         // The page size comes from the integer resource portadas_en_rack.
         return portadas(idEdicion, true, 0, Configuracion.appContext.getResources().getInteger(R.integer.portadas_en_rack), false);
    }

    /**
     * Retorna la primera camada de portadas (en orden descendente) para su carga en rack
     */
    public static List<Portada> portadasDescendientes(long idEdicion) throws SQLException
    {
         return portadas(idEdicion, false, 0, Configuracion.appContext.getResources().getInteger(R.integer.portadas_en_rack), false);
    }

    /**
     * Retorna portadas descargadas
     */
    public static List<Portada> portadasMias(long idEdicion) throws SQLException
    {
         // Descending and downloaded only; the limit is Integer.MAX_VALUE widened to long.
         return portadas(idEdicion, false, 0, Integer.MAX_VALUE, true);
    }
    
    /**
     * Devuelve los números de cajón de las páginas de un documento
     * 
     * @param idDocumento
     * @return
     */
    public static List<BigDecimal> cajonesDeDocumento(long idDocumento) {
    	List<BigDecimal> cajones = new ArrayList<BigDecimal>();
    	
    	try {
			final Dao<Pagina, Long> g = DatabaseHelper.get(Pagina.class);
		   	final QueryBuilder<Pagina, Long> query = g.queryBuilder();
		   	
		   	// Selects the distinct cajon values of the document's páginas. The SQL runs raw so
		   	// each value can be read back as a BigDecimal.
		   	query.distinct().selectColumns("cajon").where().eq("documento_id", idDocumento);
	    	GenericRawResults<Object[]> results = g.queryRaw(query.prepareStatementString(), new DataType[] { DataType.BIG_DECIMAL });
	
	    	CloseableIterator<Object[]> iterator = results.closeableIterator();
	    	try {
				while (iterator.hasNext()) {
				    Object[] resultArray = iterator.next();
				    cajones.add((BigDecimal) resultArray[0]);
				}
	    	} finally {
				// Both the iterator and the raw results are closed even if reading fails.
				iterator.closeQuietly();
				results.close();
	    	}
		} catch (SQLException e) {
			// On error, the values read so far are returned, possibly none.
			Configuracion.v("Error obteniendo cajones de documento", e);
		}

    	return cajones;
    }
    
    /**
     * Devuelve las páginas de un documento pertenecientes a determinado cajón.
     * 
     * @param idDocumento
     * @param cajon
     * @return
     */
	public static List<Pagina> paginasDeCajonEnDocumento(long idDocumento, BigDecimal cajon)
    {
    	
    	List<Pagina> paginas = new ArrayList<Pagina>();
    	
    	try {
    		final Dao<Pagina, Long> g = DatabaseHelper.get(Pagina.class);
    		// Matches documento_id and the exact BigDecimal cajón; on error an empty list is
    		// returned.
    		paginas.addAll( g.queryBuilder().where().eq("documento_id", Long.valueOf(idDocumento)).and().eq("cajon", cajon).query() );
    	} catch (SQLException e) {
    		Configuracion.v("Error obteniendo paginas de cajon", e);
    	}
    	
    	return paginas;
    }

    public static Pagina paginaDocumento(long idDocumento, int numeroPag)
    {
    	try {
    		final Dao<Pagina, Long> g = DatabaseHelper.get(Pagina.class);
    		// Takes the first match. When no page has that number, get(0) throws
    		// IndexOutOfBoundsException, which is caught, so the method returns null.
    		return g.queryBuilder().where().eq("documento_id", Long.valueOf(idDocumento)).and().eq("numeroPagina", numeroPag).query().get(0);
    	} catch (SQLException | IndexOutOfBoundsException e) {
    		Configuracion.v("Error obteniendo pagina", e);
    	}
    	
    	return null;
    }

    public static String productoDeDocumento(long idDocumento) throws SQLException
    {
        // Looks up the Portada whose id equals the document id, and returns null when none exists.
        Portada portada = DatabaseHelper.get(Portada.class).queryForId(idDocumento);
        if (portada != null) return portada.productoAndroid;
        
        return null;
    }

    public static List<Elemento> elementosDeDocumento(long idDocumento) {
    	List<Elemento> items = new ArrayList<Elemento>();
    	
		try {
			final Dao<Elemento, Long> elementoDao = DatabaseHelper.get(Elemento.class);
			// Filters on the column named documento, not documento_id as in the página and partida
			// queries.
			items.addAll( elementoDao.queryBuilder().where().eq("documento", Long.valueOf(idDocumento)).query() );
		} catch (SQLException e) {
    		Configuracion.v("Error obteniendo elementos de documento", e);
		}
		
		return items;
    }
    
    public static long contarPartidasDeDocumento(long idDocumento) {
    	long cuenta = 0;
    	
		try {
			final Dao<Partida, Integer> partidaDao = DatabaseHelper.get(Partida.class);
			List<Partida> lista = partidaDao.queryBuilder().where().eq("documento_id", idDocumento).query();
			
			for (Partida par : lista) {
				// Adds up each partida's cantidad as an int, for example cantidades 2 and 3 give
				// 5. Any SQLException gives 0.
				cuenta += par.cantidad.intValue();
			}
		} catch (SQLException e) {
    		Configuracion.v("Error al obtener cuenta de partidas", e);
    		return 0;
		}

		return cuenta;
    }

    public static List<Partida> partidasDeDocumento(long idDocumento) {
		try {
			final Dao<Partida, Integer> partidaDao = DatabaseHelper.get(Partida.class);
			return partidaDao.queryBuilder().where().eq("documento_id", idDocumento).query();
		} catch (SQLException e) {
    		Configuracion.v("Error al obtener cuenta de partidas", e);
    		// On error, returns Collections.emptyList, which cannot be modified.
    		return Collections.emptyList();
		}
    }

}
