/*
 * Shows the purchased-editions view in a transparent container. A long press on the container
 * starts a purchase-restore task, but only when the device is online, the purchase list is not
 * empty and the host is RackND. The view sits in a static field so that static actualizar can
 * refresh it from elsewhere. onResume refreshes it and, from the second resume on, runs the same
 * rating check as the editions screen.
 */
package com.telrofen.ui.racknd;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.telrofen.Configuracion;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.entitlements.TaskRecuperarCompras;
import com.telrofen.ui.CalificarApp;
import com.telrofen.ui.rack.VistaMisEdiciones;
import com.telrofen.utils.Conectividad;

public class FragmentoMisEdiciones extends Fragment {

	/**
	 * Static, so it holds the view from the latest onCreateView across all instances; actualizar
	 * dereferences it and needs that method to have run at least once.
	 */
	private static VistaMisEdiciones vistaMisEdiciones;
	private boolean primeraVez = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		LinearLayout contenido = new LinearLayout(getActivity());
		contenido.setBackgroundColor(Color.TRANSPARENT);
		contenido.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		vistaMisEdiciones = new VistaMisEdiciones(getActivity());
		contenido.addView(vistaMisEdiciones);
		
		contenido.setOnLongClickListener(new View.OnLongClickListener() {
								
			@Override
			public boolean onLongClick(View v) {
				
				try {
					// All three conditions must hold; otherwise the long press starts nothing.
					if (Conectividad.tieneInternet() && Entitlements.listaDeCompras().size() > 0) {
						if (getActivity() instanceof RackND) 
							new TaskRecuperarCompras(getActivity()).execute();
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				// Returning false leaves the long click unconsumed, so the normal long-click
				// handling can still follow.
				return false;
			}
		});

        // Clearing the flag here limits the rating check to issues read after this view was
        // created.
        Configuracion.setEjemplarLeido(false);

		return contenido;
	}

	public static void actualizar() {
		vistaMisEdiciones.actualizar();
	}

    @Override
    public void onResume() {
        super.onResume();
        actualizar();

        // Skipped on the first resume because primeraVez is only set at the end, and the flag is
        // cleared so one reading leads to at most one check.
        if (primeraVez && Configuracion.ejemplarFueLeido() && Configuracion.usa_calificar_aplicacion()) {
            CalificarApp.verificar(Configuracion.appContext, getFragmentManager());
            Configuracion.setEjemplarLeido(false);
        }

        primeraVez = true;
    }
}
