/*
 * Supplies the Instagram-specific values that CompartirBase asks for when sharing a Pagina: the
 * target package, an image MIME type for the share intent, the labels shown while sharing or when
 * the app is missing, and the event category and name.
 */
package com.telrofen.social;

import android.app.Activity;
import android.content.Intent;

import com.telrofen.Configuracion;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.nativo.R;

import java.io.IOException;

public class Instagram extends CompartirBase {
    /**
     * Exposed to CompartirBase only through the packageName() override.
     */
    private static final String packageName = "com.instagram.android";

    public Instagram(Activity activity, Pagina pagina) {
        super(activity, pagina);
    }

    @Override
    protected String labelCompartiendo() {
        return Configuracion.getString(R.string.social_instagram);
    }

    @Override
    protected void customizeIntent(Intent intentCompartir) throws IOException {
        // Only the MIME type is set here, as an image of any subtype.
        intentCompartir.setType("image/*");
    }

    @Override
    protected String mensajeInstalacion() {
        return Configuracion.getString(R.string.social_instagram_no_instalada);
    }

    @Override
    protected String categoriaEvento() {
        return "Correo";
    }

    @Override
    protected String nombreEvento() {
        return "instagram";
    }

    @Override
    protected String packageName() {
        return packageName;
    }
}
