/*
 * Receives the push broadcast and hands it to `GCMIntentService` as queued background work.
 */
package com.telrofen.notificaciones;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telrofen.Configuracion;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    public GCMBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The intent is retargeted explicitly to `GCMIntentService` in this package. A
            // `RuntimeException` is only logged, so the message is dropped.
            ComponentName cn = new ComponentName(context.getPackageName(),
                    GCMIntentService.class.getName());
            GCMIntentService.enqueueWork(context, intent.setComponent(cn));
        } catch (RuntimeException e) {
            Configuracion.v(e.getMessage());
        }

    }
}
