/*
 * Hosts the editions view in a transparent container and decides, on each resume, whether to build
 * a fresh view or refresh the existing one. onCreateView creates the container and clears the
 * Configuracion "issue read" flag. onResume then calls colocarVista or refreshes the existing
 * view. From the second resume on, it may also ask CalificarApp to show its rating check, if an
 * issue was read in between and rating is enabled.
 */
package com.telrofen.ui.racknd;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telrofen.Configuracion;
import com.telrofen.ui.CalificarApp;
import com.telrofen.ui.rack.VistaEdiciones;

public class FragmentoEdiciones extends Fragment {

    /**
     * Stays false until the first onResume ends, so the rating check is skipped on that first
     * resume.
     */
    private boolean primeraVez = false;
    private LinearLayout contenido;
    private VistaEdiciones vistaEdiciones;
    /**
     * Selects the resume path: 0 or 1 rebuilds the view through colocarVista, any higher value
     * only refreshes the current one.
     */
    private int actualizar = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("FLL FragEdiciones", "onCreateView");
        contenido = new LinearLayout(getActivity());
        contenido.setBackgroundColor(Color.TRANSPARENT);
        contenido.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Clearing the flag here means only issues read after this view was created can trigger
        // the rating check.
        Configuracion.setEjemplarLeido(false);
        return contenido;
    }


    @Override
    public void onResume() {
        Log.d("FLL FragEdiciones", "onResume");
        super.onResume();
        if (actualizar <= 1) {
            Log.d("FLL FragEdiciones", "onResume call colocarVista actualizar<=1");
            colocarVista();
        } else {
            // In the refresh path, nothing happens if no editions view has been built yet.
            if (vistaEdiciones != null) {
                Log.d("FLL FragEdiciones", "onResume call actualizar vistaEdiciones != null");
                vistaEdiciones.actualizar();
            }
        }

        if (primeraVez && Configuracion.ejemplarFueLeido() && Configuracion.usa_calificar_aplicacion()) {
            Log.d("FLL FragEdiciones", "onResume call setEjemplarLeido primeraVez && Configuracion.ejemplarFueLeido");
            CalificarApp.verificar(Configuracion.appContext, getFragmentManager());
            // The flag is reset after the check so one reading leads to at most one rating check.
            Configuracion.setEjemplarLeido(false);
        }

        primeraVez = true;
    }

    public void colocarVista() {
        Log.d("FLL FragEdiciones", "colocarVista");
        // Before onCreateView the container is null and this does nothing; afterwards any earlier
        // view is removed and replaced by a new instance, which is refreshed at once.
        if (contenido != null) {
            contenido.removeAllViews();
            vistaEdiciones = new VistaEdiciones(getActivity());
            contenido.addView(vistaEdiciones);
            vistaEdiciones.actualizar();
        }
    }

}
