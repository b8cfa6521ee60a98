/*
 * Runs a GET through the static HTTPGetPostUtility off the main thread. It returns the response
 * lines concatenated without separators, or null on an IOException.
 */
package com.telrofen.utils;

import android.os.AsyncTask;

import java.io.IOException;

public class URLConnectionGet extends AsyncTask<String, String, String> {
    private String urlConParametros;

    public URLConnectionGet(String urlConParametros) {
        this.urlConParametros = urlConParametros;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            HTTPGetPostUtility.sendGetRequest(urlConParametros);
            String[] lines = HTTPGetPostUtility.readMultipleLinesRespone();
            StringBuilder strBuilder = new StringBuilder();
            for (String s : lines) {
                strBuilder.append(s);
            }

            return strBuilder.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // disconnect runs on every path: after the return value is built, and after an
            // exception.
            HTTPGetPostUtility.disconnect();
        }
        return null;
    }

}
