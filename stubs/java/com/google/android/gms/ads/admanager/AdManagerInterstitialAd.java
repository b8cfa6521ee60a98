// Stand-in for Google Mobile Ads' AdManagerInterstitialAd: the app only names the type (VistaDocumento's map); its interstitial is FragmentoIntersticial with an AdManagerAdView.
package com.google.android.gms.ads.admanager;

public abstract class AdManagerInterstitialAd {
}
