/*
 * Builds the HTTPS URLs for the magazine's web services and downloads their bodies as strings
 * through Descargas. checarThread guards the downloaders and some URL builders by throwing
 * NetworkOnMainThreadException on the main looper thread. Several URLs depend on shared state: the
 * magazine id captured once in idStr, the UsuarioSesion login and audiences, DatosLoginWeb's
 * career level, and test-mode preferences. Most builders return null on MalformedURLException, but
 * the rack builders throw AssertionError instead. SSLSocket creates a socket factory that trusts a
 * CA certificate read from the app assets and installs it as the HttpsURLConnection default.
 */
package com.telrofen.web;

import android.os.Looper;
import android.os.NetworkOnMainThreadException;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.UsuarioAudiencias;
import com.telrofen.datos.UsuarioSesion;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.nativo.R;
import com.telrofen.ui.loginWeb.DatosLoginWeb;
import com.telrofen.utils.Conectividad;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.SQLException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.Charsets;

/**
 * Metodos estaticos para generar las URL que seran usadas para obtener informacion
 * desde los web services.
 */
public class Webservices {
    /**
     * Computed once when the class initializes, so later changes to Configuracion's magazine id do
     * not reach these URLs.
     */
    private static final String idStr = String.valueOf(Configuracion.getIdRevista());

    //Url Solo apto para usar en AsyncTask
    /**
     * Descarga el xml de suscripciones.
     */
    public static String xmlDeSuscripcionesHTTPS() throws IOException{
        // The thread check runs before any URL is built or any network work starts.
        checarThread();
        return Descargas.cadenaDeURL(new URL(
                "https://api.revista.example/xmlpaginas/suscripciones2.php?edicion=".concat(idStr)));
    }

    /**
     * WebService de las portadas
     */
    public static String xmlDePortadasHTTPS(long idEdicion) throws IOException {
        checarThread();
        // Cover XML is decoded as ISO-8859-1, and so are both document responses below.
        return Descargas.cadenaDeURL(urlParaPortadasHTTPS(idEdicion), Charsets.ISO_8859_1);
    }

    /**
     * WebService de documento
     */
    public static String xmlDeDocumentoHTTPS(long idDocumento) throws IOException{
        // There is no checarThread call here, but urlParaDocumentoHTTPS performs one, so this
        // method still rejects the main thread.
        return Descargas.cadenaDeURL(urlParaDocumentoHTTPS(idDocumento), Charsets.ISO_8859_1);
    }

    /**
     * Documento Simple
     */
    public static String xmlDeDocumentoSimpleHTTPS(long idDocumento) throws IOException{
        return Descargas.cadenaDeURL(urlParaDocumentoSimpleHTTPS(idDocumento), Charsets.ISO_8859_1);
    }

    /**
     * WebService para las multirack
     */
    public static String jsonMultirackHTTPS() throws IOException {
        checarThread();
        String usuario ="";
        // Each iteration overwrites usuario, so only the last audience's id_usuario is sent. With
        // no audiences it stays empty.
        for (UsuarioAudiencias au : UsuarioSesion.get().getUsuarioAudiencias()){
           usuario = URLEncoder.encode(String.valueOf(au.id_usuario),"UTF-8");
        }

        // With no audiences the request carries only the edition; otherwise the literal "&&ui="
        // and the user id are appended.
        if(usuario.equals("")){
            return Descargas.cadenaDeURL(new URL("https://api.revista.example/xmlpaginas/get_ediciones.php?edicion=".concat(idStr)));
        }else{

            return Descargas.cadenaDeURL(new URL("https://api.revista.example/xmlpaginas/get_ediciones.php?edicion="
                    .concat(idStr)
                    .concat("&&ui=")
                    .concat(usuario)));
        }
    }

    public static String jsonRackDinamico() throws IOException {
        checarThread();
        return Descargas.cadenaDeURL(urlRackDinamico());
    }

    public static URL urlRackDinamico() {
        // Magazine id 1008 uses the career-level URL; every other id gets the generic rack-modules
        // URL.
        if (Configuracion.getIdRevista() == 1008)
            return urlRackDinamicoConCareer();

        try {
            return new URL("https://api.revista.example/xmlpaginas/rack-modules.php?edicion=" + idStr);
        } catch (MalformedURLException error) {
            // The URL is a fixed literal plus a number, so MalformedURLException cannot occur
            // here, and the AssertionError marks that.
            throw new AssertionError("Url siempre valido");
        }
    }

