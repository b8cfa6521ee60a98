/*
 * Loads the address returned by Configuracion.url_contacto_faq into the WebView of the contactofaq
 * layout, entering with the shared slide transition.
 */
package com.telrofen.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;

public class ContactoFaq extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    overridePendingTransition(R.anim.transicion_mover_derecha, R.anim.transicion_empujar_izquierda);

    // Holo below API 21, where Material is unavailable; set before setContentView so the layout
    // uses it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      setTheme(android.R.style.Theme_Holo_NoActionBar);
    } else {
      setTheme(android.R.style.Theme_Material_NoActionBar);
    }

    setContentView(R.layout.contactofaq);

    WebView webView = findViewById(R.id.webView);
    // Setting a WebViewClient keeps link navigation inside this WebView instead of handing it to
    // an external browser.
    webView.setWebViewClient(new WebViewClient());
    webView.loadUrl(Configuracion.url_contacto_faq());
  }

}
