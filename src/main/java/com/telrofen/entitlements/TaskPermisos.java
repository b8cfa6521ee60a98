/*
 * Answers whether the user may download an issue or run an action point by combining three
 * sources. These are the stored valid-subscription preference, a saved code under codigo_BBMundo,
 * and the Entitlements access check for the issue. Each call resets its flags, recomputes them and
 * returns true if any one source grants access. The flags are static and shared, so both methods
 * overwrite suscripcionExternaActiva and codigoActivo.
 */
package com.telrofen.entitlements;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;
import com.telrofen.utils.Callback;
import com.telrofen.utils.SavePreferences;

public class TaskPermisos {

    private static boolean permisoDescargar;
    private static boolean suscripcionExternaActiva;
    private static boolean codigoActivo;
    private static boolean permisoEjecutarActionPoint;



    public static boolean descargar (long idEjemplar) {

        // Cleared first so that a grant from an earlier call cannot carry over.
        permisoDescargar = false;
        codigoActivo = false;

        suscripcionExternaActiva = Configuracion.getPreferenciaBoolean(R.bool.suscripcion_vigente_ok, false);
        String codigo = SavePreferences.getString(Configuracion.appContext, "codigo_BBMundo");
        if(!codigo.isEmpty())
            codigoActivo = true;

        // Dialogs are suppressed here; only EjecutarActionPoint lets the caller choose to show
        // them.
        Entitlements.getEntitlements().tieneAcceso(idEjemplar, Entitlements.Permiso.ABRIR_EJEMPLAR, false, new Callback<Entitlements.Acceso>() {
            @Override
            public void callback(Entitlements.Acceso acceso) {
                if(acceso.puedeEntrar)
                    permisoDescargar = true;
            }
        });

        return permisoDescargar || suscripcionExternaActiva || codigoActivo;
    }

    public static boolean EjecutarActionPoint(long idEjemplar, boolean mostrarDialogos)
    {
        permisoEjecutarActionPoint = false;

        suscripcionExternaActiva = Configuracion.getPreferenciaBoolean(R.bool.suscripcion_vigente_ok, false);
        // Same test as in descargar: any non-empty saved code counts.
        codigoActivo = SavePreferences.getString(Configuracion.appContext, "codigo_BBMundo").length() > 0 ? true : false;

        Entitlements.getEntitlements().tieneAcceso(idEjemplar, Entitlements.Permiso.EJECUTAR_ACTION_POINT, mostrarDialogos, new Callback<Entitlements.Acceso>() {
            @Override
            public void callback(Entitlements.Acceso acceso) {
                if(acceso.puedeEntrar)
                    permisoEjecutarActionPoint = true;
            }
        });

        return permisoEjecutarActionPoint || suscripcionExternaActiva || codigoActivo;
    }


}
