package com.telrofen.avisos;

import android.os.CountDownTimer;

import com.telrofen.Configuracion;
import com.telrofen.ui.pager.VistaDocumento;

/**
 * Contador de tiempo que, al terminar, habilita la colocacion del banner Intersticial.
 */
public class BannerIntContador extends CountDownTimer {

    public BannerIntContador(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        VistaDocumento.setColocarBannerInt(true);
        Configuracion.v("Put Banner Interstitial");
    }
}
