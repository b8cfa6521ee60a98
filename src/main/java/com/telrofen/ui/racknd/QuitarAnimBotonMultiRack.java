/*
 * Tracks how many covers have finished. Once that count equals the cover setting saved in the
 * "VistaEdiciones" preferences, or that setting is 0, it stops RackND's multirack button animation
 * one second later on the main thread.
 */
package com.telrofen.ui.racknd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;

public class QuitarAnimBotonMultiRack {

/**
 * Changing the count through setPortadasTerminadas runs the check, while assigning the field
 * directly does not.
 */
public static int portadasTerminadas;

    public static int getPortadasTerminadas() {
        return portadasTerminadas;
    }

    public static void setPortadasTerminadas(int num) {
        portadasTerminadas = num;
        verificarConteo();
    }

    public static void verificarConteo() {
        int ajustePortadas = getAjustePortadas();
        // With a setting of 6, counts 1 to 5 do nothing, 6 schedules the stop, and a later 7 no
        // longer matches; with a setting of 0, every check schedules the stop.
        if(getPortadasTerminadas() == ajustePortadas || ajustePortadas == 0) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The activity may be gone by the time the delay ends, in which case nothing
                    // happens.
                    if(RackND.inst != null) {
                        RackND.inst.detenerBotonMultirack();
                    }
                }
            }, 1000);
        }
    }

    public static int getAjustePortadas() {
        SharedPreferences settings = Configuracion.appContext.getSharedPreferences("VistaEdiciones", Context.MODE_PRIVATE);
        // Returns 0 when the key is missing, which makes every check stop the animation.
        return settings.getInt(Configuracion.getString(R.string.portadas_a_mostrar), 0);
    }



}
