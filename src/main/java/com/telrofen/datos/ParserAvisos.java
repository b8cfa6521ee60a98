/*
 * SAX handler that builds an Aviso for each aviso element from the text of its child elements,
 * then saves all of them in one batch when the document ends. A stack holds one text buffer per
 * open element, so characters go to the innermost element and each end tag reads back only its own
 * text.
 */
package com.telrofen.datos;

import com.j256.ormlite.dao.Dao;
import com.telrofen.datos.modelo.Aviso;
import com.telrofen.utils.NumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Callable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ParserAvisos extends DefaultHandler {
	private Stack<StringBuilder> textos = new Stack<StringBuilder>();
	private List<Aviso> listaviso = new ArrayList<Aviso>();
	private Aviso aviso = null;

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		textos.push(new StringBuilder());

		// Later child elements write into this latest aviso, so each field belongs to the aviso
		// element that encloses it.
		if ("aviso".equals(localName)) {
			aviso = new Aviso();
			listaviso.add(aviso);
			aviso.idAviso = NumberUtils.aLong(attributes.getValue("id"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		String texto = textos.pop().toString();


		if ("alto".equals(localName))
			aviso.alto = NumberUtils.aInt(texto);
		
		if ("ancho".equals(localName))
			aviso.ancho = NumberUtils.aInt(texto);
		
		if ("url".equals(localName))
			aviso.url = texto;
		
		if ("link".equals(localName))
			aviso.link = texto;		
		
		if ("tipo".equals(localName))
			aviso.tipo = NumberUtils.aInt(texto);	
		
		if ("fecha_inicio".equals(localName))
			aviso.fechaInicioStr = texto;	
		
		if ("fecha_fin".equals(localName))
			aviso.fechaFinStr = texto;	
		
		if ("dispositivo".equals(localName))
			aviso.dispositivo = NumberUtils.aInt(texto);
		
		if ("html".equals(localName))
			aviso.html = texto;
		
		if ("autohide".equals(localName))
			aviso.autohide = NumberUtils.aInt(texto);
		
		// The raw list is always kept, and the single id is parsed only when there is no comma.
		// For example, "12" sets secciones to 12, while "3,7" sets only seccionesStr.
		if ("secciones".equals(localName)) {
			aviso.seccionesStr = texto;
			if (!texto.contains(",")) {
				aviso.secciones = NumberUtils.aLong(texto);
			}
		}
		
		// Only the value 1 means true.
		if ("mostrar_a_suscriptor".equals(localName))
			aviso.mostrarASuscriptor = NumberUtils.aInt(texto) == 1;
		
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		textos.peek().append(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException
	{
		
		try {
			final Dao<Aviso, Long> g = DatabaseHelper.get(Aviso.class);
			// Runs every createOrUpdate in one batch. Any exception is printed and not rethrown,
			// so parsing still completes.
			g.callBatchTasks(new Callable<Void>()
			{
				@Override
				public Void call() throws Exception {
					for (Aviso aviso: listaviso) {
						aviso.createOrUpdate();
					}
					
					return null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}	
}
