/*
 * Shares the page image straight to package com.whatsapp, reusing the whole base flow and
 * supplying only its strings.
 */
package com.telrofen.social;

import android.app.Activity;

import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.nativo.R;

public class Whatsapp extends CompartirBase {
    private static final String packageName = "com.whatsapp";

    public Whatsapp(Activity activity, Pagina pagina) {
        super(activity, pagina);
    }

    @Override
    protected String labelCompartiendo() {
        return Configuracion.getString(R.string.social_whatsapp);
    }

    @Override
    protected String mensajeInstalacion() {
        return Configuracion.getString(R.string.social_whatsapp_no_instalada);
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
        return "whatsapp";
    }

    @Override
    protected String packageName() {
        return packageName;
    }
}
