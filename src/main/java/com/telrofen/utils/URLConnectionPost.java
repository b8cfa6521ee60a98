/*
 * Sends a POST of the given parameter map through the static HTTPGetPostUtility off the main
 * thread. It returns the response lines joined without separators, or null on an IOException.
 */
package com.telrofen.utils;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.Map;

public class URLConnectionPost extends AsyncTask<String, String, String> {
    private String url;
    private Map<String, String> urlParameters;

    public URLConnectionPost(String url, Map<String, String> urlParameters) {
        this.url = url;
        this.urlParameters = urlParameters;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            HTTPGetPostUtility.sendPostRequest(url, urlParameters);

            String[] lines = HTTPGetPostUtility.readMultipleLinesRespone();
            StringBuilder strBuilder = new StringBuilder();
            for (String s : lines) {
                strBuilder.append(s);
            }
            return strBuilder.toString();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs whether the request succeeds or fails, after the result string has been built.
            HTTPGetPostUtility.disconnect();
        }
        return null;
    }

}
