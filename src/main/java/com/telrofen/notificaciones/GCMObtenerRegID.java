package com.telrofen.notificaciones;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.telrofen.Configuracion;
import com.telrofen.utils.Conectividad;

import java.io.IOException;

public class GCMObtenerRegID {
    /*
     * Centraliza la obtencion de un ID de registro en Google Cloud Messaging,
     * ademas administra el guardado y la obtencion desde una cache,
     * para no solicitar continuamente un nuevo ID de registro a Google.
     * La cache se invalida cuando cambia la version de la aplicacion.
     */

    private static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    private static String RegID;
    private static GoogleCloudMessaging GCM;

    /**
     * Esta clase llama el metodo de varias clases en paquete, la consulta de obtener el ID
     * del Google Cloud Messaging y el registro para recibir notificaciones
     */
    public static void obtenerGuardarRegID() {
        GCM = GoogleCloudMessaging.getInstance(Configuracion.appContext);
        // obtiene el registro de la cache
        RegID = verificarRegID(Configuracion.appContext);
        if (TextUtils.isEmpty(RegID)) {
            // no hay registro, obtenemos uno nuevo
            obtenerRegID();
        } else {
            //Enviar registro del dispositivo con ID de cache
            if ((Configuracion.AndroidID() != null) && (Conectividad.MacAddress() != null)) {
                RegistroDispositivoPublish.enviarRegID(RegID);
            }
        }
    }

    /**
     * Obtiene el ID por cache.
     *
     * @param context Contexto de la aplicación
     * @return Devuelve el ID en cache o vacio si cambio la version de la aplicacion
     */
    private static String verificarRegID(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("VistaRack", Context.MODE_PRIVATE);
        String regID = prefs.getString(PROPERTY_REG_ID, "");
        int currentVersions = Configuracion.versionCode();
        int registeredVersions = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        if (registeredVersions != currentVersions) {
            return "";
        }
        return regID;
    }

    /**
     * Obtiene un ID nuevo de gcm en segundo plano, lo guarda en cache
     * y envia el registro del dispositivo; un error solo se registra en el log
     */
    private static void obtenerRegID() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (GCM == null)
                        GCM = GoogleCloudMessaging.getInstance(Configuracion.appContext);
                    RegID = GCM.register(Configuracion.gcm_project_number());
                    // guardamos en cache
                    guardarRegIDCache(Configuracion.appContext, RegID);
                } catch (IOException | NullPointerException ex) {
                    Configuracion.v("Error GCM:" + ex.getMessage());
                }

                if ((Configuracion.AndroidID() != null) && (Conectividad.MacAddress() != null)) {
                    if (!TextUtils.isEmpty(RegID)) {
                        RegistroDispositivoPublish.enviarRegID(RegID);
                    }
                }
            }
        });
    }

    /**
     * Guarda ID de registro en cache.
     *
     * @param context  Contexto de la aplicación
     * @param regID    ID de registro
     */
    private static void guardarRegIDCache(Context context, String regID) {
        final SharedPreferences prefs = context.getSharedPreferences("VistaRack", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regID);
        editor.putInt(PROPERTY_APP_VERSION, Configuracion.versionCode());
        editor.apply();
    }

}
