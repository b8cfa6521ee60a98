/*
 * An ad row: configurar builds an Ad Manager banner for the row's ad unit, places it in ad_holder,
 * and requests an ad.
 */
package com.telrofen.ui.rack.dinamico.vistas;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.telrofen.Configuracion;
import com.telrofen.nativo.R;
import com.telrofen.ui.rack.dinamico.RenglonRack;

public class VistaPublicidad extends LinearLayout implements VistaRenglon {

	public VistaPublicidad(Context context) {
		super(context);
		inflate(context, R.layout.dinamico_ad, this);
	}

	@Override
	public void configurar(RenglonRack configuracion) {
		String adUnit = configuracion.getAdUnit();

		final AdManagerAdView adView = new AdManagerAdView(getContext());
		// Lists several banner sizes, so the ad server can fill any one of them.
		adView.setAdSizes(AdSize.BANNER, AdSize.FULL_BANNER, AdSize.SMART_BANNER);
		adView.setAdUnitId(adUnit);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				// Hides the whole row, not just the ad view, so a failed load leaves no empty gap
				// in the list.
				setVisibility(GONE);
			}
		});

		ViewGroup adHolder = findViewById(R.id.ad_holder);
		adHolder.addView(adView);

		adView.loadAd(Configuracion.crearAdRequest());
	}

}
