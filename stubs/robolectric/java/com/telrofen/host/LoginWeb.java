// Stand-in for the user's typing on the web login page: Robolectric's WebView shows no page, so the host does what the
// page's form does (posts the user and password to the login server) and hands the answer's redirect to the app's
// WebViewClient, as the WebView would.
package com.telrofen.host;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import androidx.fragment.app.Fragment;
import com.telrofen.ui.VistaSplash;
import com.telrofen.ui.loginWeb.DialogoLoginWeb;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public final class LoginWeb {

    private LoginWeb() {
    }

    /** The login dialog's WebView while the splash shows it, else null. */
    public static WebView web(Anfitrion anfitrion) {
        Fragment f = anfitrion.arriba() instanceof VistaSplash
                ? ((VistaSplash) anfitrion.arriba()).getSupportFragmentManager().findFragmentByTag(DialogoLoginWeb.class.toString()) : null;
        return f != null && ((DialogoLoginWeb) f).getDialog() != null ? buscar(((DialogoLoginWeb) f).getDialog().getWindow().getDecorView(), WebView.class) : null;
    }

    /** The user signs in on the page that the dialog shows: true when the app takes the redirect. */
    public static boolean entrar(Anfitrion anfitrion, String usuario, String password) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(web(anfitrion)).getLastLoadedUrl()).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(("usuario=" + usuario + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        Uri destino = Uri.parse(c.getHeaderField("Location"));
        WebView web = web(anfitrion);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return destino; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    /** The first view of that class under v, or null. */
    public static <T extends View> T buscar(View v, Class<T> clase) {
        if (clase.isInstance(v)) {
            return clase.cast(v);
        }
        T r = null;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount() && r == null; i++) {
            r = buscar(((ViewGroup) v).getChildAt(i), clase);
        }
        return r;
    }
}
