/*
 * Sends simple HTTP GET and form POST requests and reads text responses. Both send methods store
 * their connection in one static field. readMultipleLinesRespone and disconnect then act on
 * whichever connection was opened last, so calls must go send, read, disconnect in that order, one
 * request at a time.
 */
package com.telrofen.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.Charsets;

public class HTTPGetPostUtility {

    /**
     * The connection from the most recent send call. The read and disconnect methods depend on it.
     */
    private static HttpURLConnection httpConn;

    public static HttpURLConnection sendGetRequest(String requestURL) throws IOException {
        // The connection is configured here but not yet made. It opens when the caller or
        // readMultipleLinesRespone first asks for a stream.
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoInput(true);
        return httpConn;
    }

    public static HttpURLConnection sendPostRequest(String requestURL, Map<String, String> params) throws IOException {
        StringBuilder datos = new StringBuilder();
        // Each key and value is URL-encoded as UTF-8, and pairs are joined with '&'. {a: "b c", d:
        // "1"} gives "a=b+c&d=1", in the map's iteration order. An empty map sends an empty body.
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (datos.length() > 0)
                datos.append('&');
            datos.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        }
        httpConn = (HttpURLConnection) new URL(requestURL).openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoInput(true);
        httpConn.setDoOutput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStreamWriter writer = new OutputStreamWriter(httpConn.getOutputStream(), Charsets.UTF_8);
        writer.write(datos.toString());
        // Closing the writer flushes the body and sends the request.
        writer.close();
        return httpConn;
    }

    public static String[] readMultipleLinesRespone() throws IOException {
        List<String> lineas = new ArrayList<>();
        // HttpURLConnection's getInputStream throws an IOException for error statuses, so only a
        // successful body is read here.
        BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), Charsets.UTF_8));
        String linea;
        while ((linea = reader.readLine()) != null)
            lineas.add(linea);
        reader.close();
        // Line terminators are removed. An empty body gives an empty array.
        return lineas.toArray(new String[0]);
    }

    public static void disconnect() {
        // Does nothing if no request has been sent yet.
        if (httpConn != null)
            httpConn.disconnect();
    }
}