    private static URL urlRackDinamicoConCareer() {
        try {
            // The IllegalStateException is not caught here, so for id 1008 the caller must make
            // sure the web login is active first.
            if (!DatosLoginWeb.isLoggedIn()) {
                throw new IllegalStateException("Trata de obtener URL sin nivel de carrera activo");
            }

            int careerLevel = DatosLoginWeb.getCareerLevel();
            String urlDinamico =
                    String.format("https://api.revista.example/xmlpaginas/rack-modules_dev.php?edicion=%s&careerLevel=%d", idStr, careerLevel);
            return new URL(urlDinamico);
        } catch (MalformedURLException error) {
            throw new AssertionError("Url siempre valido");
        }
    }

    /**
     * URL del documento; incluye el id del usuario si hay sesion iniciada
     */
    public static URL urlParaDocumentoHTTPS(long idDocumento) {
        checarThread();
        try {
            // The user id is added only when p88 rack login is enabled and the session is logged
            // in. An encoding failure falls through to the plain URL below.
            if (Configuracion.usa_p88_login_rack() && UsuarioSesion.get().isLogged()) {
                try {
                    String idusuario = String.valueOf(UsuarioSesion.get().getId());
                    idusuario = URLEncoder.encode(idusuario, "UTF-8");

                    String urlParameters = String.format("https://api.revista.example/xmlpaginas/api_get_comun.php?completo=1&sinhit=0&id_documento=%s&ui=%s", idDocumento, idusuario);
                    return new URL(urlParameters);

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return new URL("https://api.revista.example/xmlpaginas/api_get_comun.php?completo=1&sinhit=0&id_documento="
                    .concat(String.valueOf(idDocumento)));
        } catch (MalformedURLException e) {
        }
        // Null is returned only when a URL could not be built.
        return null;
    }

    public static URL urlParaDocumentoSimpleHTTPS(long idDocumento) {
        checarThread();
        try {
            return new URL("https://api.revista.example/xmlpaginas/api_get_comun.php?completo=1&sinhit=1&id_documento="
                    .concat(String.valueOf(idDocumento)));
        } catch (MalformedURLException e) {
        }
        return null;
    }

    public static URL urlParaStickersHTTPS(long idRevista) {
        try {
            // A positive test edition overrides the passed id. For example, a test edition of 5
            // always requests edition 5.
            long id = Configuracion.getEdicionTest() > 0 ? Configuracion.getEdicionTest() : idRevista;
            return new URL(String.format(Configuracion.defaultLocale(),
                    "https://api.revista.example/xmlpaginas/efectos.php?edicion=%d", id));
        } catch (MalformedURLException e) {}
        return null;
    }

    public static String jsonDeStickersHTTPS(long idRevista) throws IOException{
        checarThread();
        return Descargas.cadenaDeURL(urlParaStickersHTTPS(idRevista), Charsets.UTF_8);
    }



    public static URL urlParaPortadasHTTPS(long idRevista) {
        try {
            // There are three cases. Test mode without p88 login sends the edition and test
            // credentials with test=1. p88 login with an active session sends audience parameters
            // and no edition. Every other case sends the plain edition.
            boolean portadasTest = Configuracion.getPreferenciaBoolean(R.string.pref_modo_test, false);
            // Credentials are URL-encoded up front, even in branches that do not use them.
            String usuarioTest = URLEncoder.encode(Configuracion.getPreferenciaString(R.string.pref_modo_test_usuario, ""), "UTF-8");
            String passTest = URLEncoder.encode(Configuracion.getPreferenciaString(R.string.pref_modo_test_contrasena, ""), "UTF-8");
            if (portadasTest && !Configuracion.usa_p88_login_rack() ) {
                String urlParameters = String.format(Configuracion.defaultLocale(),
                        "https://api.revista.example/xmlpaginas/get_portadas.php?"
                                .concat("edicion=%d&usuario=%s&password=%s&test=%d"),
                        idRevista, usuarioTest, passTest, 1);
                return new URL(urlParameters);

            }else if(Configuracion.usa_p88_login_rack() && UsuarioSesion.get().isLogged()){
                try {
                    if(Conectividad.tieneInternet()){
                        // Building this URL has a side effect: when online, it deletes every
                        // stored Portada row through DatabaseHelper before covers are fetched by
                        // audience.
                        DatabaseHelper.get(Portada.class).deleteBuilder().delete();

                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                StringBuilder audiencias = new StringBuilder();
                // In test mode the test credentials and test=1 are placed before the audience
                // parameters.
                if (portadasTest) {
                    audiencias.append(String.format("usuario=%s&", usuarioTest));
                    audiencias.append(String.format("password=%s&", passTest));
                    audiencias.append(String.format(Configuracion.defaultLocale(),
                            "test=%d&", 1));
                }
                // Each audience adds audiencia[]=N&. For example, audiences 3 and 9 give
                // audiencia[]=3&audiencia[]=9&, with the trailing ampersand kept.
                for (UsuarioAudiencias au: UsuarioSesion.get().getUsuarioAudiencias()){
                    audiencias.append("audiencia[]=".concat(URLEncoder.encode(String.valueOf(au.id_audiencia),"UTF-8")));
                    audiencias.append("&");
                }
                return new URL("https://api.revista.example/xmlpaginas/get_portadas.php?"
                        .concat(audiencias.toString()));

            } else {
                return new URL("https://api.revista.example/xmlpaginas/get_portadas.php?edicion="
                        .concat(String.valueOf(idRevista)));
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

    }


    public static URL urldeAvisosHTTPS(){
        try {
            return new URL("https://api.revista.example/xmlpaginas/avisos.php?edicion=".concat(idStr));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Returns null when the URL cannot be built; the same holds for urlParametrosAppHTTPS.
            return null;
        }
    }

    public static URL urlParametrosAppHTTPS(){
        try {
            return new URL("https://api.revista.example/xmlpaginas/get_params_android.php?edicion=".concat(idStr));
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    //Utilidades privadas
    private static void checarThread(){
        // Compares the running thread with the main looper's thread, and throws the same exception
        // the platform uses for network calls on the UI thread.
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            throw new NetworkOnMainThreadException();
        }
    }

    /**
     * The key store holds only the asset CA, so the trust managers accept only chains that end at
     * it. setDefaultSSLSocketFactory changes every HttpsURLConnection created afterwards in the
     * process, not only the returned factory.
     */
    public static SSLSocketFactory SSLSocket() throws Exception{

        Certificate ca = certificateCA();

        // Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with null creates an empty key store, which must be initialized before
        // setCertificateEntry can be called.
        keyStore.load(null, null);
        keyStore.setCertificateEntry("ca", ca);

        // Create a TrustManager that trusts the CAs in our KeyStore
        String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(keyStore);

        // Create an SSLContext that uses our TrustManager
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);

        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        return context.getSocketFactory();

    }

    public static Certificate certificateCA() throws CertificateException, IOException{
        // Load CAs from an InputStream
        CertificateFactory cf = CertificateFactory.getInstance("X.509");

        // Reads the CA from the cert.crt asset through the application context; the stream is
        // closed in the finally block after the subject is logged.
        InputStream caInput = Configuracion.appContext.getResources().getAssets().open("cert.crt");

        Certificate ca = cf.generateCertificate(caInput);
        try {
            Configuracion.v("SSL ca=" + ((X509Certificate) ca).getSubjectDN());
        } finally {
            caInput.close();
        }
        return ca;

    }

    public static String urlClicksNotificacion(){
        return "https://api.revista.example/xmlpaginas/save_clicks_notificatios.php";
    }

    public static String urlLogin(){
        return "https://api.revista.example/api/account";
    }

    public static String urlRegistroDispositivo(){
        // The returned string ends with "?", so callers append the query parameters;
        // urlSuscripcionesExternasHTTPS works the same way.
        return "https://api.revista.example/xmlpaginas/gcm_registro_device.php?";
    }


    public static String urlSuscripcionesExternasHTTPS() {
        return "https://api.revista.example/xmlpaginas/servicio_suscripcion_test.php?";
    }
}
