/*
 * Downloads and parses an RSS feed off the UI thread, turning each item element into an RSSItem
 * with its category, date, title, creator, description and link. While reading a description, it
 * pulls an image address out of the HTML. It loads that picture from the cache directory when a
 * file is already there, or else from the network, and then hands the address to Descargas to save
 * a copy. Items read before an error are still returned.
 */
package com.telrofen.datos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Xml;

import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.ParseHTML;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ParserRSS extends AsyncTask<Void,Void,List<RSSItem>> {
	
	private URL url;
	
	public ParserRSS(URL url) {
		this.url = url;
	}

	@Override
	protected List<RSSItem> doInBackground(Void... params) {
		// Returns null when cancelled before parsing begins; once parsing starts, cancellation is
		// not checked again.
		if(isCancelled()) return null;
		return parseRSSXML(this.url);
	}
	
	private List<RSSItem> parseRSSXML(URL url) {
		RSSItem item = null;
		List<RSSItem> listItem = new ArrayList<RSSItem>();
		
		try {
			int event;
			XmlPullParser parse = Xml.newPullParser();
			// Namespace processing is off, so a tag such as dc:creator keeps its prefix in
			// getName() and the literal string compare below matches it.
			parse.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parse.setInput(url.openStream(), null);
			event = parse.getEventType();
			while(event != XmlPullParser.END_DOCUMENT) {
				switch(event) {
				case XmlPullParser.START_TAG:
					// Tags read before the first item tag, such as the channel's own title, are
					// dropped because item is still null.
					if("item".equals(parse.getName())) {
						item = new RSSItem();
						listItem.add(item);
					}
					if("category".equals(parse.getName())) {
						if(item != null)
							item.setCategory(parse.nextText());
					}
					if("pubDate".equals(parse.getName())) {
						if(item != null)
							item.setPubDate(parse.nextText());
					}
					if("title".equals(parse.getName())) {
						if(item != null)
							item.setTitle(parse.nextText());
					}
					if("dc:creator".equals(parse.getName())) {
						if(item != null)
							item.setCreator(parse.nextText());
					}
					if("description".equals(parse.getName())) {
						if(item != null) {
							item.setDescription(parse.nextText());
							/*
							 * Extraemos la imagen (en caso de tener)
							 * luego la almacenamos en cache.
							 */
							String urlImg = ParseHTML.urlImagenSRC(item.getDescription());
							if(urlImg != null) {
								try {
									URL urlImagen = new URL(urlImg);
									File almacen = FileUtils.getFile(
											Almacenamiento.pathCache(), 
											urlImagen.getFile().substring(urlImagen.getPath().lastIndexOf('/'))
											);
									// A name that resolves outside the cache directory, for
									// example through .. segments, gets no bitmap, and nothing is
									// read or written.
									if(!dentroDe(FileUtils.getFile(Almacenamiento.pathCache()), almacen)) {
										item.setBitmapItem(null);
									} else if(!almacen.exists()) {
										InputStream is = urlImagen.openStream();
										Bitmap b = BitmapFactory.decodeStream(is);
										is.close();
										if(b != null) {
											item.setBitmapItem(b);
											// Almacenamos en cache
											Descargas.descargar(urlImagen, almacen, new DescargaListener() {
												@Override
												public void exito(URL url) {
												}
											});
										} else {
											item.setBitmapItem(null);
										}
									} else {
										Bitmap b = BitmapFactory.decodeFile(almacen.getAbsolutePath());
										if(b != null) {
											item.setBitmapItem(b);
										} else {
											item.setBitmapItem(null);
										}
									}
								} catch (IOException e) {
									// An image error only drops the picture; the item stays in the
									// list and parsing continues.
									e.printStackTrace();
								}
							} else {
								item.setBitmapItem(null);
							}
						}
					}
					if("link".equals(parse.getName())) {
						if(item != null)
							item.setLink(parse.nextText());
					}
					break;
				}
				event = parse.next();
			}
		} catch (XmlPullParserException | IOException e) {
			// On a parse or network error the loop stops and the items gathered so far are
			// returned; failing to open the feed gives an empty list.
			e.printStackTrace();
		}
		return listItem;
	}
	
	private static boolean dentroDe(File base, File archivo) throws IOException {
		String raiz = base.getCanonicalPath();
		String ruta = archivo.getCanonicalPath();
		// The separator is added so that a sibling such as /data/cache2 is not taken as lying
		// inside /data/cache.
		return ruta.startsWith(raiz.endsWith(File.separator) ? raiz : raiz + File.separator);
	}

}
