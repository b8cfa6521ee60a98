/*
 * Holds one shared set of app settings: the edition id, image dpi, links and contact mail, feature
 * and business-model flags, and groups of options for the rack, the toolbar, app rating prompts,
 * analytics and a forced-update block. Callers reach it through get(), which creates the single
 * instance on its first call and hands back that same object afterwards, so a value stored through
 * a setter is seen by every later reader anywhere in the process. Every field starts at the
 * default given in its declaration and changes only through its setter. The nested enum tipo pairs
 * each setting with a string key returned by its toString(). The tieneParametros flag is never
 * changed by this class itself; callers set it to record that the values have been filled in.
 */
package com.telrofen;

public class Parametros {

        /**
         * Shared instance that get() builds on demand; it stays null until the first get() call,
         * and nothing here ever clears it again.
         */
        private static Parametros parametros = null;

        // Control
            private boolean tieneParametros = false;

        // Parámetros básicos
            private int id_edicion = 0;
            /**
             * Numeric settings start at 0, so a reader that runs before any setter call sees 0
             * rather than a real value.
             */
            private int dpi_imagen = 0;
            /**
             * String settings start as "" rather than null, so reading them before they are loaded
             * yields an empty string; the setters store whatever they receive, null included.
             */
            private String app_name = "";
            private String url_imagenes = "";
            private String url_website = "";
            private String url_faq = "";
            private String url_politicas = "";
            private String mail_contacto = "";
            /**
             * These model and access flags all start false and are stored independently, so
             * nothing here stops more than one of them from being true at once.
             */
            private boolean usa_solo_orientacion_vertical = false;
            private boolean usa_modelo_free = false;
            private boolean usa_modelo_freemium = false;
            private boolean usa_codigos = false;
            private boolean usa_suscripcion_externa = false;
            private boolean usa_acceso_sin_producto = false;
    // Parámetros del Rack
            private boolean rack_tiene_multirack = false;
            /**
             * Both the portadas limit and its optional date cutoff default to off: the limit is 0,
             * the flag below is false and the date string is "".
             */
            private int rack_portadas_limite = 0;
            private String rack_formato_fecha = "";
            /**
             * Kept apart from rack_formato_fecha with its own getter, setter and tipo key, so
             * setting one format never changes the other.
             */
            private String rack_formato_fecha_new = "";
            private boolean rack_portadas_tiene_fecha_limite = false;
            private String rack_portadas_fecha_limite = "";
            private boolean rack_mostrar_ayuda = false;
            /**
             * Unlike the other rack_mostrar flags, which start false, the contact option starts
             * true and stays on unless a setter turns it off.
             */
            private boolean rack_mostrar_contacto = true;
            private boolean rack_mostrar_faq = false;
            private boolean rack_mostrar_politicas = false;
            private boolean rack_theme_white = false;
            private boolean rack_usa_autodescargas = false;

    // Parámetros de la Toolbar
            private boolean toolbar_secciones_por_contenido = false;
            /**
             * Toolbar defaults are mixed: website, info, ayuda, secciones, compartir and
             * boton_a_la_izquierda start true, while ediciones and secciones_por_contenido start
             * false.
             */
            private boolean toolbar_con_website = true;
            private boolean toolbar_con_info = true;
            private boolean toolbar_con_ayuda = true;
            private boolean toolbar_con_ediciones = false;
            private boolean toolbar_con_secciones = true;
            private boolean toolbar_con_compartir = true;
            private boolean toolbar_boton_a_la_izquierda = true;

    // Parámetros de configuración
            private boolean usa_publicidad = false;
            /**
             * The rating settings start at false or 0 and are stored exactly as given; this class
             * does not compare the run and day counts with anything.
             */
            private boolean usa_calificar_aplicacion = false;
            private boolean calificar_boton_no_mostrar = false;
            private boolean calificar_en_cada_actualizacion = false;
            private int calificar_numero_ejecuciones = 0;
            private int calificar_numero_dias = 0;
            private boolean aceleracion_por_software = false;

