// Stand-in for Google Mobile Ads' AdManagerAdView: no ad service; loadAd shows a solid "Publicidad" box of the first
// requested size and reports onAdLoaded (no ad unit id: onAdFailedToLoad, no fill) on the main looper; with a listener, a tap opens and closes it.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

public class AdManagerAdView extends FrameLayout {
    private String adUnitId;
    private AdSize[] tamanos = {AdSize.BANNER};
    private AdListener listener;

    public AdManagerAdView(Context context) {
        super(context);
    }

    /**
     * Setting the id again simply replaces it here, while the SDK allows one setAdUnitId per view
     * and throws IllegalStateException on a second call.
     */
    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        tamanos = adSizes;
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    public void loadAd(AdManagerAdRequest request) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adUnitId)) {
                    if (listener != null) listener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL));
                    return;
                }
                float densidad = getResources().getDisplayMetrics().density;
                AdSize tamano = tamanos[0];
                TextView caja = new TextView(getContext());
                caja.setText("Publicidad");
                caja.setGravity(Gravity.CENTER);
                caja.setTextColor(Color.BLACK);
                caja.setBackgroundColor(0xFFFFC107);
                final AdListener oyente = listener;
                if (oyente != null) caja.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        oyente.onAdOpened();
                        oyente.onAdClosed();
                    }
                });
                removeAllViews();
                addView(caja, new FrameLayout.LayoutParams(tamano.getWidth() < 0 ? LayoutParams.MATCH_PARENT
                        : Math.round(tamano.getWidth() * densidad), Math.round(tamano.getHeight() * densidad), Gravity.CENTER));
                if (listener != null) listener.onAdLoaded();
            }
        });
    }

    /**
     * Empty here, while the SDK's pause and resume stop and restart the view's refresh and other
     * processing.
     */
    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        listener = null;
        removeAllViews();
    }
}
