/*
 * Runs the web login in a non-cancelable dialog hosting a WebView with JavaScript and DOM storage
 * enabled. onStart loads the start page, and a custom WebViewClient watches each navigation. When
 * a navigation goes to the login host with action=loginApp and a numeric CareerLevel, the client
 * stores the level and names through DatosLoginWeb and hands control to VistaSplash. The Back key
 * only steps back through the page history, so a successful login is the only path in this code
 * that dismisses the dialog.
 */
package com.telrofen.ui.loginWeb;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.telrofen.ui.VistaSplash;

public class DialogoLoginWeb extends DialogFragment {

    private static final String UrlInicio = "https://login.cliente.example/includes/salesforce/oauth.php?isApp=true";

    private WebView vistaWeb;
    public DialogoLoginWeb() {
        // Because the dialog cannot be canceled, outside taps do nothing and leaving it depends on
        // the overridden Back handling.
        setCancelable(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        vistaWeb = new WebView(getContext());

        // JavaScript and DOM storage are switched on for the pages the login flow loads.
        vistaWeb.getSettings().setJavaScriptEnabled(true);
        vistaWeb.getSettings().setDomStorageEnabled(true);
        LoginWebViewClient viewClient = new LoginWebViewClient();
        vistaWeb.setWebViewClient(viewClient);
            return vistaWeb;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Back only navigates the WebView history. When there is no history, or the view
                // has been destroyed, it does nothing instead of closing the dialog.
                if(vistaWeb != null && vistaWeb.canGoBack()) {
                    vistaWeb.goBack();
                }
            }
        };
    }

    /**
     * Ejecutado cuando el login tuvo éxito
     * @param careerLevel El nivel de carrera del revendedor
     * @param firstName El nombre del revendedor
     * @param lastName El apellido del revendedor
     */
    private void guardarDatosLogin(int careerLevel, String firstName, String lastName) {
        DatosLoginWeb.guardarDatosLogin(careerLevel, firstName, lastName);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroys the WebView and clears the field, so the Back handler's null check skips the
        // destroyed view.
        vistaWeb.destroy();
        vistaWeb = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, so returning to the dialog reloads the start page from the
        // beginning.
        vistaWeb.loadUrl(UrlInicio);
    }

    private class LoginWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri url = request.getUrl();
            final String host = url.getHost();
            // Returning false lets the WebView load the URL itself. Every case that is not a
            // complete login command ends this way.
            if( host == null ) {
                return false;
            }
            // The host is compared without regard to case, and the action value must match
            // exactly.
            boolean esHostCorrecto = host.equalsIgnoreCase("login.cliente.example");
            final String action = url.getQueryParameter("action");
            boolean comandoLogin = action != null && action.equals("loginApp");
            if( esHostCorrecto && comandoLogin ) {
                String careerLevelString = url.getQueryParameter("CareerLevel");
                // A login command with a missing or non-numeric CareerLevel is treated like an
                // ordinary navigation and nothing is saved.
                if( careerLevelString == null) {
                    return false;
                }
                int careerLevel;
                try {
                    careerLevel = Integer.parseInt(careerLevelString);
                } catch (NumberFormatException e) {
                    return false;
                }

                String firstName = url.getQueryParameter("FirstName");
                // The names may be null when the parameters are absent. They are stored as given.
                String lastName = url.getQueryParameter("LastName");

                guardarDatosLogin(careerLevel, firstName, lastName);
                loginExitoso();
                // Returning true stops the WebView from loading the command URL.
                return true;
            }

            return false;
        }
    }

    /**
     * Ejecutado cuando el login tuvo éxito
     */
    private void loginExitoso() {
        FragmentActivity activity = getActivity();
        // Dismisses and notifies only when the host activity is a VistaSplash. Under any other
        // activity the data is saved but the dialog stays open.
        if( activity instanceof VistaSplash ) {
            dismiss();
            ((VistaSplash) activity).loginExitoso();
        }
    }
}
