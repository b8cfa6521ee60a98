/*
 * Creates the notification channel before a notification is posted, and derives the
 * updates-channel ID from the package name.
 */
package com.telrofen.notificaciones;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class CanalesDeNotificacion {

    public CanalesDeNotificacion() {
    }

    public static void verificarCanal(Context context, final String idCanal, final String nombreCanal) {
        NotificationManager servicioNotificacion = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (servicioNotificacion == null) return;

        // Creating a channel whose ID already exists does not make a duplicate, so this can run
        // before every notification.
        NotificationChannel canal = new NotificationChannel(idCanal, nombreCanal, NotificationManager.IMPORTANCE_DEFAULT);
        servicioNotificacion.createNotificationChannel(canal);
    }

    public static String getIdCanalActualizaciones(Context context) {
        // No separator is added: package "com.x" yields "com.xp88_actualizaciones".
        return context.getPackageName() + "p88_actualizaciones";
    }
}
