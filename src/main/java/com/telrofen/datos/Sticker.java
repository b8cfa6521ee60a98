/*
 * Data model for a sticker read from JSON: a numeric id, an effect code that picks its
 * TipoSticker, an image URL and a corner position. It also works out where the sticker image and
 * its _pt variant live in local storage and on the server. It tells whether a sticker type fits a
 * given effect or page element.
 */
package com.telrofen.datos;

import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.utils.Almacenamiento;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumSet;

import org.apache.commons.io.FileUtils;

public class Sticker {
	
	private long id;
	private int idEfecto;
	public String url;
	private Ubicacion ubicacion;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public int getIdEfecto() {
		return idEfecto;
	}
	
	public void setIdEfecto(int idEfecto) {
		this.idEfecto = idEfecto;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Ubicacion getUbicacion() {
		return ubicacion;
	}

	public void setUbicacion(Ubicacion ubicacion) {
		this.ubicacion = ubicacion;
	}
	
	/**
	 * Unknown or null codes fall back to UpRight; for example, "DL" gives DownLeft while "XX"
	 * stays UpRight.
	 */
	public void setUbicacion(String ubicacion) {
		this.ubicacion = Ubicacion.UpRight;
		for(Ubicacion u : Ubicacion.values()) {
			if(u.codificado.equals(ubicacion)) {
				this.ubicacion = u;
				break;
			}
		}
	}

	@Override
	public String toString() {
		return "Sticker [id=" + id + ", idEfecto=" + idEfecto + ", url=" + url
				+ ", ubicacion=" + ubicacion + "]";
	}

	/**
	 * Uses the same four fields as equals, so equal stickers hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the high and low 32 bits of the long id into one int.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + idEfecto;
		result = prime * result + ((ubicacion == null) ? 0 : ubicacion.hashCode());
		result = prime * result + ((url == null) ? 0 : url.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Sticker other = (Sticker) obj;
		if (id != other.id)
			return false;
		if (idEfecto != other.idEfecto)
			return false;
		// Enum constants are singletons, so reference comparison is enough here.
		if (ubicacion != other.ubicacion)
			return false;
		if (url == null) {
			if (other.url != null)
				return false;
		} else if (!url.equals(other.url))
			return false;
		return true;
	}
	
	/**
	 * Devuelve el tipo de sticker al que contendrá a esta
	 * instancia.
	 */
	public TipoSticker getTipoDeSticker() {
		// Codes with no matching constant, such as 22, map to INDEFINIDO.
		return TipoSticker.deTipo(this.idEfecto);
	}
	
	/**
	 * Construye un objeto URL con la URL interna.
	 * Solo lanzará la excepción si no hubo forma de
	 * construir una URL con la específicación interna
	 * o Sticker#url asignado.
	 */
	public URL getURL() throws MalformedURLException {
		return new URL(this.url);
	}
	
	/**
	 * Devuelve el PATH de almacenamiento en caché del Sticker
	 */
	public File getPath() {
		// The storage root prefers the SD card, then external memory, then internal; while
		// debugging on the emulator it is always internal. The name holds the type, not the id, so
		// stickers of one type share a file: idEfecto 11 gives .stickers/sticker_AP_VIDEO.
		File f = FileUtils.getFile(
			  	(Almacenamiento.tieneMemoriaSDCard() && !Configuracion.debugEnEmulador() ? 
			  			Almacenamiento.memoriaSDCard():
  			  				(Almacenamiento.tieneMemoriaExterna() && !Configuracion.debugEnEmulador() ? Almacenamiento.memoriaExterna() : Almacenamiento.memoriaInterna())
  			  	),".stickers",
		  		"sticker_".concat(String.valueOf(this.getTipoDeSticker())));
		// mkdir creates only .stickers itself, so the chosen root must already exist.
		if(!f.getParentFile().exists()) f.getParentFile().mkdir();
		return f;
	}
	
	public File getPathPT() {
		// Same path with _pt appended, for example sticker_AP_VIDEO_pt.
		return new File(this.getPath().getAbsolutePath().concat("_pt"));
	}
	
	public URL getURLPT() throws MalformedURLException {
		// Built from url after Configuracion.quitarExtension, with _pt.png added; getUrlPT gives
		// the same text as a String without the URL check.
		return new URL(
				Configuracion.quitarExtension(this.url).concat("_pt.png")
		);	
	}
	
	public String getUrlPT() {
		return Configuracion.quitarExtension(this.url).concat("_pt.png");
	}
	
	/**
	 * Tipos de STICKERS.
	 * @see Efecto.TipoEfecto
	 * @see Elemento.TipoElemento
	 */
	public enum TipoSticker {
		INDEFINIDO(0),
		PF_VIDEO(1),
		PF_GALLERY(2),
		PF_WEBSITE(3),
		PF_RSS(4),
		PF_MAPS(5),
		PF_CALENDAR(6),
		PF_DOUBLE_TRUCK(7),
		PF_OPPOSITE_TRAY(8),
		PF_STOP(9),
		PF_PLAY(10),
		AP_VIDEO(11),
		AP_GALLERY(12),
		AP_WEBSITE(13),
		AP_MAP(14),
		AP_EMAIL(15),
		AP_MORE_INFO(16),
		AP_TAP_ON_TEXT(17),
		AP_ARROW(18),
		AP_GOTO_PAGE(19),
		AP_AUDIO(20),
		AP_AD(21),
		/**
		 * Codes 22 to 37 have no constant and resolve to INDEFINIDO.
		 */
		AP_CARRITO(38)
		;
		
		public int tipo;
		
		TipoSticker(int t) {
			this.tipo = t;
		}
		
		/**
		 * Linear search by code, comparing each constant's tipo in declaration order.
		 */
		public static TipoSticker deTipo(int t) {
			for(TipoSticker s : values()) {
				if(s.tipo == t) return s;
			}
			return INDEFINIDO;
		}
		
		/**
		 * Determina si un STICKER DE TIPO CONSTANTE es para el Efecto, tambien constante.
		 */
		public boolean esParaPowerFlip(Efecto.TipoEfecto t) {
			// Matches by numeric code alone, so PF_RSS (4) fits an effect whose tipo is 4.
			if(this.tipo == t.tipo) return true; else return false;
		}
		
		/**
		 * Determina si un STICKER puede aplicarse a un elemento.
		 */
		public boolean esParaActionPoint(Elemento.TipoElemento e) {
			// AP_VIDEO accepts two element types; every PF_ constant and INDEFINIDO fall to
			// default and return false.
			switch(this) {
			case AP_ARROW: if(e == Elemento.TipoElemento.ARROW) return true; else return false;
			case AP_EMAIL: if(e == Elemento.TipoElemento.CORREO) return true; else return false;
			case AP_GALLERY: if(e == Elemento.TipoElemento.GALLERY) return true; else return false;
			case AP_GOTO_PAGE: if(e == Elemento.TipoElemento.GOTO_PAGE) return true; else return false;
			case AP_MAP: if(e == Elemento.TipoElemento.MAPA) return true; else return false;
			case AP_MORE_INFO: if(e == Elemento.TipoElemento.MORE_INFO) return true; else return false;
			case AP_TAP_ON_TEXT: if(e == Elemento.TipoElemento.ACTION_POINT) return true; else return false;
			case AP_VIDEO: if(EnumSet.of(Elemento.TipoElemento.VIDEO_STREAMING, Elemento.TipoElemento.VIDEO_YOUTUBE).contains(e)) return true; else return false;
			case AP_WEBSITE: if(e == Elemento.TipoElemento.LINK) return true; else return false;
			case AP_AUDIO: if(e == Elemento.TipoElemento.AUDIO) return true; else return false;
			case AP_AD: if(e == Elemento.TipoElemento.AD) return true; else return false;
			case AP_CARRITO: if(e == Elemento.TipoElemento.CARRITO) return true; else return false;
			default: return false;
			}
		}
		
	}
	
	/**
	 * Ubicaciones de los STICKERS.
	 */
	public enum Ubicacion {
		UpRight("UR"),
		UpLeft("UL"),
		DownRight("DR"),
		DownLeft("DL")
		;
		
		/**
		 * Two-letter code that setUbicacion(String) matches against the JSON ubicacion value.
		 */
		public final String codificado;
		
		Ubicacion(String c) {
			this.codificado = c;
		}
	}
	
}
