// Stand-in for GCM's GoogleCloudMessaging: register gives a registration id for this install and sender
// (a hash of package name, ANDROID_ID and sender ids, the same for the same inputs). Pushes come as the
// "com.google.android.c2dm.intent.RECEIVE" broadcast to GCMBroadcastReceiver.
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.security.MessageDigest;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instancia;
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instancia == null) instancia = new GoogleCloudMessaging(context.getApplicationContext());
        return instancia;
    }

    public String register(String... senderIds) throws IOException {
        String base = context.getPackageName() + ":"
                + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)
                + ":" + String.join(",", senderIds);
        try {
            StringBuilder id = new StringBuilder("gcm-");
            for (byte b : MessageDigest.getInstance("SHA-256").digest(base.getBytes("UTF-8")))
                id.append(String.format("%02x", b));
            return id.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
