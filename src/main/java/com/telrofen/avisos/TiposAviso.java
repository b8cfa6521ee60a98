/*
 * Numeric ad type codes stored in Aviso.tipo; banners use DFP_BASE, DFP and DFP_INTERSTITIAL.
 */
package com.telrofen.avisos;

public enum TiposAviso {
	MODULAR(1), ARTICLE(2), SKYSCRAPER(3), BANNER_H(4), RACK(5), DFP(6), DFP_SPLASH(7), REALTIME2(8), DFP_SKYCRAPPER(9), DFP_BASE(10), DFP_INTERSTITIAL(11);
	public final int tipo;
	
	private TiposAviso(final int tipo){
		this.tipo=tipo;
	}
}
