/*
 * Fetches a resource over HTTPS on a background thread and accepts the body only when the server's
 * certificate chain contains the certificate returned by Webservices.certificateCA. The body is
 * saved to parametros_tls_ssl.json under Almacenamiento.pathFiles and returned; onPostExecute then
 * reads that file back and shows its content in a long Toast. Any exception, a non-200 status or a
 * missing matching certificate yields null and no Toast.
 */
package com.telrofen.utils;

import android.os.AsyncTask;
import android.widget.Toast;

import com.telrofen.Configuracion;
import com.telrofen.web.Webservices;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class TaskConexion_TLS_SSL extends AsyncTask<String, String, String> {
    private URL url;

    public TaskConexion_TLS_SSL(URL url) {
        this.url = url;
    }

    @Override
    protected String doInBackground(String... params) {

        try {
            if (url == null) {
                return null;
            }
            // The socket factory from Webservices.SSLSocket governs the handshake; the certificate
            // comparison below is a second check made after the response arrives.
            SSLSocketFactory sslSocketFactory = Webservices.SSLSocket();
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setSSLSocketFactory(sslSocketFactory);
            // Both timeouts are 3000 ms, so a slow server ends in an exception caught below and a
            // null result.
            urlConnection.setReadTimeout(3000);
            urlConnection.setConnectTimeout(3000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(false);

            // getResponseCode connects and sends the request, which must happen before
            // getServerCertificates can be called.
            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_OK && urlConnection.getInputStream() != null) {
                Certificate[] certificadoServidor = urlConnection.getServerCertificates();
                for (Certificate certificado : certificadoServidor) {
                    if (certificado.equals(Webservices.certificateCA())) {

                        InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream(), Charsets.ISO_8859_1);
                        BufferedReader reader = new BufferedReader(isr);
                        String linea;

                        StringBuilder builder = new StringBuilder();
                        // readLine drops line terminators, so a multi-line body is joined into a
                        // single line in both the file and the result.
                        while ((linea = reader.readLine()) != null) {
                            builder.append(linea);
                        }

                        File destino = FileUtils.getFile(Almacenamiento.pathFiles(), "parametros_tls_ssl.json");
                        // An existing file is deleted only when Conectividad.tieneInternet reports
                        // a connection; either way, the FileOutputStream below starts it empty.
                        if (destino.exists()) {
                            if (Conectividad.tieneInternet()) {
                                destino.delete();
                            }
                        }
                        FileOutputStream fileOutputStream = new FileOutputStream(destino);
                        IOUtils.write(builder.toString(), fileOutputStream, Charsets.ISO_8859_1);

                        return builder.toString();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String respuesta) {
        super.onPostExecute(respuesta);
        // A null result means nothing was saved in this run, so no Toast appears.
        if (respuesta != null) {
            File response = FileUtils.getFile(Almacenamiento.pathFiles(), "parametros_tls_ssl.json");
            if (response.exists()) {
                try {
                    String content = IOUtils.toString(new FileInputStream(response));
                    Toast.makeText(Configuracion.appContext, content, Toast.LENGTH_LONG).show();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }

}
