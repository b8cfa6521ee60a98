/*
 * Inflates the contactopoliticas layout and loads the page named by the url_website string
 * resource into its WebView, with JavaScript, DOM storage and built-in zoom turned on.
 */
package com.telrofen.ui.racknd;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.telrofen.nativo.R;

public class FragmentoPoliticas extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.contactopoliticas, container, false);
        WebView wv = view.findViewById(R.id.webView);
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setBuiltInZoomControls(true);


        wv.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progreso) {

            }
        });

        // This reads the same url_website resource as the FAQ screen, so both screens open the
        // same address.
        String url2Load = getResources().getString(R.string.url_website);
        wv.loadUrl(url2Load);
        return view;
    }
}