    // Google Analytics
            private boolean usa_google_analytics = false;
            /**
             * Analytics strings start empty like the other string settings, regardless of the
             * usa_google_analytics flag.
             */
            private String google_analytics_ua = "";
            private String google_analytics_app_name = "";
            private String google_analytics_package_name = "";
            /**
             * The only camelCase field, and it defaults to true; its accessors are
             * setUsaFirebaseAnalytics and isUsaFirebaseAnalytics, and its tipo key is
             * usa_firebase_analytics.
             */
            private boolean usaFirebaseAnalytics = true;

    // Actualizaciones críticas
            private boolean app_bloquear = false;
            /**
             * Block settings start off: the flags are false, the version code is 0 and every text
             * is "", so no block data is present until the setters fill it in.
             */
            private boolean app_bloqueo_estricto = false;
            private int app_bloqueo_version_code_nuevo = 0;
            private String app_bloqueo_version_name_nuevo = "";
            private String app_bloqueo_titulo = "";
            private String app_bloqueo_mensaje = "";
            private String app_bloqueo_url_play_store = "";

    /**
     * Each constant carries a string fixed at creation, and toString() returns that string instead
     * of the constant name. For example, tipo.usa_firebase_analytics.toString() gives
     * "usa_firebase_analytics". Because name() always returns the Java identifier, code that needs
     * the stored key should call toString(), since name() and the stored string need not be equal.
     */
    public enum tipo {
        // Parámetros básicos
        id_edicion("id_edicion"),
        dpi_imagen("dpi_imagen"),
        app_name("app_name"),
        url_imagenes("url_imagenes"),
        url_website("url_website"),
        url_faq("url_faq"),
        url_politicas("url_politicas"),
        mail_contacto("mail_contacto"),
        usa_solo_orientacion_vertical("usa_solo_orientacion_vertical"),
        usa_modelo_free("usa_modelo_free"),
        usa_modelo_freemium("usa_modelo_freemium"),
        usa_codigos("usa_codigos"),
        usa_suscripcion_externa("usa_suscripcion_externa"),
        usa_acceso_sin_producto("usa_acceso_sin_producto"),
        // Rack
        rack_tiene_multirack("rack_tiene_multirack"),
        rack_portadas_limite("rack_portadas_limite"),
        rack_formato_fecha_new("rack_formato_fecha_new"),
        rack_formato_fecha("rack_formato_fecha"),
        rack_portadas_tiene_fecha_limite("rack_portadas_tiene_fecha_limite"),
        rack_portadas_fecha_limite("rack_portadas_fecha_limite"),
        rack_mostrar_ayuda("rack_mostrar_ayuda"),
        rack_mostrar_contacto("rack_mostrar_contacto"),
        rack_mostrar_faq("rack_mostrar_faq"),
        rack_mostrar_politicas("rack_mostrar_politicas"),
        rack_theme_white("rack_theme_white"),
        rack_usa_autodescargas("rack_usa_autodescargas"),
        // Toolbar
        toolbar_secciones_por_contenido("toolbar_secciones_por_contenido"),
        toolbar_con_website("toolbar_con_website"),
        toolbar_con_info("toolbar_con_info"),
        toolbar_con_ayuda("toolbar_con_ayuda"),
        toolbar_con_ediciones("toolbar_con_ediciones"),
        toolbar_con_secciones("toolbar_con_secciones"),
        toolbar_con_compartir("toolbar_con_compartir"),
        toolbar_boton_a_la_izquierda("toolbar_boton_a_la_izquierda"),
        // Configuración
        usa_publicidad("usa_publicidad"),
        usa_calificar_aplicacion("usa_calificar_aplicacion"),
        calificar_boton_no_mostrar("calificar_boton_no_mostrar"),
        calificar_en_cada_actualizacion("calificar_en_cada_actualizacion"),
        calificar_numero_ejecuciones("calificar_numero_ejecuciones"),
        calificar_numero_dias("calificar_numero_dias"),
        aceleracion_por_software("aceleracion_por_software"),
        // Google Analytics
        usa_google_analytics("usa_google_analytics"),
        google_analytics_ua("google_analytics_ua"),
        google_analytics_app_name("google_analytics_app_name"),
        google_analytics_package_name("google_analytics_package_name"),
        usa_firebase_analytics("usa_firebase_analytics"),
        // Actualizaciones críticas
        app_bloquear("app_bloquear"),
        app_bloqueo_estricto("app_bloqueo_estricto"),
        app_bloqueo_version_code_nuevo("app_bloqueo_version_code_nuevo"),
        app_bloqueo_version_name_nuevo("app_bloqueo_version_name_nuevo"),
        app_bloqueo_titulo("app_bloqueo_titulo"),
        app_bloqueo_mensaje("app_bloqueo_mensaje"),
        app_bloqueo_url_play_store("app_bloqueo_url_play_store");

