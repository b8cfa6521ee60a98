/*
 * Shows an ad overlay. The inflated root layout gets a centered Ad Manager ad view added to it,
 * sized by the reported screen type and loaded with the ad unit id taken from the fragment
 * arguments. Tapping the close button or anywhere on the root reports a close through the one
 * registered listener, and the fragment does not remove itself.
 */
package com.telrofen.ui.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.telrofen.Configuracion;
import com.telrofen.nativo.R;

public class FragmentoIntersticial extends Fragment {

    /**
     * Bundle key that setArguments reads to get the ad unit id.
     */
    public static String ARG_ADUNIT_ID = "AdUnitID";

    private String adUnitId;

    private FragentoIntersticialListener cerradoListener;

    @Override
    public void setArguments(Bundle bundle) {
        super.setArguments(bundle);
        // The id is stored here, so arguments must be set before onCreateView runs, because that
        // is where the ad is loaded with this field.
        adUnitId = bundle.getString(ARG_ADUNIT_ID);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        //Fragmento
        RelativeLayout rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragmento_intersticial, container, false);

        //Botón de cerrar
        ImageButton botonCerrar = rootLayout.findViewById(R.id.botonCerrarIntersticial);
        botonCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificarCerrado();
            }
        });
        //Todo a cerrar
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notificarCerrado();
            }
        });
        //ADManagerAdView
        RelativeLayout.LayoutParams anuncioLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        anuncioLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        AdManagerAdView anuncioView = new AdManagerAdView(getContext());
        anuncioView.setLayoutParams(anuncioLayoutParams);
        // A screen type of "smartphone" gets a 250x250 ad, and any other value gets 500x500.
        if(Configuracion.tamanoScreen().equals("smartphone")){
            anuncioView.setAdSizes(new AdSize(250,250));
        }else{
            anuncioView.setAdSizes(new AdSize(500,500));
        }

        anuncioView.setAdUnitId(adUnitId);
        anuncioView.loadAd(Configuracion.crearAdRequest());

        rootLayout.addView(anuncioView);
        return rootLayout;
    }

    /**
     * With no listener set, a close tap does nothing.
     */
    private void notificarCerrado() {
        if (cerradoListener != null) {
            cerradoListener.cerrar();
        }
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    public void setCerradoListener(FragentoIntersticialListener cerradoListener) {
        this.cerradoListener = cerradoListener;
    }

    public interface FragentoIntersticialListener {
        public void cerrar();
    }
}
