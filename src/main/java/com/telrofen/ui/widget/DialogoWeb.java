package com.telrofen.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.telrofen.nativo.R;

/**
 * Dialogo que muestra un WebView que carga una URL
 */
public class DialogoWeb extends DialogFragment {
    public static final String EXTRA_URL = "URL";

    private WebView vistaWeb;
    /**
     * Set by newInstance and cleared in onDestroyView, so isShowing reports only whether the
     * latest instance still has its view.
     */
    private static DialogoWeb fragmentoWeb;
    private View vista;

    /**
     * Crear instancia
     * @param url           Direccion web a ser cargada en el WebView
     */
    public static DialogoWeb newInstance(final String url) {
        fragmentoWeb = new DialogoWeb();

        final Bundle args = new Bundle();
        args.putString(EXTRA_URL, url);
        fragmentoWeb.setArguments(args);

        return fragmentoWeb;
    }

    public static boolean isShowing() {
        return fragmentoWeb != null;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        vista = layoutInflater.inflate(R.layout.layout_dialog_web, null);

        //condicion de direccion web empieza con HTTP de lo contrario agregarlo
        String url = getArguments().getString(EXTRA_URL);
        if(url != null && !url.startsWith("http")) url = "http://" + url;

        final ProgressBar progreso = vista.findViewById(R.id.webview_dialog_progreso);
        // Hidden until onPageStarted shows it for the first load.
        progreso.setVisibility(View.GONE);

        vistaWeb = vista.findViewById(R.id.webview_dialog_view);
        vistaWeb.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
        vistaWeb.setFocusable(true);

        final EditText editText = vista.findViewById(R.id.edit);
        editText.setFocusable(true);
        editText.requestFocus();

        // Wide viewport with overview mode fits the page width to the dialog; pinch zoom is
        // allowed with the on-screen controls hidden; JavaScript, DOM storage, file access and
        // script-opened windows are enabled.
        vistaWeb.getSettings().setUseWideViewPort(true);
        vistaWeb.getSettings().setLoadWithOverviewMode(true);
        vistaWeb.getSettings().setJavaScriptEnabled(true);
        vistaWeb.getSettings().setAllowFileAccess(true);
        vistaWeb.getSettings().setSupportZoom(true);
        vistaWeb.getSettings().setBuiltInZoomControls(true);
        vistaWeb.getSettings().setSupportMultipleWindows(true);
        vistaWeb.getSettings().setDomStorageEnabled(true);
        vistaWeb.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        vistaWeb.getSettings().setDisplayZoomControls(false);
        vistaWeb.setWebChromeClient(new WebChromeClient());

        final TextView textoUrl = vista.findViewById(R.id.webview_dialog_texto_url);

        // The label starts with the requested URL and is replaced by the page title once loading
        // finishes.
        if(getArguments() != null) {
            vistaWeb.loadUrl(url);
            textoUrl.setText(url);
        }

        // Links followed inside the page load in this same WebView instead of leaving the dialog,
        // and the label shows each new URL until its title arrives.
        vistaWeb.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                textoUrl.setText(url);
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap icono) {
                super.onPageStarted(view, url, icono);
                progreso.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);

                if(view.getTitle() != null) {
                    textoUrl.setText(view.getTitle());
                }

                // INVISIBLE instead of GONE keeps the progress bar's space in the layout after the
                // first load.
                progreso.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
                // la implementacion base cancela la carga ante certificados invalidos
                super.onReceivedSslError(view, handler, error);
            }
        });

        // Taps on the page give the WebView focus so fields inside it can take input; returning
        // false leaves the touch for the WebView itself to handle.
        vistaWeb.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent evento) {
                switch (evento.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!view.hasFocus()) {
                            view.requestFocus();
                        }
                        break;
                }

                return false;
            }
        });

        accionesBotones();

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(vista);
        return builder.create();
    }

    private void accionesBotones() {
        final ImageButton botonAtras = vista.findViewById(R.id.web_dialog_atras);
        // Raises each button above its siblings so that an overlapping WebView cannot cover it.
        botonAtras.bringToFront();
        botonAtras.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                vistaWeb.goBack();
            }
        });

        final ImageButton botonAdelante = vista.findViewById(R.id.web_dialog_adelante);
        botonAdelante.bringToFront();
        botonAdelante.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                vistaWeb.goForward();
            }
        });

        final ImageButton botonSalir = vista.findViewById(R.id.web_dialog_salir);
        botonSalir.bringToFront();
        botonSalir.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                getDialog().dismiss();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Adjust-resize shrinks the window when the soft keyboard opens, and the dialog fills the
        // whole screen in both directions.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.animacion_alpha_basico;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwarding pause and resume suspends and restarts the WebView's processing together with
        // the fragment.
        vistaWeb.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        vistaWeb.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the cache, including files on disk, and the history, then destroys the WebView;
        // clearing the static field makes isShowing return false.
        vistaWeb.clearCache(true);
        vistaWeb.clearHistory();
        vistaWeb.destroy();
        vistaWeb = null;
        fragmentoWeb = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        vistaWeb = null;
    }
}