        /**
         * Final and assigned once in the constructor, so a constant's key cannot change after the
         * enum is initialised.
         */
        private final String string;

        /**
         * Enum constructors are implicitly private, so only the constants listed above exist, each
         * built with its own key string.
         */
        tipo(String string) {
            this.string = string;
        }

        /**
         * Overrides Enum.toString(), so string concatenation and String.valueOf on a constant also
         * produce the stored key.
         */
        public String toString() {
            return this.string;
        }
    }

    /**
     * Lazy creation: the first call builds an instance with the declared defaults, and every later
     * call returns that same object. For example, after get().setId_edicion(5), a later
     * get().getId_edicion() returns 5. No method replaces or resets the instance, so values last
     * as long as the class stays loaded.
     */
    public static Parametros get() {
        if(parametros == null) {
            parametros = new Parametros();
        }

        return parametros;
    }

    /**
     * Reports only what the last setTieneParametros call stored, false by default; it does not
     * inspect the other fields.
     */
    public boolean isTieneParametros() {
        return tieneParametros;
    }

    public void setTieneParametros(boolean tieneParametros) {
        this.tieneParametros = tieneParametros;
    }

    public int getId_edicion() {
        return id_edicion;
    }

    /**
     * Like every setter here, stores the value without checking it, so 0 or negative ids are kept
     * as given.
     */
    public void setId_edicion(int id_edicion) {
        this.id_edicion = id_edicion;
    }

    public int getDpi_imagen() {
        return dpi_imagen;
    }

    /**
     * A value of 0 is indistinguishable from the unset default, since the field also starts at 0.
     */
    public void setDpi_imagen(int dpi_imagen) {
        this.dpi_imagen = dpi_imagen;
    }

    public String getApp_name() {
        return app_name;
    }

    /**
     * Passing null replaces the "" default, after which getApp_name returns null; the other string
     * setters behave the same way.
     */
    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public String getUrl_imagenes() {
        return url_imagenes;
    }

    public void setUrl_imagenes(String url_imagenes) {
        this.url_imagenes = url_imagenes;
    }

    public String getUrl_website() {
        return url_website;
    }

    public void setUrl_website(String url_website) {
        this.url_website = url_website;
    }

    public String getUrl_faq() {
        return url_faq;
    }

    public void setUrl_faq(String url_faq) {
        this.url_faq = url_faq;
    }

    public String getUrl_politicas() {
        return url_politicas;
    }

    public void setUrl_politicas(String url_politicas) {
        this.url_politicas = url_politicas;
    }

    public String getMail_contacto() {
        return mail_contacto;
    }

    public void setMail_contacto(String mail_contacto) {
        this.mail_contacto = mail_contacto;
    }

    public boolean isUsa_solo_orientacion_vertical() {
        return usa_solo_orientacion_vertical;
    }

    public void setUsa_solo_orientacion_vertical(boolean usa_solo_orientacion_vertical) {
        this.usa_solo_orientacion_vertical = usa_solo_orientacion_vertical;
    }

    public boolean isUsa_modelo_free() {
        return usa_modelo_free;
    }

    public void setUsa_modelo_free(boolean usa_modelo_free) {
        this.usa_modelo_free = usa_modelo_free;
    }

    public boolean isUsa_modelo_freemium() {
        return usa_modelo_freemium;
    }

    public void setUsa_modelo_freemium(boolean usa_modelo_freemium) {
        this.usa_modelo_freemium = usa_modelo_freemium;
    }

    public boolean isUsa_codigos() {
        return usa_codigos;
    }

