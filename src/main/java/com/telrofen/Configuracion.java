/*
 * Central static access point for the app. cargarConfiguracion stores the application Context that
 * nearly every other method reads, so it has to run before those methods or they fail on a null
 * context. Log helpers write under one tag. Preference accessors use resource entry names as keys
 * in one private preferences file. Remote settings are read through Parametros.get() on every
 * call. Screen, memory, locale and date helpers sit beside a few process-wide static fields that
 * hold session state in memory only.
 */
package com.telrofen;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;

import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.telrofen.datos.Sticker;
import com.telrofen.estadisticas.FBAnalytics;
import com.telrofen.nativo.R;
import com.telrofen.utils.Almacenamiento;

import org.apache.commons.io.FilenameUtils;

import java.text.MessageFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Configuracion {

    /**
     * Every log line from this class is written under this one tag, whatever its priority.
     */
    private static final String TAG = "Revista";

    /**
     * Null until cargarConfiguracion runs, and changed only there.
     */
    public static Context appContext;

    /**
     * These statics live only in memory. They return to these defaults whenever the process
     * restarts, unlike values kept in preferences.
     */
    private static List<Sticker> stickers = new ArrayList<>();
    private static long edicionTest = 0;
    private static long primerPortada = 0;
    private static boolean ejemplarLeido = false;
    private static boolean pantallaBajaResolucion = false;

    public static void cargarConfiguracion(Context context) {
        // The application context is kept in preference to an Activity. If getApplicationContext()
        // returns null, the given context is stored as it is.
        Context aplicacion = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Returning when the same context is already stored means FBAnalytics.init runs once per
        // distinct context. A different context replaces the stored one and initializes analytics
        // again.
        if (aplicacion == appContext)
            return;
        appContext = aplicacion;
        FBAnalytics.init(appContext);
    }

    // region Log

    public static void v(String mensaje, Object... args) {
        log(Log.VERBOSE, mensaje, args);
    }

    public static void d(String mensaje, Object... args) {
        log(Log.DEBUG, mensaje, args);
    }

    public static void i(String mensaje, Object... args) {
        log(Log.INFO, mensaje, args);
    }

    public static void w(String mensaje, Object... args) {
        log(Log.WARN, mensaje, args);
    }

    public static void e(String mensaje, Object... args) {
        log(Log.ERROR, mensaje, args);
    }

    public static void e(Throwable t) {
        // If the throwable has no message, string concatenation in e(Throwable, String) writes the
        // text "null" before the stack trace.
        e(t, t.getMessage());
    }

    public static void e(Throwable t, String mensaje) {
        Log.println(Log.ERROR, TAG, mensaje + "\n" + Log.getStackTraceString(t));
    }

    private static void log(int prioridad, String mensaje, Object... args) {
        // MessageFormat is applied only when arguments are passed. A message with no arguments
        // keeps braces and apostrophes literally. With arguments, single quotes act as escapes,
        // and numbers get locale grouping: "{0}" with 12345 gives "12,345". A null message becomes
        // "null".
        String texto = args.length > 0 ? MessageFormat.format(String.valueOf(mensaje), args) : String.valueOf(mensaje);
        // A Throwable argument can fill a {n} placeholder, and it is also appended as a full stack
        // trace. For example, d("Carga {0}", ex) logs "Carga " plus ex.toString(), then the trace.
        for (Object arg : args) {
            if (arg instanceof Throwable)
                texto = texto + "\n" + Log.getStackTraceString((Throwable) arg);
        }
        Log.println(prioridad, TAG, texto);
    }

    // endregion

    // region Recursos y preferencias

    public static String getString(int id, Object... args) {
        // When arguments are given, they fill the format placeholders of the string resource.
        return args.length > 0 ? appContext.getString(id, args) : appContext.getString(id);
    }

    public static int getInt(int id) {
        return appContext.getResources().getInteger(id);
    }

    public static boolean getBoolean(int id) {
        return appContext.getResources().getBoolean(id);
    }

    private static SharedPreferences preferencias() {
        // Every preference accessor except the sticker and state fields shares this single private
        // file.
        return appContext.getSharedPreferences("Configuracion", Context.MODE_PRIVATE);
    }

    private static String clave(int id) {
        // The key is the resource's entry name, not its numeric id. Numeric ids can change between
        // builds, but names stay the same. R.bool.suscripcion_vigente_ok is stored under
        // "suscripcion_vigente_ok" whatever type of value is saved, so renaming a resource orphans
        // its stored value.
        return appContext.getResources().getResourceEntryName(id);
    }

    public static String getPreferenciaString(int id, String porDefecto) {
        return preferencias().getString(clave(id), porDefecto);
    }

    public static void setPreferenciaString(int id, String valor) {
        preferencias().edit().putString(clave(id), valor).apply();
    }

    public static boolean getPreferenciaBoolean(int id, boolean porDefecto) {
        return preferencias().getBoolean(clave(id), porDefecto);
    }

    public static void setPreferenciaBoolean(int id, boolean valor) {
        preferencias().edit().putBoolean(clave(id), valor).apply();
    }

    public static int getPreferenciaInt(int id, int porDefecto) {
        return preferencias().getInt(clave(id), porDefecto);
    }

    public static void setPreferenciaInt(int id, int valor) {
        preferencias().edit().putInt(clave(id), valor).apply();
    }

    public static long getPreferenciaLong(int id, long porDefecto) {
        return preferencias().getLong(clave(id), porDefecto);
    }

    public static void setPreferenciaLong(int id, long valor) {
        preferencias().edit().putLong(clave(id), valor).apply();
    }

    // endregion

    // region Aplicacion

    public static int getIdRevista() {
        return getInt(R.integer.id_revista);
    }

    public static long getIdRevistaMultirack() {
        // This uses a literal key rather than a resource name. The default is the compiled
        // id_revista, widened to long.
        return preferencias().getLong("id_revista_multirack", getIdRevista());
    }

    public static void setIdRevistaMultirack(long idRevista) {
        preferencias().edit().putLong("id_revista_multirack", idRevista).apply();
    }

    public static String packageName() {
        return appContext.getPackageName();
    }

    public static String app_name() {
        String nombre = Parametros.get().getApp_name();
        // A remote name wins unless it is null or empty. In that case the app_name string resource
        // is used.
        return nombre == null || nombre.isEmpty() ? getString(R.string.app_name) : nombre;
    }

    private static PackageInfo paquete() {
        try {
            return appContext.getPackageManager().getPackageInfo(packageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, an empty PackageInfo is returned, so versionCode
            // gives 0 and versionName gives null.
            return new PackageInfo();
        }
    }

    public static int versionCode() {
        return paquete().versionCode;
    }

    public static String versionName() {
        return paquete().versionName;
    }

    public static String versionAndroid() {
        return Build.VERSION.RELEASE;
    }

    public static String AndroidID() {
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isDebuggable() {
        return (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean debugEnEmulador() {
        // True only for a debuggable build whose build fingerprint starts with "generic".
        return isDebuggable() && Build.FINGERPRINT.startsWith("generic");
    }

    public static String textoVersionSplash() {
        // Version name "2.1" with code 45 gives "v2.1 (45)". The format uses the JVM default
        // locale.
        return String.format(defaultLocale(), "v%s (%d)", versionName(), versionCode());
    }

    public static String agenteDescargas() {
        // This gives something like "pkg/2.1 (Android 13)". No locale is passed, so the default
        // locale applies.
        return String.format("%s/%s (Android %s)", packageName(), versionName(), versionAndroid());
    }

    public static String gcm_project_number() {
        return getString(R.string.gcm_project_number);
    }

    public static String mensajeCompartir() {
        // Joins the "reading" text, the app name and the store text, then adds a store link built
        // from this package's id.
        return getString(R.string.social_estoy_leyendo) + " " + app_name() + ". " + getString(R.string.social_play_store)
                + String.format(" https://play.google.com/store/apps/details?id=%s", packageName());
    }

    public static String alertaMensajeMemoriaDisponible() {
        return getString(R.string.alerta_memoria_disponible, Almacenamiento.minimo());
    }

    public static AdManagerAdRequest crearAdRequest() {
        // Builds a request with no targeting or custom values.
        return new AdManagerAdRequest.Builder().build();
    }

    // endregion

    // region Parametros

    public static boolean tienePublicidad() {
        // This method and every one after it in this region read Parametros.get() on each call and
        // keep nothing here, so the current remote values always apply.
        return Parametros.get().isUsa_publicidad();
    }

    public static boolean esFree() {
        return Parametros.get().isUsa_modelo_free();
    }

    public static boolean esFreemium() {
        return Parametros.get().isUsa_modelo_freemium();
    }

    public static boolean usaCodigos() {
        return Parametros.get().isUsa_codigos();
    }

    public static boolean usaSuscripcionExterna() {
        return Parametros.get().isUsa_suscripcion_externa();
    }

    public static boolean usa_acceso_sin_producto() {
        return Parametros.get().isUsa_acceso_sin_producto();
    }

    public static boolean usa_solo_orientacion_vertical() {
        return Parametros.get().isUsa_solo_orientacion_vertical();
    }

    public static boolean white_theme() {
        return Parametros.get().isRack_theme_white();
    }

    public static boolean tiene_multirack() {
        return Parametros.get().isRack_tiene_multirack();
    }

    public static int limite_portadas() {
        return Parametros.get().getRack_portadas_limite();
    }

    public static boolean tiene_fecha_limite_portadas() {
        return Parametros.get().isRack_portadas_tiene_fecha_limite();
    }

    public static String fecha_limite_portadas() {
        return Parametros.get().getRack_portadas_fecha_limite();
    }

    public static boolean usa_autodescargas() {
        return Parametros.get().isRack_usa_autodescargas();
    }

    public static boolean mostrar_contacto_ayuda() {
        return Parametros.get().isRack_mostrar_ayuda();
    }

    public static boolean mostrar_contacto_contacto() {
        return Parametros.get().isRack_mostrar_contacto();
    }

    public static boolean mostrar_contacto_faq() {
        return Parametros.get().isRack_mostrar_faq();
    }

    public static boolean mostrar_contacto_politicas() {
        return Parametros.get().isRack_mostrar_politicas();
    }

    public static boolean secciones_por_contenido() {
        return Parametros.get().isToolbar_secciones_por_contenido();
    }

    public static boolean mostrar_boton_toolbar_website() {
        return Parametros.get().isToolbar_con_website();
    }

    public static boolean mostrar_boton_toolbar_info() {
        return Parametros.get().isToolbar_con_info();
    }

    public static boolean mostrar_boton_toolbar_ayuda() {
        return Parametros.get().isToolbar_con_ayuda();
    }

    public static boolean mostrar_boton_toolbar_ediciones() {
        return Parametros.get().isToolbar_con_ediciones();
    }

    public static boolean mostrar_boton_toolbar_secciones() {
        return Parametros.get().isToolbar_con_secciones();
    }

    public static boolean mostrar_boton_toolbar_compartir() {
        return Parametros.get().isToolbar_con_compartir();
    }

    public static boolean boton_toolbar_a_la_izquierda() {
        return Parametros.get().isToolbar_boton_a_la_izquierda();
    }

    public static boolean usa_calificar_aplicacion() {
        return Parametros.get().isUsa_calificar_aplicacion();
    }

    public static boolean calificar_boton_no_mostrar() {
        return Parametros.get().isCalificar_boton_no_mostrar();
    }

    public static boolean calificar_en_cada_actualizacion() {
        return Parametros.get().isCalificar_en_cada_actualizacion();
    }

    public static int calificar_numero_ejecuciones() {
        return Parametros.get().getCalificar_numero_ejecuciones();
    }

    public static int calificar_numero_dias() {
        return Parametros.get().getCalificar_numero_dias();
    }

    public static boolean aceleracion_por_sw() {
        return Parametros.get().isAceleracion_por_software();
    }

    public static boolean usa_google_analytics() {
        return Parametros.get().isUsa_google_analytics();
    }

    public static boolean usaFirebaseAnalytics() {
        return Parametros.get().isUsaFirebaseAnalytics();
    }

    public static String ga_tracking_id_UA() {
        return Parametros.get().getGoogle_analytics_ua();
    }

    public static String ga_package_name() {
        return Parametros.get().getGoogle_analytics_package_name();
    }

    public static String getURLBaseImagenes() {
        return Parametros.get().getUrl_imagenes();
    }

    public static String urlContactoWebsite() {
        return Parametros.get().getUrl_website();
    }

    public static String url_contacto_faq() {
        return Parametros.get().getUrl_faq();
    }

    public static String url_contacto_politicas() {
        return Parametros.get().getUrl_politicas();
    }

    public static String mail_contacto() {
        return Parametros.get().getMail_contacto();
    }

    public static float factorCoordenada() {
        // The image dpi is divided by 72: 144 gives 2.0 and 72 gives 1.0.
        return Parametros.get().getDpi_imagen() / 72f;
    }

    public static float factorLayer() {
        // This is a constant scale of 1, whatever the parameters say.
        return 1f;
    }

    // endregion

    // region Recursos de la app

    public static boolean usa_p88_login_rack() {
        // Unlike the Parametros values, these come from compiled resources and are fixed for each
        // build.
        return getBoolean(R.bool.usa_login_rack);
    }

    public static boolean isUsaRackDinamico() {
        return getBoolean(R.bool.usa_rack_dinamico);
    }

    public static boolean muestraLogoPublishRack() {
        return getBoolean(R.bool.muestra_logo_rack);
    }

    public static boolean muestraLogoPublishDocumento() {
        return getBoolean(R.bool.muestra_logo_documento);
    }

    public static boolean muestraLogoPublishSecciones() {
        return getBoolean(R.bool.muestra_logo_secciones);
    }

    public static boolean conNavegacionHorizontal() {
        return getBoolean(R.bool.con_navegacion_horizontal);
    }

    public static boolean botonToolbarHaceBack() {
        return getBoolean(R.bool.boton_toolbar_hace_back);
    }

    public static String urlFacebook() {
        return getString(R.string.url_facebook);
    }

    public static String urlTwitter() {
        return getString(R.string.url_twitter);
    }

    // endregion

    // region Pantalla y memoria

    public static String tamanoScreen() {
        // Only the size bits of screenLayout are kept. Small, normal and undefined sizes all map
        // to "smartphone".
        int tamano = appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (tamano == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            return "xlarge";
        if (tamano == Configuration.SCREENLAYOUT_SIZE_LARGE)
            return "large";
        return "smartphone";
    }

    public static Point tamanoPantalla(Activity actividad) {
        Point tamano = new Point();
        actividad.getWindowManager().getDefaultDisplay().getSize(tamano);
        return tamano;
    }

    public static int dipApx(int dip) {
        // The value is rounded to the nearest pixel. At density 1.5, 15 dip is 22.5 and becomes
        // 23. At density 2.0, 16 dip becomes 32.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, appContext.getResources().getDisplayMetrics()));
    }

    public static int getAltoBarraNavegacion() {
        // The platform dimension is looked up by name. getIdentifier returns 0 when the name is
        // absent, and then the height is reported as 0.
        int id = appContext.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? appContext.getResources().getDimensionPixelSize(id) : 0;
    }

    public static boolean getPantallaBajaResolucion() {
        return pantallaBajaResolucion;
    }

    public static void setPantallaBajaResolucion(boolean bajaResolucion) {
        pantallaBajaResolucion = bajaResolucion;
    }

    public static long memoriaMaxima() {
        // This is the largest heap this process may grow to, not the device's RAM.
        return Runtime.getRuntime().maxMemory();
    }

    public static long memoriaDispositivo() {
        Runtime runtime = Runtime.getRuntime();
        // This is the heap this process is using right now: allocated minus free. It is not the
        // device's memory.
        return runtime.totalMemory() - runtime.freeMemory();
    }

    public static long getTotalRAM() {
        ActivityManager.MemoryInfo memoria = new ActivityManager.MemoryInfo();
        ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoria);
        // Bytes are converted to whole MiB with integer division: 3,221,225,472 bytes gives 3072.
        return memoria.totalMem / (1024 * 1024);
    }

    public static boolean tieneMinRam() {
        // At least 1024 MiB of total device RAM counts as enough.
        return getTotalRAM() >= 1024;
    }

    // endregion

    // region Idioma y fechas

    public static Locale defaultLocale() {
        // The JVM default locale. This can differ from locale(), which reads the resource
        // configuration.
        return Locale.getDefault();
    }

    public static Locale locale() {
        return appContext.getResources().getConfiguration().locale;
    }

    public static Locale getLocaleMx() {
        return new Locale("es", "MX");
    }

    public static boolean esIdiomaEspañol() {
        return "es".equals(locale().getLanguage());
    }

    public static SimpleDateFormat formatoFechaBD() {
        // Locale.US keeps the digits and layout fixed whatever the device language. A new instance
        // is made on each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public static SimpleDateFormat formatoFechaHoraBD() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    }

    public static SimpleDateFormat formatoFechaRack() {
        // The newer remote format is tried first, then the older one, then "MMMM yyyy". The result
        // is formatted in the resource locale, so month names follow the app's language.
        String formato = Parametros.get().getRack_formato_fecha_new();
        if (formato == null || formato.isEmpty())
            formato = Parametros.get().getRack_formato_fecha();
        if (formato == null || formato.isEmpty())
            formato = "MMMM yyyy";
        return new SimpleDateFormat(formato, locale());
    }

    public static Date fechaLocalBanner() {
        // Returns today's date at 00:00:00.000 in the device's time zone.
        Calendar hoy = Calendar.getInstance();
        hoy.set(Calendar.HOUR_OF_DAY, 0);
        hoy.set(Calendar.MINUTE, 0);
        hoy.set(Calendar.SECOND, 0);
        hoy.set(Calendar.MILLISECOND, 0);
        return hoy.getTime();
    }

    public static String caracteresEspeciales(String texto) {
        // NFD splits accented letters into a base letter plus combining marks, and \p{M} then
        // removes the marks. "Español" becomes "Espanol" and "acción" becomes "accion".
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    public static String quitarExtension(String ruta) {
        // Only the last extension is removed: "a/b/portada.jpg" gives "a/b/portada", and
        // "x.tar.gz" gives "x.tar".
        return FilenameUtils.removeExtension(ruta);
    }

    // endregion

    // region Estado

    public static List<Sticker> getStickers() {
        // This returns the stored list itself, not a copy, so changes made by callers are shared.
        return stickers;
    }

    public static void setStickers(List<Sticker> lista) {
        // The given reference, including null, replaces the stored list.
        stickers = lista;
    }

    public static long getEdicionTest() {
        return edicionTest;
    }

    public static void setEdicionTest(long edicion) {
        edicionTest = edicion;
    }

    public static long getPrimerPortada() {
        return primerPortada;
    }

    public static void setPrimerPortada(long idPortada) {
        primerPortada = idPortada;
    }

    public static boolean ejemplarFueLeido() {
        return ejemplarLeido;
    }

    public static void setEjemplarLeido(boolean leido) {
        ejemplarLeido = leido;
    }

    public static boolean isPermisoDeAlmacenamiento() {
        // Unlike the resource-keyed preferences, this uses a literal key, so it keeps working if
        // resources are renamed.
        return preferencias().getBoolean("permiso_almacenamiento", false);
    }

    public static void setPermisoDeAlmacenamiento(boolean permiso) {
        preferencias().edit().putBoolean("permiso_almacenamiento", permiso).apply();
    }

    // endregion
}
