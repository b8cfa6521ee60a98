/*
 * SAX handler that collects subscription products from an XML document. Each suscripcion_android
 * element becomes a Suscripcion whose SKU is its id attribute and whose description is its
 * descripcion attribute, added in document order.
 */
package com.telrofen.datos;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParserSuscripciones extends DefaultHandler {
	
	/**
	 * Open elements by local name, pushed on start and popped on end; nothing else reads it.
	 */
	private Stack<String> elementosXML;
	private List<Suscripcion> suscripciones;
	
	public ParserSuscripciones() {
		this.elementosXML = new Stack<String>();
		this.suscripciones = new ArrayList<Suscripcion>();
	}
	
	@Override
	public void startElement(String uri, String nombreLocal, String nombreCalificado, Attributes atts)
			throws SAXException {
		this.elementosXML.push(nombreLocal);
		/*
		 <suscripcion_android id="suscripcion_anual" descripcion="suscripcion anual (365) días." />
		 */
		if("suscripcion_android".equals(nombreLocal)) {
			// Attributes.getValue returns null for an absent attribute, so a missing id or
			// descripcion is stored as null.
			String id = atts.getValue("id");
			String descripcion = atts.getValue("descripcion");
			Suscripcion suscripcion = new Suscripcion();
			suscripcion.setSku(id);
			suscripcion.setDescripcion(descripcion);
			this.suscripciones.add(suscripcion);
		}
	}
	
	@Override
	public void endElement(String uri, String nombreLocal, String qName)
			throws SAXException {
		this.elementosXML.pop();
	}
	
	@Override
	public void characters(char[] ch, int inicio, int longitud)
			throws SAXException {
	}
	
	@Override
	public void endDocument() throws SAXException {
	}
	
	public List<Suscripcion> getSuscripciones() {
		// Returns the live list, which keeps growing if the same handler parses another document.
		return this.suscripciones;
	}
	
}