    public void setUsa_codigos(boolean usa_codigos) {
        this.usa_codigos = usa_codigos;
    }

    public boolean isUsa_suscripcion_externa() {
        return usa_suscripcion_externa;
    }

    public void setUsa_suscripcion_externa(boolean usa_suscripcion_externa) {
        this.usa_suscripcion_externa = usa_suscripcion_externa;
    }

    public boolean isUsa_acceso_sin_producto() {
        return usa_acceso_sin_producto;
    }

    public void setUsa_acceso_sin_producto(boolean usa_acceso_sin_producto) {
        this.usa_acceso_sin_producto = usa_acceso_sin_producto;
    }

    public boolean isRack_tiene_multirack() {
        return rack_tiene_multirack;
    }

    public void setRack_tiene_multirack(boolean rack_tiene_multirack) {
        this.rack_tiene_multirack = rack_tiene_multirack;
    }

    public int getRack_portadas_limite() {
        return rack_portadas_limite;
    }

    /**
     * Stored as given; this class neither enforces a range nor treats 0 specially.
     */
    public void setRack_portadas_limite(int rack_portadas_limite) {
        this.rack_portadas_limite = rack_portadas_limite;
    }

    public String getRack_formato_fecha() {
        return rack_formato_fecha;
    }

    /**
     * Reads only the _new format; getRack_formato_fecha above reads the other field.
     */
    public String getRack_formato_fecha_new() {
        return rack_formato_fecha_new;
    }

    public void setRack_formato_fecha_new(String rack_formato_fecha_new) {
        this.rack_formato_fecha_new = rack_formato_fecha_new;
    }

    public void setRack_formato_fecha(String rack_formato_fecha) {
        this.rack_formato_fecha = rack_formato_fecha;
    }

    public boolean isRack_portadas_tiene_fecha_limite() {
        return rack_portadas_tiene_fecha_limite;
    }

    /**
     * The flag and the date string below are set separately, so one may be changed without the
     * other.
     */
    public void setRack_portadas_tiene_fecha_limite(boolean rack_portadas_tiene_fecha_limite) {
        this.rack_portadas_tiene_fecha_limite = rack_portadas_tiene_fecha_limite;
    }

    public String getRack_portadas_fecha_limite() {
        return rack_portadas_fecha_limite;
    }

    /**
     * Kept as raw text; nothing here parses it or checks it against rack_formato_fecha or
     * rack_formato_fecha_new.
     */
    public void setRack_portadas_fecha_limite(String rack_portadas_fecha_limite) {
        this.rack_portadas_fecha_limite = rack_portadas_fecha_limite;
    }

    public boolean isRack_mostrar_ayuda() {
        return rack_mostrar_ayuda;
    }

    public void setRack_mostrar_ayuda(boolean rack_mostrar_ayuda) {
        this.rack_mostrar_ayuda = rack_mostrar_ayuda;
    }

    public boolean isRack_mostrar_contacto() {
        return rack_mostrar_contacto;
    }

    /**
     * Needed to turn the contact option off, since the field starts true.
     */
    public void setRack_mostrar_contacto(boolean rack_mostrar_contacto) {
        this.rack_mostrar_contacto = rack_mostrar_contacto;
    }

    public boolean isRack_mostrar_faq() {
        return rack_mostrar_faq;
    }

    public void setRack_mostrar_faq(boolean rack_mostrar_faq) {
        this.rack_mostrar_faq = rack_mostrar_faq;
    }

    public boolean isRack_mostrar_politicas() {
        return rack_mostrar_politicas;
    }

    public void setRack_mostrar_politicas(boolean rack_mostrar_politicas) {
        this.rack_mostrar_politicas = rack_mostrar_politicas;
    }

    public boolean isRack_theme_white() {
        return rack_theme_white;
    }

    /**
     * A plain flag with no link to any other rack setting.
     */
    public void setRack_theme_white(boolean rack_theme_white) {
        this.rack_theme_white = rack_theme_white;
    }

    public boolean isRack_usa_autodescargas() {
        return rack_usa_autodescargas;
    }

    public void setRack_usa_autodescargas(boolean rack_usa_autodescargas) {
        this.rack_usa_autodescargas = rack_usa_autodescargas;
    }

