/*
 * Reads portada elements of a covers XML with SAX into Portada objects and saves them when the
 * parse ends. Each portada is built entirely from the attributes of its start tag, while
 * endElement only captures the text of error and codigo_error. setTest must be called before
 * parsing, because its value is copied into each portada as it is read. endDocument writes all
 * collected portadas with createOrUpdate in one batch, and only when no error element was read.
 */
package com.telrofen.datos;

import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.utils.NumberUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ParserPortadas extends DefaultHandler {
	// Flujo XML
	private Stack<StringBuilder> textos = new Stack<StringBuilder>();
	/**
	 * Open element names, pushed and popped together with textos.
	 */
	private Stack<String> elementosXML = new Stack<String>();


	/**
	 * Holds only portadas whose ruta is not empty.
	 */
	public List<Portada> portadas = new ArrayList<Portada>();

	private String	error = null,
					codigoError = null;

	private boolean test = false;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {

		elementosXML.push(localName);
		textos.push(new StringBuilder());
		
		if("portada".equals(localName)) {

			Portada portada = new Portada();
			portada.idPortada = NumberUtils.aLong(attributes.getValue("id"));
			try {
				// Any failure here is printed and modificado stays unset; the raw string below is
				// kept anyway.
				portada.modificado = Configuracion.formatoFechaHoraBD().parse(attributes.getValue("modificado"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			portada.modificadoStr = attributes.getValue("modificado");
			try {
				portada.periodo = Configuracion.formatoFechaBD().parse(attributes.getValue("periodo"));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			portada.periodoStr = attributes.getValue("periodo");
			portada.producto = attributes.getValue("producto");
			portada.productoAndroid = attributes.getValue("productoAndroid");
			portada.ruta =  attributes.getValue("ruta");
			portada.titulo =  attributes.getValue("titulo");
			portada.titulo_edicion_rack = attributes.getValue("titulo_edicion_rack");
			// Integer.parseInt throws NumberFormatException on a missing or non-numeric edicion,
			// ending the parse.
			portada.idEdicion = Integer.parseInt(attributes.getValue("edicion"));
			portada.test = test;
            if(portada.ruta.length()>0) {
                portadas.add(portada);
            }

			
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		elementosXML.pop();
		// Text written directly inside the element that is closing.
		String texto =  textos.pop().toString();
		

		if("error".equals(localName)) {
			this.error = texto;
		}
		if("codigo_error".equals(localName)) {
			this.codigoError = texto;
		}

	}


    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Appends because SAX may split one text run over several calls.
        textos.peek().append(ch,start,length);
    }

	@Override
	public void endDocument() throws SAXException {

		if(error == null) {
			try {
				// Failures are printed and not rethrown, so the parse still ends normally when
				// saving fails.
				DatabaseHelper.get(Portada.class).callBatchTasks(new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						for(Portada p : portadas) {
							p.createOrUpdate();
						}

						return null;
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	public List<Portada> getPortadas() {
		return portadas;
	}

	public String getError() {
		return error;
	}

	public String getCodigoError() {
		return codigoError;
	}

	/**
	 * Applies only to portadas read after this call.
	 */
	public void setTest(boolean test) {
		this.test = test;
	}
}
