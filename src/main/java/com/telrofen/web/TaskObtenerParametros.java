/*
 * Downloads the app's parameter JSON over HTTPS, stores it as a file, then applies it to the
 * shared Parametros singleton and copies that singleton into preferences. doInBackground fetches
 * the JSON and writes the file on a worker thread. onPostExecute then calls cargarParametros,
 * which reads the file rather than the downloaded string, and then salvarParametrosCache, which
 * copies the singleton's fields into SavePreferences. Because cargarParametros reads from disk, a
 * failed download still loads whatever file an earlier run saved. All three steps use the same
 * file path, built from Almacenamiento.pathParametros() and the archivo_parametros string
 * resource.
 */
package com.telrofen.web;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.telrofen.Configuracion;
import com.telrofen.Parametros;
import com.telrofen.nativo.R;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Conectividad;
import com.telrofen.utils.SavePreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Background task with no input and a String result: the response body, or null when the request
 * fails or no URL is available.
 */
public class TaskObtenerParametros extends AsyncTask<Void, Void, String> {
    /**
     * Runs on a worker thread and returns the body exactly as written to the file, or null on any
     * IOException or when the URL is null.
     */
    @Override
    protected String doInBackground(Void... noNecesito) {
        try {
            // url is final so that the anonymous verifier below can read it.
            final URL url = Webservices.urlParametrosAppHTTPS();
            // The verifier ignores its hostname argument and asks the platform default verifier
            // whether the session matches the host of url; with a null url it rejects every
            // connection.
            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                    return url != null && hv.verify(url.getHost(), session);
                }
            };
            // With no URL nothing is fetched, and the method falls through to return null.
            if (url != null) {
                HttpsURLConnection conn = null;
                try {
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setHostnameVerifier(hostnameVerifier);
                    // Both timeouts are 3000 ms, so a stalled connect or read ends in a
                    // SocketTimeoutException, which the outer IOException catch turns into a null
                    // result.
                    conn.setReadTimeout(3000 /* milliseconds */);
                    conn.setConnectTimeout(3000 /* milliseconds */);
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    // The body is decoded as UTF-8 and read line by line. Lines are appended
                    // without separators, so a response of "[{" and "}]" on two lines becomes
                    // "[{}]", which is still valid JSON.
                    InputStreamReader streamReader = new InputStreamReader(conn.getInputStream(), Charsets.UTF_8);
                    BufferedReader in = new BufferedReader(streamReader);
                    String inputLine;
                    StringBuilder sb = new StringBuilder();
                    while ((inputLine = in.readLine()) != null)
                        sb.append(inputLine);
                    //Guardando el fichero, para las llamadas posteriores
                    File file = FileUtils.getFile(Almacenamiento.pathParametros(), Configuracion.getString(R.string.archivo_parametros));
                    // An existing file is removed only when Conectividad reports a connection; the
                    // new body is then written to the same path.
                    if (file.exists() && Conectividad.tieneInternet())
                        FileUtils.forceDelete(file);
                    IOUtils.write(sb.toString(), new FileOutputStream(file), Charsets.UTF_8);
                    // Reached only after the file write succeeds; an IOException while writing
                    // skips this return and yields null, even though the body was read.
                    return sb.toString();
                } finally {
                    if (conn != null)
                        conn.disconnect();
                }
            }
        } catch (IOException e) {
            // Errors are only printed; the caller sees null, and onPostExecute still proceeds.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs on the UI thread after doInBackground. dato is not consulted: the stored file is the
     * source for the load.
     */
    @Override
    protected void onPostExecute(String dato) {
        super.onPostExecute(dato);
        // The load must come first, because salvarParametrosCache reads the values this call sets
        // on the singleton.
        cargarParametros();
        salvarParametrosCache();
    }

    /**
     * Parses the stored file into Parametros.get() and does nothing if the file is missing. Each
     * field is copied only when it is present and usable, so a missing or empty value leaves the
     * singleton's earlier value in place.
     */
    public static void cargarParametros() {
        final File file = FileUtils.getFile(Almacenamiento.pathParametros(), Configuracion.getString(R.string.archivo_parametros));
        if (file.exists()) {
            String jsonString = null;
            try {
                // If the read fails, jsonString stays null; both parses below then fail silently
                // and the loop runs zero times.
                jsonString = IOUtils.toString(new FileInputStream(file));
            } catch (IOException e) {
            }
            //Para ver si estamos en modo Error o no
            try {
                JSONObject objRaiz = new JSONObject(jsonString);
                String string = objRaiz.getString(Parametros.tipo.id_edicion.name());
                if (string.equals("error") || string.equals("empty"))
                    return; //Tenemos datos erroneos y ni siquiera estamos en el array
            } catch (Exception e) {
            }
            JSONArray objeto = null;
            try {
                // An object that passed the check above, or any text that is not an array, leaves
                // objeto null, and the loop is skipped.
                objeto = new JSONArray(jsonString);
            } catch (Exception e) {
            }
            // Every element writes into the same singleton. With two elements, the second
            // element's values override the first's for each field it sets.
            for (int i = 0; i < (objeto != null ? objeto.length() : 0); i++) {
                try {
                    JSONObject objed = objeto.getJSONObject(i);
                    Parametros rev = Parametros.get();
                    // Each numeric field is parsed inside its own try. "150" sets 150, while a
                    // missing key or text like "abc" throws, is swallowed, and keeps the previous
                    // value.
                    try {
                        rev.setId_edicion(Integer.parseInt(objed.getString(Parametros.tipo.id_edicion.name())));
                    } catch (Exception e) {
                    }
                    try {
                        rev.setDpi_imagen(Integer.parseInt(objed.getString(Parametros.tipo.dpi_imagen.name())));
                    } catch (Exception e) {
                    }
                    // From here down to mail_contacto, getString throws when a key is missing.
                    // That jumps to the catch at the end of the element and skips every later
                    // field of this element.
                    String string = objed.getString(Parametros.tipo.app_name.name());
                    if (string.length() > 0)
                        rev.setApp_name(string);
                    string = objed.getString(Parametros.tipo.url_imagenes.name());
                    if (string.length() > 0)
                        rev.setUrl_imagenes(string);
                    string = objed.getString(Parametros.tipo.url_website.name());
                    if (string.length() > 0)
                        rev.setUrl_website(string);
                    string = objed.getString(Parametros.tipo.url_faq.name());
                    if (string.length() > 0)
                        rev.setUrl_faq(string);
                    string = objed.getString(Parametros.tipo.url_politicas.name());
                    if (string.length() > 0)
                        rev.setUrl_politicas(string);
                    string = objed.getString(Parametros.tipo.mail_contacto.name());
                    if (string.length() > 0)
                        rev.setMail_contacto(string);
                    // esUno gives true only for the exact text "1"; "0", "true" and "" all give
                    // false. These seven keys use getString, so a missing one also ends processing
                    // of the element.
                    rev.setUsa_solo_orientacion_vertical(esUno(objed.getString(Parametros.tipo.usa_solo_orientacion_vertical.name())));
                    rev.setUsa_modelo_free(esUno(objed.getString(Parametros.tipo.usa_modelo_free.name())));
                    rev.setUsa_modelo_freemium(esUno(objed.getString(Parametros.tipo.usa_modelo_freemium.name())));
                    rev.setUsa_codigos(esUno(objed.getString(Parametros.tipo.usa_codigos.name())));
                    rev.setUsa_suscripcion_externa(esUno(objed.getString(Parametros.tipo.usa_suscripcion_externa.name())));
                    rev.setUsa_acceso_sin_producto(esUno(objed.getString(Parametros.tipo.usa_acceso_sin_producto.name())));
                    rev.setRack_tiene_multirack(esUno(objed.getString(Parametros.tipo.rack_tiene_multirack.name())));
                    try {
                        rev.setRack_portadas_limite(Integer.parseInt(objed.getString(Parametros.tipo.rack_portadas_limite.name())));
                    } catch (Exception e) {
                    }
                    // From here on, leerString returns "" for a missing key instead of throwing,
                    // so absent keys no longer end the element early. An empty result keeps the
                    // previous string value.
                    string = leerString(objed, Parametros.tipo.rack_formato_fecha, "");
                    if (string.length() > 0)
                        rev.setRack_formato_fecha(string);
                    string = leerString(objed, Parametros.tipo.rack_formato_fecha_new, "");
                    if (string.length() > 0)
                        rev.setRack_formato_fecha_new(string);
                    // For flags read through leerString, a missing key reads as "" and sets the
                    // flag to false rather than keeping its old value.
                    rev.setRack_portadas_tiene_fecha_limite(esUno(leerString(objed, Parametros.tipo.rack_portadas_tiene_fecha_limite, "")));
                    string = leerString(objed, Parametros.tipo.rack_portadas_fecha_limite, "");
                    if (string.length() > 0)
                        rev.setRack_portadas_fecha_limite(string);
                    rev.setRack_mostrar_ayuda(esUno(leerString(objed, Parametros.tipo.rack_mostrar_ayuda, "")));
                    rev.setRack_mostrar_contacto(esUno(leerString(objed, Parametros.tipo.rack_mostrar_contacto, "")));
                    rev.setRack_mostrar_faq(esUno(leerString(objed, Parametros.tipo.rack_mostrar_faq, "")));
                    rev.setRack_mostrar_politicas(esUno(leerString(objed, Parametros.tipo.rack_mostrar_politicas, "")));
                    rev.setRack_theme_white(esUno(leerString(objed, Parametros.tipo.rack_theme_white, "")));
                    rev.setRack_usa_autodescargas(esUno(leerString(objed, Parametros.tipo.rack_usa_autodescargas, "")));
                    rev.setToolbar_secciones_por_contenido(esUno(leerString(objed, Parametros.tipo.toolbar_secciones_por_contenido, "")));
                    rev.setToolbar_con_website(esUno(leerString(objed, Parametros.tipo.toolbar_con_website, "")));
                    rev.setToolbar_con_info(esUno(leerString(objed, Parametros.tipo.toolbar_con_info, "")));
                    rev.setToolbar_con_ayuda(esUno(leerString(objed, Parametros.tipo.toolbar_con_ayuda, "")));
                    rev.setToolbar_con_ediciones(esUno(leerString(objed, Parametros.tipo.toolbar_con_ediciones, "")));
                    rev.setToolbar_con_secciones(esUno(leerString(objed, Parametros.tipo.toolbar_con_secciones, "")));
                    rev.setToolbar_con_compartir(esUno(leerString(objed, Parametros.tipo.toolbar_con_compartir, "")));
                    rev.setToolbar_boton_a_la_izquierda(esUno(leerString(objed, Parametros.tipo.toolbar_boton_a_la_izquierda, "")));
                    rev.setUsa_publicidad(esUno(leerString(objed, Parametros.tipo.usa_publicidad, "")));
                    rev.setUsa_calificar_aplicacion(esUno(leerString(objed, Parametros.tipo.usa_calificar_aplicacion, "")));
                    rev.setCalificar_boton_no_mostrar(esUno(leerString(objed, Parametros.tipo.calificar_boton_no_mostrar, "")));
                    rev.setCalificar_en_cada_actualizacion(esUno(leerString(objed, Parametros.tipo.calificar_en_cada_actualizacion, "")));
                    // A missing key makes getString throw inside this inner try, so only this
                    // count keeps its previous value and the element continues.
                    try {
                        rev.setCalificar_numero_ejecuciones(Integer.parseInt(objed.getString(Parametros.tipo.calificar_numero_ejecuciones.name())));
                    } catch (Exception e) {
                    }
                    try {
                        rev.setCalificar_numero_dias(Integer.parseInt(objed.getString(Parametros.tipo.calificar_numero_dias.name())));
                    } catch (Exception e) {
                    }
                    rev.setAceleracion_por_software(esUno(leerString(objed, Parametros.tipo.aceleracion_por_software, "")));
                    rev.setUsa_google_analytics(esUno(leerString(objed, Parametros.tipo.usa_google_analytics, "")));
                    string = leerString(objed, Parametros.tipo.google_analytics_ua, "");
                    if (string.length() > 0)
                        rev.setGoogle_analytics_ua(string);
                    string = leerString(objed, Parametros.tipo.google_analytics_app_name, "");
                    if (string.length() > 0)
                        rev.setGoogle_analytics_app_name(string);
                    string = leerString(objed, Parametros.tipo.google_analytics_package_name, "");
                    if (string.length() > 0)
                        rev.setGoogle_analytics_package_name(string);
                    // Any value other than "1", including a missing key read as "", turns Firebase
                    // analytics off.
                    string = leerString(objed, Parametros.tipo.usa_firebase_analytics, "");
                    if (string != null)
                        rev.setUsaFirebaseAnalytics(string.equals("1"));
                    rev.setApp_bloquear(esUno(leerString(objed, Parametros.tipo.app_bloquear, "")));
                    rev.setApp_bloqueo_estricto(esUno(leerString(objed, Parametros.tipo.app_bloqueo_estricto, "")));
                    // A missing key gives "", which fails parseInt and keeps the previous version
                    // code.
                    try {
                        rev.setApp_bloqueo_version_code_nuevo(Integer.parseInt(leerString(objed, Parametros.tipo.app_bloqueo_version_code_nuevo, "")));
                    } catch (Exception e) {
                    }
                    string = leerString(objed, Parametros.tipo.app_bloqueo_version_name_nuevo, "");
                    if (string.length() > 0)
                        rev.setApp_bloqueo_version_name_nuevo(string);
                    string = leerString(objed, Parametros.tipo.app_bloqueo_titulo, "");
                    if (string.length() > 0)
                        rev.setApp_bloqueo_titulo(string);
                    string = leerString(objed, Parametros.tipo.app_bloqueo_mensaje, "");
                    if (string.length() > 0)
                        rev.setApp_bloqueo_mensaje(string);
                    string = leerString(objed, Parametros.tipo.app_bloqueo_url_play_store, "");
                    if (string.length() > 0)
                        rev.setApp_bloqueo_url_play_store(string);
                } catch (Exception e) {
                    // A failure anywhere in the element is logged through Configuracion.e, and the
                    // loop moves on to the next element.
                    Configuracion.e(e);
                }
            }
        }
    }

    /**
     * Returns porDefecto only when the key is absent; when the key is present, the result is true
     * only for "1".
     */
    private static boolean leerBoolean(JSONObject objeto, Parametros.tipo param, boolean porDefecto) {
        if (!objeto.has(param.name()))
            return porDefecto;
        return "1".equals(objeto.optString(param.name()));
    }

    /**
     * TextUtils.equals accepts null, so a null argument gives false instead of throwing.
     */
    private static boolean esUno(String s) {
        return TextUtils.equals(s, "1");
    }

    /**
     * Returns porDefecto when the key is absent, so callers that pass "" can test length() without
     * a null check.
     */
    private static String leerString(JSONObject objeto, Parametros.tipo param, String porDefecto) {
        return objeto.optString(param.name(), porDefecto);
    }

    /**
     * Writes the singleton's current values into SavePreferences, storing each setting under its
     * Parametros.tipo name, which is the same key used in the JSON.
     */
    private static void salvarParametrosCache() {
        final Context context = Configuracion.appContext;
        Parametros rev = Parametros.get();
        SavePreferences.guardarInteger(context, Parametros.tipo.id_edicion.name(), rev.getId_edicion());
        // The stored rack_portadas_limite is read before the write further down overwrites it, so
        // this check sees the value saved by an earlier run. The freshly loaded value counts only
        // when the stored one is 0 or less. For example, stored 0 and loaded 12 give limite 12,
        // which marks tieneParametros true; stored 0 and loaded 0 leave the flag unchanged.
        int limite = 0;
        if (SavePreferences.getInteger(context, Parametros.tipo.rack_portadas_limite.name()) > 0)
            limite = SavePreferences.getInteger(context, Parametros.tipo.rack_portadas_limite.name());
        else
            limite = rev.getRack_portadas_limite() > 0 ? rev.getRack_portadas_limite() : 0;
        // tieneParametros is only ever set to true here, never reset to false.
        if (limite > 0)
            rev.setTieneParametros(true);
        SavePreferences.guardarInteger(context, Parametros.tipo.dpi_imagen.name(), rev.getDpi_imagen());
        SavePreferences.guardarString(context, Parametros.tipo.app_name.name(), rev.getApp_name());
        SavePreferences.guardarString(context, Parametros.tipo.url_imagenes.name(), rev.getUrl_imagenes());
        SavePreferences.guardarString(context, Parametros.tipo.url_website.name(), rev.getUrl_website());
        SavePreferences.guardarString(context, Parametros.tipo.url_faq.name(), rev.getUrl_faq());
        SavePreferences.guardarString(context, Parametros.tipo.url_politicas.name(), rev.getUrl_politicas());
        SavePreferences.guardarString(context, Parametros.tipo.mail_contacto.name(), rev.getMail_contacto());
        SavePreferences.guardarBoolean(context, Parametros.tipo.usa_solo_orientacion_vertical.name(), Parametros.get().isUsa_solo_orientacion_vertical());
        SavePreferences.guardarBoolean(context, Parametros.tipo.usa_modelo_free.name(), Parametros.get().isUsa_modelo_free());
        SavePreferences.guardarBoolean(context, Parametros.tipo.usa_modelo_freemium.name(), rev.isUsa_modelo_freemium());
        SavePreferences.guardarBoolean(context, Parametros.tipo.usa_codigos.name(), rev.isUsa_codigos());
        SavePreferences.guardarBoolean(context, Parametros.tipo.usa_suscripcion_externa.name(), rev.isUsa_suscripcion_externa());
        SavePreferences.guardarBoolean(context, Parametros.tipo.usa_acceso_sin_producto.name(), rev.isUsa_acceso_sin_producto());
        SavePreferences.guardarBoolean(context, Parametros.tipo.rack_tiene_multirack.name(), rev.isRack_tiene_multirack());
        // Saves the loaded limit; the check at the top of the next call reads it back.
        SavePreferences.guardarInteger(context, Parametros.tipo.rack_portadas_limite.name(), rev.getRack_portadas_limite());
        SavePreferences.guardarString(context, Parametros.tipo.rack_formato_fecha.name(), rev.getRack_formato_fecha());
        SavePreferences.guardarBoolean(context, Parametros.tipo.rack_portadas_tiene_fecha_limite.name(), rev.isRack_portadas_tiene_fecha_limite());
        SavePreferences.guardarString(context, Parametros.tipo.rack_portadas_fecha_limite.name(), rev.getRack_portadas_fecha_limite());
        SavePreferences.guardarBoolean(context, Parametros.tipo.rack_mostrar_ayuda.name(), rev.isRack_mostrar_ayuda());
        SavePreferences.guardarBoolean(context, Parametros.tipo.rack_mostrar_contacto.name(), rev.isRack_mostrar_contacto());
        SavePreferences.guardarBoolean(context, Parametros.tipo.rack_mostrar_faq.name(), rev.isRack_mostrar_faq());
        SavePreferences.guardarBoolean(context, Parametros.tipo.rack_mostrar_politicas.name(), rev.isRack_mostrar_politicas());
        SavePreferences.guardarBoolean(context, Parametros.tipo.rack_theme_white.name(), rev.isRack_theme_white());
        SavePreferences.guardarBoolean(context, Parametros.tipo.rack_usa_autodescargas.name(), rev.isRack_usa_autodescargas());
        SavePreferences.guardarBoolean(context, Parametros.tipo.toolbar_secciones_por_contenido.name(), rev.isToolbar_secciones_por_contenido());
        SavePreferences.guardarBoolean(context, Parametros.tipo.toolbar_con_website.name(), rev.isToolbar_con_website());
        SavePreferences.guardarBoolean(context, Parametros.tipo.toolbar_con_info.name(), rev.isToolbar_con_info());
        SavePreferences.guardarBoolean(context, Parametros.tipo.toolbar_con_ayuda.name(), rev.isToolbar_con_ayuda());
        SavePreferences.guardarBoolean(context, Parametros.tipo.toolbar_con_ediciones.name(), rev.isToolbar_con_ediciones());
        SavePreferences.guardarBoolean(context, Parametros.tipo.toolbar_con_secciones.name(), rev.isToolbar_con_secciones());
        SavePreferences.guardarBoolean(context, Parametros.tipo.toolbar_con_compartir.name(), rev.isToolbar_con_compartir());
        SavePreferences.guardarBoolean(context, Parametros.tipo.toolbar_boton_a_la_izquierda.name(), rev.isToolbar_boton_a_la_izquierda());
        SavePreferences.guardarBoolean(context, Parametros.tipo.usa_publicidad.name(), rev.isUsa_publicidad());
        SavePreferences.guardarBoolean(context, Parametros.tipo.usa_calificar_aplicacion.name(), rev.isUsa_calificar_aplicacion());
        SavePreferences.guardarBoolean(context, Parametros.tipo.calificar_boton_no_mostrar.name(), rev.isCalificar_boton_no_mostrar());
        SavePreferences.guardarBoolean(context, Parametros.tipo.calificar_en_cada_actualizacion.name(), rev.isCalificar_en_cada_actualizacion());
        SavePreferences.guardarInteger(context, Parametros.tipo.calificar_numero_ejecuciones.name(), rev.getCalificar_numero_ejecuciones());
        SavePreferences.guardarInteger(context, Parametros.tipo.calificar_numero_dias.name(), rev.getCalificar_numero_dias());
        SavePreferences.guardarBoolean(context, Parametros.tipo.aceleracion_por_software.name(), rev.isAceleracion_por_software());
        SavePreferences.guardarBoolean(context, Parametros.tipo.usa_google_analytics.name(), rev.isUsa_google_analytics());
        SavePreferences.guardarString(context, Parametros.tipo.google_analytics_ua.name(), rev.getGoogle_analytics_ua());
        SavePreferences.guardarString(context, Parametros.tipo.google_analytics_app_name.name(), rev.getGoogle_analytics_app_name());
        SavePreferences.guardarString(context, Parametros.tipo.google_analytics_package_name.name(), rev.getGoogle_analytics_package_name());
        SavePreferences.guardarBoolean(context, Parametros.tipo.usa_firebase_analytics.name(), rev.isUsaFirebaseAnalytics());
        SavePreferences.guardarBoolean(context, Parametros.tipo.app_bloquear.name(), rev.isApp_bloquear());
        SavePreferences.guardarBoolean(context, Parametros.tipo.app_bloqueo_estricto.name(), rev.isApp_bloqueo_estricto());
        SavePreferences.guardarInteger(context, Parametros.tipo.app_bloqueo_version_code_nuevo.name(), rev.getApp_bloqueo_version_code_nuevo());
        SavePreferences.guardarString(context, Parametros.tipo.app_bloqueo_version_name_nuevo.name(), rev.getApp_bloqueo_version_name_nuevo());
        SavePreferences.guardarString(context, Parametros.tipo.app_bloqueo_titulo.name(), rev.getApp_bloqueo_titulo());
        SavePreferences.guardarString(context, Parametros.tipo.app_bloqueo_mensaje.name(), rev.getApp_bloqueo_mensaje());
        SavePreferences.guardarString(context, Parametros.tipo.app_bloqueo_url_play_store.name(), rev.getApp_bloqueo_url_play_store());
    }
}