    public boolean isToolbar_secciones_por_contenido() {
        return toolbar_secciones_por_contenido;
    }

    public void setToolbar_secciones_por_contenido(boolean toolbar_secciones_por_contenido) {
        this.toolbar_secciones_por_contenido = toolbar_secciones_por_contenido;
    }

    public boolean isToolbar_con_website() {
        return toolbar_con_website;
    }

    public void setToolbar_con_website(boolean toolbar_con_website) {
        this.toolbar_con_website = toolbar_con_website;
    }

    public boolean isToolbar_con_info() {
        return toolbar_con_info;
    }

    public void setToolbar_con_info(boolean toolbar_con_info) {
        this.toolbar_con_info = toolbar_con_info;
    }

    public boolean isToolbar_con_ayuda() {
        return toolbar_con_ayuda;
    }

    public void setToolbar_con_ayuda(boolean toolbar_con_ayuda) {
        this.toolbar_con_ayuda = toolbar_con_ayuda;
    }

    public boolean isToolbar_con_ediciones() {
        return toolbar_con_ediciones;
    }

    /**
     * Needed to turn this option on, since it starts false, unlike most toolbar flags.
     */
    public void setToolbar_con_ediciones(boolean toolbar_con_ediciones) {
        this.toolbar_con_ediciones = toolbar_con_ediciones;
    }

    public boolean isToolbar_con_secciones() {
        return toolbar_con_secciones;
    }

    public void setToolbar_con_secciones(boolean toolbar_con_secciones) {
        this.toolbar_con_secciones = toolbar_con_secciones;
    }

    public boolean isToolbar_con_compartir() {
        return toolbar_con_compartir;
    }

    public void setToolbar_con_compartir(boolean toolbar_con_compartir) {
        this.toolbar_con_compartir = toolbar_con_compartir;
    }

    public boolean isToolbar_boton_a_la_izquierda() {
        return toolbar_boton_a_la_izquierda;
    }

    /**
     * Defaults to true, so this setter is needed only to switch the placement off.
     */
    public void setToolbar_boton_a_la_izquierda(boolean toolbar_boton_a_la_izquierda) {
        this.toolbar_boton_a_la_izquierda = toolbar_boton_a_la_izquierda;
    }

    public boolean isUsa_publicidad() {
        return usa_publicidad;
    }

    public void setUsa_publicidad(boolean usa_publicidad) {
        this.usa_publicidad = usa_publicidad;
    }

    public boolean isUsa_calificar_aplicacion() {
        return usa_calificar_aplicacion;
    }

    /**
     * Independent of the other rating settings; turning it off does not clear the counts or flags
     * below.
     */
    public void setUsa_calificar_aplicacion(boolean usa_calificar_aplicacion) {
        this.usa_calificar_aplicacion = usa_calificar_aplicacion;
    }

    public boolean isCalificar_boton_no_mostrar() {
        return calificar_boton_no_mostrar;
    }

    public void setCalificar_boton_no_mostrar(boolean calificar_boton_no_mostrar) {
        this.calificar_boton_no_mostrar = calificar_boton_no_mostrar;
    }

    public boolean isCalificar_en_cada_actualizacion() {
        return calificar_en_cada_actualizacion;
    }

    public void setCalificar_en_cada_actualizacion(boolean calificar_en_cada_actualizacion) {
        this.calificar_en_cada_actualizacion = calificar_en_cada_actualizacion;
    }

    public int getCalificar_numero_ejecuciones() {
        return calificar_numero_ejecuciones;
    }

    /**
     * Stored as given, so a negative or zero count is kept unchanged.
     */
    public void setCalificar_numero_ejecuciones(int calificar_numero_ejecuciones) {
        this.calificar_numero_ejecuciones = calificar_numero_ejecuciones;
    }

    public int getCalificar_numero_dias() {
        return calificar_numero_dias;
    }

    /**
     * Stored as given, with no unit conversion or range check here.
     */
    public void setCalificar_numero_dias(int calificar_numero_dias) {
        this.calificar_numero_dias = calificar_numero_dias;
    }

    public boolean isAceleracion_por_software() {
        return aceleracion_por_software;
    }

