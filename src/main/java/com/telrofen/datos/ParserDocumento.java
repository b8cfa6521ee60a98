/*
 * Reads a document's XML with SAX into in-memory pages, elements, articles, layers, sections and
 * effects, then writes them all to the database when parsing ends. startElement creates each
 * object and reads its attributes, characters buffers text, and endElement assigns that text to
 * whichever current object (pagina, elemento, articulo) is open. Links between objects are held as
 * ids in maps keyed by the object, because the rows they point to are not saved yet. endDocument
 * saves the documento, then resolves those ids and inserts everything else in one batch. It does
 * this only when no error element was read.
 */
package com.telrofen.datos;

import android.webkit.URLUtil;

import com.j256.ormlite.dao.Dao;
import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Cajon;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.EfectoDato;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Item;
import com.telrofen.datos.modelo.Layer;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.datos.modelo.Seccion;
import com.telrofen.utils.NumberUtils;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ParserDocumento extends DefaultHandler {
	
	// Flujo XML
	private Stack<StringBuilder> textos = new Stack<StringBuilder>();
	/**
	 * Parallel to textos: holds the names of all open elements, innermost on top, so a name can be
	 * checked against its ancestors.
	 */
	private Stack<String> elementosXML = new Stack<String>();

	// Objetos transientes utilizados durante el procesamiento del XML
	private Documento documento = new Documento();
	/**
	 * The object each open element is filling; set on its start tag and cleared on its end tag, so
	 * child text is assigned only while it is open.
	 */
	private Pagina pagina = null;
	private Elemento elemento = null;
	private Layer layer = null;
	private Articulo articulo = null;
	private Efecto efecto = null;
	/**
	 * Text of the error and codigo_error elements; a non-null error makes endDocument skip saving.
	 */
	private String	error = null,
					codigoError = null;

	/**
	 * Every object read, in document order; endDocument inserts them from these lists.
	 */
	private List<Pagina> paginas = new ArrayList<Pagina>();
	private List<Elemento> elementos = new ArrayList<Elemento>();
	private List<Articulo> articulos = new ArrayList<Articulo>();
	private List<Layer> layers = new ArrayList<Layer>();
	private List<Efecto> efectos = new ArrayList<Efecto>();
	private List<Seccion> secciones = new ArrayList<Seccion>();
	
	/**
	 * Ids of related rows, keyed by the object that refers to them, resolved into objects in
	 * endDocument.
	 */
	private Map<Pagina, Long> paginaSeccion = new HashMap<Pagina, Long>();
	private Map<Elemento, Long> elementoLayer 	= new HashMap<Elemento, Long>();
	private Map<Elemento, Long> elementoPagina 	= new HashMap<Elemento, Long>();
	private Map<Elemento, Long> elementoArticulo= new HashMap<Elemento, Long>();
	private Map<Layer, Long> layerPagina 		= new HashMap<Layer, Long>();
	/**
	 * Filled only in endDocument, mapping an article id to the page id of an element that refers
	 * to it.
	 */
	private Map<Long, Long> idArticuloAidPagina = new HashMap<Long, Long>();

	/**
	 * Sub-records of each effect; the list is created when the efecto opens, so an efecto_dato
	 * must be nested inside an efecto.
	 */
	private Map<Efecto, List<EfectoDato>> datosDeEfecto = new HashMap<Efecto, List<EfectoDato>>();
	/**
	 * An element gets a key only when it has an items child; item tags are collected only for such
	 * an element.
	 */
	private Map<Elemento, List<Item>> itemsDeElemento 	= new HashMap<>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		// Pushed before the checks below, so contains() sees this element as well as its
		// ancestors.
		elementosXML.push(localName);
		textos.push(new StringBuilder());
		
		if("documento".equals(localName)) {

			// True only when the attribute is exactly "1"; a missing attribute gives false.
			documento.test = "1".equals(attributes.getValue("test"));
		
		} else if("pagina".equals(localName)) {

			pagina = new Pagina();
			paginas.add(pagina);
			// The raw string is kept even if the date parse below fails, in which case
			// actualizacion stays unset.
			pagina.actualizacionStr = attributes.getValue("actualizacion");
			try {
				pagina.actualizacion = Configuracion.formatoFechaHoraBD().parse(attributes.getValue("actualizacion"));
			} catch (ParseException e) { e.printStackTrace();}
			
		} else if("elemento".equals(localName)){

			elemento = new Elemento();
			// Takes the id read so far, so id_documento must come before elements in the XML for
			// this to hold the document's id.
			elemento.documento = documento.idDocumento;
			elementos.add(elemento);
			
		} else if("articulo".equals(localName)) {
			
			articulo = new Articulo();
			articulo.documento = documento.idDocumento;
			articulos.add(articulo);
		
		} else if("layer".equals(localName)) {
			layer = new Layer();
			layer.documento = documento.idDocumento;
			layers.add(layer);
			layer.idLayer = NumberUtils.aLong(attributes.getValue("id"));
			layer.nombre = attributes.getValue("nombre");
			layer.orden = NumberUtils.aInt(attributes.getValue("orden"));
			layer.path = attributes.getValue("path");
			long idPaginaLayer = NumberUtils.aLong(attributes.getValue("id_pagina"));
			// The page id is kept aside and turned into a Pagina in endDocument, after pages are
			// saved.
			layerPagina.put(layer, idPaginaLayer);
			
		} else if(elementosXML.contains("secciones") && "seccion".equals(localName)) {
			Seccion s = new Seccion();
			secciones.add(s);
			s.idSeccion = NumberUtils.aLong(attributes.getValue("id"));
			s.nombre = attributes.getValue("nombre");
			s.orden = NumberUtils.aInt(attributes.getValue("orden"));
			s.tipo = NumberUtils.aInt(attributes.getValue("tipo"));
			s.url = attributes.getValue("url");
			
		} else if("efecto".equals(localName)) {
			efecto = new Efecto();
			efectos.add(efecto);
			datosDeEfecto.put(efecto, new ArrayList<EfectoDato>());
			try {
				// When cajon is missing or not a number, the error is printed and cajon stays
				// unset.
				efecto.cajon = new BigDecimal(attributes.getValue("cajon"));
			} catch (NumberFormatException e) { e.printStackTrace(); }
			efecto.tipo = NumberUtils.aInt(attributes.getValue("tipo"));
		
		} else if("efecto_dato".equals(localName)) {
			EfectoDato dato = new EfectoDato();
			datosDeEfecto.get(efecto).add(dato);
			dato.texto = attributes.getValue("texto");
			dato.url = attributes.getValue("url");
			dato.orden = NumberUtils.aInt(attributes.getValue("orden"));
			dato.documento = documento.idDocumento;
			
		} else if(elementosXML.contains("multimedia") && "imagen".equals(localName)) {

			Multimedia m = new Multimedia();
			m.caption = attributes.getValue("captionU");
			m.tipo = NumberUtils.aInt(attributes.getValue("tipo"));
			m.url = attributes.getValue("url");
			// Links to the article open at this point, or null if the image is outside one.
			m.articulo = articulo;
			m.documento = documento.idDocumento;
			try {
				// Inserted right away, outside the batch in endDocument, so these rows are written
				// even if an error element appears later.
				m.create();
			} catch (SQLException e) {
				e.printStackTrace();
			}

		} else if(elementosXML.contains("pagina") && "seccion".equals(localName)) {
			
			// The section id goes both to the map used to look up the Seccion row on save and to
			// the page's own copy of the section fields.
			paginaSeccion.put(pagina, NumberUtils.aLong(attributes.getValue("id")));
			pagina.pagSeccionId     = NumberUtils.aLong(attributes.getValue("id"));
			pagina.pagSeccionNombre = attributes.getValue("nombre");
			pagina.pagSeccionOrden  = NumberUtils.aInt(attributes.getValue("orden"));
			pagina.pagSeccionTipo   = NumberUtils.aInt(attributes.getValue("tipo"));
			pagina.pagSeccionUrl    = attributes.getValue("url");
			
		} else if("items".equals(localName) && elemento != null) {
			itemsDeElemento.put(elemento, new ArrayList<Item>());
		} else if("item".equals(localName) && itemsDeElemento.containsKey(elemento)) {
			Item item = new Item();
			item.id = NumberUtils.aLong(attributes.getValue("id"));
			item.sku = attributes.getValue("sku");
			item.titulo = attributes.getValue("titulo");
			item.descripcion = attributes.getValue("descripcion");
			item.precio = NumberUtils.aBigDecimal(attributes.getValue("precio"));

			itemsDeElemento.get(elemento).add(item);
		}
		
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Pops match the pushes in startElement, so texto is the text written directly inside this
		// element.
		elementosXML.pop();
		String texto =  textos.pop().toString();
		
		if("documento".equals(localName)) {

		} else if("pagina".equals(localName)) {
			pagina = null;
		
		} else if("elemento".equals(localName)) {
			// Coordinates come from child elements, which close before their elemento; for left 10
			// and right 110 the width is 100.
			elemento.width = elemento.right - elemento.left;
			elemento.height = elemento.bottom - elemento.top;
			elemento = null;
			
		} else if("articulo".equals(localName)) {
			articulo = null;
			
		} else if("efecto".equals(localName)) {
			efecto = null;
		
		} else if("error".equals(localName)) {
			this.error = texto;
			
		} else if("codigo_error".equals(localName)) {
			this.codigoError = texto;
		}
		
		// Document-level values are taken from these tags at any depth.
		if("id_documento".equals(localName)) {
			documento.idDocumento = NumberUtils.aLong(texto);
		} else if("fecha_actualizacion".equals(localName)) {
			
			documento.fechaModificacionStr = texto;
			
			try {
				documento.fechaModificacion = Configuracion.formatoFechaHoraBD().parse(texto);
			} catch (ParseException e) { 
				// On a bad date the raw string is still stored and the Date field stays unset.
				Configuracion.i("Error de parse en fecha modificacion " + texto);
			}
		} else if("periodo".equals(localName)) {
			documento.periodoStr = texto;
			try {
				documento.periodo = Configuracion.formatoFechaBD().parse(texto);
			} catch (ParseException e) {
				Configuracion.i("Error de parse en fecha periodo " + texto);
			}
		} else if("titulo_edicion_rack".equals(localName)) {
			documento.titulo_edicion_rack = texto;
		}

		// These use Long.parseLong and Integer.parseInt, which throw NumberFormatException on
		// empty or non-numeric text, ending the parse.
		if(pagina != null) {
			if("id_pagina".equals(localName)) {
				pagina.idPagina = Long.parseLong(texto);
			} else if("path".equals(localName)) {
				pagina.path = texto;
			} else if("numero_pagina".equals(localName)) {
				pagina.numeroPagina = Integer.parseInt(texto);
			} else if("orientacion".equals(localName)) {
				pagina.orientacion = texto;
			} else if("thumbnail".equals(localName)) {
				pagina.thumbnail = texto;
			} else if("cajon".equals(localName)) {
				pagina.cajon = NumberUtils.aBigDecimal(texto);
			} else if("privado".equals(localName)) {
				// Only the value 1 marks the page as private.
				pagina.privado = Long.parseLong(texto) == 1;
			}
		}
		
		if(elemento != null) {
			if("id_elemento".equals(localName)) {
				elemento.idElemento = NumberUtils.aLong(texto);
			} else if("left_coordenada".equals(localName)) {
				elemento.left = NumberUtils.aFloat(texto);
			} else if("right_coordenada".equals(localName)) {
				elemento.right = NumberUtils.aFloat(texto);
			} else if("bottom_coordenada".equals(localName)) {
				elemento.bottom = NumberUtils.aFloat(texto);
			} else if("top_coordenada".equals(localName)) {
				elemento.top = NumberUtils.aFloat(texto);
			} else if("tipo_elemento".equals(localName)) {
				elemento.tipoElemento = NumberUtils.aInt(texto);
			} else if("inetwork".equals(localName)) {
				elemento.inetwork = texto;
			} else if("id_layer".equals(localName)) {
				// Layer, page and article links are stored as ids and resolved in endDocument.
				elementoLayer.put(elemento, NumberUtils.aLong(texto));
			} else if("id_pagina".equals(localName)) {
				elementoPagina.put(elemento, NumberUtils.aLong(texto));
			} else if("id_Article".equals(localName)) {
				elementoArticulo.put(elemento, NumberUtils.aLong(texto));
			} else if("YouTubeVideo".equals(localName)) {
                // Text that is neither a valid URL nor starts with http is treated as relative:
                // "v/a.mp4" becomes the image base URL plus "/v/a.mp4". It is kept only if the
                // result is a valid URL, otherwise the raw text is stored.
                if(!URLUtil.isValidUrl(texto) && !texto.startsWith("http")) {
                    // Ruta relativa: se completa con la URL base de imagenes
                    String urlCompleta = Configuracion.getURLBaseImagenes().concat("/").concat(texto);
                    if(URLUtil.isValidUrl(urlCompleta)) {
                        texto = urlCompleta;
                        elemento.videoURL = texto;
                    } else {
                    	elemento.videoURL = texto;
					}
                } else {
                    elemento.videoURL = texto;
                }
    		} else if("GotoPage".equals(localName)) {
				elemento.gotoPage = texto;
			} else if("URL".equals(localName)) {
				elemento.url = texto;
			} else if("Phone".equals(localName)) {
				elemento.phone = texto;
			} else if("Email".equals(localName)) {
				elemento.email = texto;
			} else if("Maps".equals(localName)) {
				elemento.maps = texto;
			} else if("imagenBarra".equals(localName)) {
			} else if("More_Info".equals(localName)) {
				elemento.moreInfo = texto;
			} else if("orden".equals(localName)) {
				elemento.orden =NumberUtils.aInt(texto);
			} else if("audio".equals(localName)) {
				elemento.audioURL = texto;
			}
		}
		
		if(articulo != null) {
			if("id_articulo".equals(localName)) {
				articulo.idArticulo = NumberUtils.aLong(texto);
			} else if("created".equals(localName)) {
				articulo.created = texto;
			} else if("title".equals(localName)) {
				articulo.title = texto;
			} else if("introtext".equals(localName)) {
				articulo.introText = texto;
			} else if("fulltext".equals(localName)) {
				articulo.fullText = texto;
			} else if("autor".equals(localName)) {
				articulo.author = texto;
			} else if("subHead".equals(localName)) {
				articulo.subhead = texto;
			}
		}
	}

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one text run in several calls, so text is appended to the innermost
        // element's buffer rather than replacing it.
        textos.peek().append(ch,start,length);
    }

	@Override
	public void endDocument() throws SAXException {
		
		if(error == null) {
			try {
				final DatabaseHelper dbHelper = DatabaseHelper.sharedHelper();
				final Dao<Pagina, Long> paginaDao = dbHelper.getDao(Pagina.class);
				final Dao<Seccion, Long> seccionDao = dbHelper.getDao(Seccion.class);

				// Created before the batch so pages, items and effects can point to the saved
				// document.
				documento.create();

				// All remaining inserts run as one ORMLite batch; any exception inside reaches the
				// catch blocks below.
				documento.getDao().callBatchTasks(new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						// Sections are saved first so the pages below can load them by id.
						for (Seccion seccion : secciones) {
							seccion.createOrUpdate();
						}
						
						//Guardar las páginas
						Set<BigDecimal> cajones = new HashSet<BigDecimal>();
						for(Pagina p : paginas) {
							p.documento = documento;
							// Pages with no section use id 0; queryForId gives null when no row
							// has that id.
							long idSeccion = paginaSeccion.containsKey(p) ? paginaSeccion.get(p) : 0;
							p.seccion = seccionDao.queryForId(idSeccion);
							
							p.create();
							cajones.add(p.cajon);
						}
						
						for(BigDecimal idCajon : cajones) {
							Cajon cajon = new Cajon();
							cajon.idCajon = idCajon;
							cajon.idDocumento = documento.idDocumento;
							cajon.create();
						}
						
						// Elements come after pages so paginaDao can find their page; missing ids
						// default to 0.
						for(Elemento e : elementos) {
							long idPagina = elementoPagina.containsKey(e) ? elementoPagina.get(e) : 0;
							long idArticulo = elementoArticulo.containsKey(e) ? elementoArticulo.get(e) : 0;
							long idLayer = elementoLayer.containsKey(e) ? elementoLayer.get(e) : 0;
                            // Holds only the article id; the articles themselves are inserted
                            // later in this batch.
                            Articulo articuloPadre = new Articulo();
                            articuloPadre.idArticulo = idArticulo;

                            // Takes the first layer read with a matching id; with no match e.layer
                            // is not assigned here.
                            for(Layer l : layers) {
                                if(l.idLayer == idLayer) {
                                    e.layer = l;
                                    break;
                                }
                            }

							e.pagina = paginaDao.queryForId(idPagina);
							e.articulo = articuloPadre;

							// When several elements name the same article, the page of the last
							// one saved is kept.
							idArticuloAidPagina.put(idArticulo, idPagina);

							e.create();

							List<Item> items = itemsDeElemento.get(e);
							if(items != null) {
								for(Item i : items) {
									i.elemento = e;
									i.documento = documento;
									i.create();
								}
							}
						}
						// An article no element refers to gets no page.
						for(Articulo a : articulos) {
							Long idPagina = idArticuloAidPagina.get(a.idArticulo);
							if(idPagina != null) {
								a.pagina = paginaDao.queryForId(idPagina);
							}
							a.create();
						}
						for(Layer l : layers) {
							Long idPagina = layerPagina.get(l);
							if(idPagina != null) {
								l.pagina = paginaDao.queryForId(idPagina);
							}
							l.create();
						}
						
						// Each effect is saved before its data so every EfectoDato can point to
						// it.
						for(Efecto e : efectos) {
							e.documento = documento;
							e.create();
							for(EfectoDato ed : datosDeEfecto.get(e)) {
								ed.efecto = e;
								ed.create();
							}
						}
						return null;
					}
				});
				// Reloads the document from the database after the inserts.
				documento.refresh();

			} catch (SQLException e) {
				Configuracion.v("Error guardado de documento", e);
				// Errors are logged and rethrown as SAXException so the caller of the parse sees
				// the failure.
				throw new SAXException(e);
			} catch (Exception e) { Configuracion.e("", "", e); throw new SAXException(e); }
		}
	}

	/**
	 * Returned even when an error was read and nothing was saved by endDocument.
	 */
	public Documento getDocumento() {
		return documento;
	}

	public String getError() {
		return error;
	}

	public String getCodigoError() {
		return codigoError;
	}
	
}
