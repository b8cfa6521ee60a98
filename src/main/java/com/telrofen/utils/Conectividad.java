package com.telrofen.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.telrofen.Configuracion;

public class Conectividad {

    private static android.content.Context context = Configuracion.appContext;

    /**
     * Obtener el información de la red disponible. Puede o no tener conexión a
     * Internet.
     *
     * @return NetworkInfo con información sobre la red o null
     */
    public static NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo();
    }

    /**
     * Comprueba si tiene conexion a Internet.
     *
     * @return boolean con estado de red
     */
    public static boolean tieneInternet() {
        NetworkInfo ni = getNetworkInfo();

        return ni != null && ni.isConnected();
    }

    /**
     * Comprueba si está conectado por Wifi.
     *
     * @return true si está conectado por wifi, sino false.
     */
    public static boolean esPorWifi() {
        NetworkInfo ni = getNetworkInfo();

        return ni != null && ni.isConnected()
                && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Comprueba si esta conectado por redes moviles.
     *
     * @return true si está conectado por redes moviles, sino false.
     */
    public static boolean esPorRedesMoviles() {
        NetworkInfo ni = getNetworkInfo();

        return ni != null && ni.isConnected()
                && ni.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Comprueba si esta conectado por una conexión rápida (Wifi / 3G).
     *
     * @return true si está conectado y es rápida, sino false.
     */
    public static boolean esRapida() {
        NetworkInfo ni = getNetworkInfo();

        return ni != null && ni.isConnected()
                && esRapida(ni.getType(), ni.getSubtype());
    }

    public static String MacAddress() {
        WifiManager wim = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

        WifiInfo winfo = wim.getConnectionInfo();

        return winfo.getMacAddress(); // Aca esta la MAC
    }

    public static boolean esRapida(int type, int subType) {
        if (type == ConnectivityManager.TYPE_WIFI)
            return true;

        if (type == ConnectivityManager.TYPE_MOBILE) {
            switch (subType) {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    return false; // ~ 14-64 kbps
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    return false; // ~ 50-100 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    return false; // ~ 400-1000 kbps
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    return false; // ~ 600-1400 kbps
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    return false; // ~ 100 kbps
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    return true; // ~ 2-14 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    return true; // ~ 700-1700 kbps
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    return true; // ~ 1-23 Mbps
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    return true; // ~ 400-7000 kbps
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    return true; // ~ 1-2 Mbps
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    return true; // ~ 5 Mbps
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return true; // ~ 10-20 Mbps
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return false; // ~25 kbps
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return true; // ~ 10+ Mbps
                // Unknown
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                default:
                    return false;
            }
        } else
            return false;
    }

}