    /**
     * A plain flag; this class only stores it.
     */
    public void setAceleracion_por_software(boolean aceleracion_por_software) {
        this.aceleracion_por_software = aceleracion_por_software;
    }

    public boolean isUsa_google_analytics() {
        return usa_google_analytics;
    }

    /**
     * Changing this flag leaves the ua, app name and package name strings as they are.
     */
    public void setUsa_google_analytics(boolean usa_google_analytics) {
        this.usa_google_analytics = usa_google_analytics;
    }

    public String getGoogle_analytics_ua() {
        return google_analytics_ua;
    }

    /**
     * Holds the value as given; nothing here validates its format.
     */
    public void setGoogle_analytics_ua(String google_analytics_ua) {
        this.google_analytics_ua = google_analytics_ua;
    }

    public String getGoogle_analytics_app_name() {
        return google_analytics_app_name;
    }

    public void setGoogle_analytics_app_name(String google_analytics_app_name) {
        this.google_analytics_app_name = google_analytics_app_name;
    }

    public String getGoogle_analytics_package_name() {
        return google_analytics_package_name;
    }

    public void setGoogle_analytics_package_name(String google_analytics_package_name) {
        this.google_analytics_package_name = google_analytics_package_name;
    }

    /**
     * Its getter is declared after it, which is the reverse of the getter-then-setter order used
     * by the other fields.
     */
    public void setUsaFirebaseAnalytics(boolean usaFirebaseAnalytics) {
        this.usaFirebaseAnalytics = usaFirebaseAnalytics;
    }

    public boolean isUsaFirebaseAnalytics() {
        return usaFirebaseAnalytics;
    }

    public boolean isApp_bloquear() {
        return app_bloquear;
    }

    /**
     * Each block field has its own setter, so turning blocking on does not fill in the version,
     * title, message or link; those keep whatever they last held.
     */
    public void setApp_bloquear(boolean app_bloquear) {
        this.app_bloquear = app_bloquear;
    }

    public boolean isApp_bloqueo_estricto() {
        return app_bloqueo_estricto;
    }

    /**
     * Independent of app_bloquear; setting it true leaves app_bloquear unchanged.
     */
    public void setApp_bloqueo_estricto(boolean app_bloqueo_estricto) {
        this.app_bloqueo_estricto = app_bloqueo_estricto;
    }

    public int getApp_bloqueo_version_code_nuevo() {
        return app_bloqueo_version_code_nuevo;
    }

    /**
     * Stored as an int with no comparison in this class; 0 is also the unset default.
     */
    public void setApp_bloqueo_version_code_nuevo(int app_bloqueo_version_code_nuevo) {
        this.app_bloqueo_version_code_nuevo = app_bloqueo_version_code_nuevo;
    }

    public String getApp_bloqueo_version_name_nuevo() {
        return app_bloqueo_version_name_nuevo;
    }

    /**
     * Text kept separately from the numeric version code, so the two can disagree if they are set
     * inconsistently.
     */
    public void setApp_bloqueo_version_name_nuevo(String app_bloqueo_version_name_nuevo) {
        this.app_bloqueo_version_name_nuevo = app_bloqueo_version_name_nuevo;
    }

    public String getApp_bloqueo_titulo() {
        return app_bloqueo_titulo;
    }

    /**
     * Title and message default to "" and are stored as given.
     */
    public void setApp_bloqueo_titulo(String app_bloqueo_titulo) {
        this.app_bloqueo_titulo = app_bloqueo_titulo;
    }

    public String getApp_bloqueo_mensaje() {
        return app_bloqueo_mensaje;
    }

    public void setApp_bloqueo_mensaje(String app_bloqueo_mensaje) {
        this.app_bloqueo_mensaje = app_bloqueo_mensaje;
    }

    public String getApp_bloqueo_url_play_store() {
        return app_bloqueo_url_play_store;
    }

    /**
     * Stored as given; nothing here checks that the value is a usable link.
     */
    public void setApp_bloqueo_url_play_store(String app_bloqueo_url_play_store) {
        this.app_bloqueo_url_play_store = app_bloqueo_url_play_store;
    }

}
