/*
 * Shares the page image straight to package com.facebook.katana, reusing the whole base flow and
 * supplying only its strings.
 */
package com.telrofen.social;

import android.app.Activity;

import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.nativo.R;

public class Facebook extends CompartirBase {
    private static final String packageName = "com.facebook.katana";

    public Facebook(Activity activity, Pagina pagina) {
        super(activity, pagina);
    }

    @Override
    protected String labelCompartiendo() {
        return Configuracion.getString(R.string.social_facebook);
    }

    @Override
    protected String mensajeInstalacion() {
        return Configuracion.getString(R.string.social_face_no_instalada);
    }

    /**
     * Events for this target are filed under category "Correo" and told apart by the event name.
     */
    @Override
    protected String categoriaEvento() {
        return "Correo";
    }

    @Override
    protected String nombreEvento() {
        return "facebook";
    }

    @Override
    protected String packageName() {
        return packageName;
    }
}
