/*
 * Lets the user turn the app's test mode on or off, with a proof-mode option and test credentials,
 * using one of two layouts depending on the theme. onStart fills the widgets from stored
 * preferences, and aceptar writes them back and closes the activity. Accepting with test mode on
 * sends the credentials to the portadas service in a background task, which reads the test edition
 * from the XML reply. On success, the edition and its stickers are stored before the preferences
 * are saved. Turning test mode off resets the test edition to 0 and reloads the stickers for the
 * regular magazine id.
 */
package com.telrofen.ui.rack;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.telrofen.Configuracion;
import com.telrofen.datos.Sticker;
import com.telrofen.nativo.R;
import com.telrofen.utils.Conectividad;
import com.telrofen.utils.NumberUtils;
import com.telrofen.web.TaskObtenerStickers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FragmentoTestMode extends Fragment implements View.OnClickListener {
    private CheckBox checkModoTest, checkproofMode;
    private EditText textUsuario, textContrasena;
    /**
     * Written by the background parse and read in onPostExecute; it stays false if the request or
     * the parse fails.
     */
    private boolean contrasenaCorrecta;
    /**
     * Test edition id taken from the first matching portada in the reply; 0 means none was found.
     */
    private long edicionTest = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both branches do the same wiring on different view ids, chosen by the theme setting.
        if (Configuracion.white_theme()) {
            View root = inflater.inflate(R.layout.layout_modo_test_white_theme, container, false);

            for(Integer localId: Arrays.asList(new Integer[]{R.id.boton_aceptar_white_theme, R.id.boton_cancelar_white_theme})){
                root.findViewById(localId).setOnClickListener(this);
            }

            checkModoTest = root.findViewById(R.id.modo_test_white_theme);
            checkproofMode = root.findViewById(R.id.proof_mode_white_theme);
            // Proof mode starts disabled and then follows the test-mode checkbox, so it can only
            // be ticked while test mode is on.
            checkproofMode.setEnabled(false);
            textUsuario = root.findViewById(R.id.text_usuario_white_theme);
            textContrasena = root.findViewById(R.id.text_contrasena_white_theme);

            checkModoTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if ( isChecked ) {
                        checkproofMode.setEnabled(true);
                    } else {
                        checkproofMode.setEnabled(false);
                    }
                }
            });

            return root;
        } else {
            View root = inflater.inflate(R.layout.layout_modo_test, container, false);

            for(Integer localId: Arrays.asList(new Integer[]{R.id.boton_aceptar, R.id.boton_cancelar})) {
                root.findViewById(localId).setOnClickListener(this);
            }

            checkModoTest = root.findViewById(R.id.modo_test);
            checkproofMode = root.findViewById(R.id.proof_mode);
            checkproofMode.setEnabled(false);
            textUsuario = root.findViewById(R.id.text_usuario);
            textContrasena = root.findViewById(R.id.text_contrasena);

            checkModoTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if ( isChecked ) {
                        checkproofMode.setEnabled(true);
                    } else {
                        checkproofMode.setEnabled(false);
                    }
                }
            });

            return root;
        }
    }

    @Override
    public void onStart() {
        // When the stored value is true, setChecked fires the listener set up in onCreateView,
        // which enables the proof-mode box.
        checkModoTest.setChecked(Configuracion.getPreferenciaBoolean(R.string.pref_modo_test, false));
        checkproofMode.setChecked(Configuracion.getPreferenciaBoolean(R.string.pref_modo_test_proof_mode, false));
        textUsuario.setText(Configuracion.getPreferenciaString(R.string.pref_modo_test_usuario, ""));
        textContrasena.setText(Configuracion.getPreferenciaString(R.string.pref_modo_test_contrasena, ""));

        super.onStart();
    }

    public void aceptar() {
        Configuracion.setPreferenciaBoolean(R.string.pref_modo_test, checkModoTest.isChecked());
        // Proof mode is stored as true only when test mode, the proof box and its enabled state
        // all agree; otherwise a leftover tick is saved as false.
        boolean proofMode = checkModoTest.isChecked()
                && checkproofMode.isChecked()
                && checkproofMode.isEnabled();
        Configuracion.setPreferenciaBoolean(R.string.pref_modo_test_proof_mode, proofMode);
        Configuracion.setPreferenciaString(R.string.pref_modo_test_usuario, textUsuario.getText().toString());
        Configuracion.setPreferenciaString(R.string.pref_modo_test_contrasena, textContrasena.getText().toString());
        getActivity().finish();
    }

    public void cancelar() {
        getActivity().finish();
    }

    @Override
    public void onClick(View v) {
        // Spaces in the credentials become "@" before they are checked or sent; the texts are read
        // on every click, including cancel.
        final String usuario = textUsuario.getText().toString().replace(" ", "@");
        final String password = textContrasena.getText().toString().replace(" ", "@");

        if (Configuracion.white_theme()) {
            if (v.getId() == R.id.boton_aceptar_white_theme) {
                // With test mode on: if both fields are empty, an error is shown; if online,
                // verification starts; if offline, a no-connection message appears. With test mode
                // off, the test edition is cleared, stickers for the regular magazine id are
                // fetched, and the settings are saved at once.
                if (usuario.isEmpty() && password.isEmpty() && checkModoTest.isChecked()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.modo_test_user_pass_incorrecto), Toast.LENGTH_LONG).show();
                } else if (Conectividad.tieneInternet() && checkModoTest.isChecked()) {
                    new VerificarContrasena(usuario, password).execute();
                } else if (!Conectividad.tieneInternet() && checkModoTest.isChecked()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.modo_test_sin_conexion), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.modo_test_desactivado), Toast.LENGTH_LONG).show();
                    Configuracion.setEdicionTest(0);
                    recuperarStickers(Configuracion.getIdRevista());
                    aceptar();
                }
            }

            if (v.getId() == R.id.boton_cancelar_white_theme) {
                cancelar();
            }
        } else {
            if (v.getId() == R.id.boton_aceptar) {
                if (usuario.isEmpty() && password.isEmpty() && checkModoTest.isChecked()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.modo_test_user_pass_incorrecto), Toast.LENGTH_LONG).show();
                } else if (Conectividad.tieneInternet() && checkModoTest.isChecked()) {
                    new VerificarContrasena(usuario, password).execute();
                } else if (!Conectividad.tieneInternet() && checkModoTest.isChecked()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.modo_test_sin_conexion), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.modo_test_desactivado), Toast.LENGTH_LONG).show();
                    Configuracion.setEdicionTest(0);
                    recuperarStickers(Configuracion.getIdRevista());
                    aceptar();
                }
            }

            if (v.getId() == R.id.boton_cancelar) {
                cancelar();
            }
        }
    }

    //obtener stickers
    private void recuperarStickers(long idEdicion) {
        // The true flag is passed as forzar to TaskObtenerStickers.
        new ObtenerGuardarStickers(idEdicion, true).execute();
    }

    // verifica usuario y contraseña y obtiene la edición de prueba
    private class VerificarContrasena extends AsyncTask <String, String, String> {
        private String usuario, password;

        public VerificarContrasena(String usuario, String contrasena) {
            this.usuario = usuario;
            this.password = contrasena;
        }

        /**
         * Runs off the main thread; returns the text of a codigo_error element, or null when none
         * was seen or the request failed.
         */
        @Override
        protected String doInBackground(String... params) {
            XmlPullParserFactory factory;
            XmlPullParser parser;
            String error = null;
            String portada = null;

            try {
                // The magazine id, the UTF-8 URL-encoded user and password, and test=1 are
                // formatted into the query string using the app's default locale.
                String urlTest = String.format(
                        Configuracion.defaultLocale(),
                        "https://services.revista.example/xmlpaginas/get_portadas.php?edicion=%d&usuario=%s&password=%s&test=%d",
                        Configuracion.getIdRevista(), URLEncoder.encode(usuario, "UTF-8"),
                        URLEncoder.encode(password, "UTF-8"), 1);
                URL url = new URL(urlTest);
                factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                parser = factory.newPullParser();
                InputStream entrada = url.openStream();
                parser.setInput(entrada, null);
                int eventType = parser.getEventType();

                // Holds the name of the last opening tag, so each TEXT event is judged by the
                // element it follows.
                String tag = null;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if ( eventType == XmlPullParser.START_TAG ) {
                        tag = parser.getName();
                        if ( "portada".equals(tag) ) {
                            portada = parser.getAttributeValue(null, "ruta");
                            if ((portada != null) && (portada.length() > 0)) {
                                // The edition is the part of ruta from index 1 up to the first
                                // hyphen, so "p42-a.jpg" gives substring(1, 3) = "42"; only the
                                // first such portada sets it, while edicionTest is still 0.
                                int segundoGuion = portada.indexOf("-");
                                if (( edicionTest == 0 ) && ( segundoGuion > 0 )) {
                                    edicionTest = NumberUtils.aLong(portada.substring(1, segundoGuion));
                                }
                            }
                        }
                    } else if ( eventType == XmlPullParser.TEXT ) {
                        // Any text under codigo_error marks the credentials as wrong; any other
                        // text seen before an error marks them as right.
                        if ( "codigo_error".equals(tag) ) {
                            error = parser.getText();
                            contrasenaCorrecta = false;
                            Configuracion.v("Modo test", "Usuario y/o Contraseña Incorrecto, error tipo: " + error);
                        } else if (error == null) {
                            contrasenaCorrecta = true;
                        }
                    }
                    eventType = parser.next();
                }
                entrada.close();

            } catch (XmlPullParserException | IOException e) {
                // Network and parse failures are only printed, which leaves error null and
                // contrasenaCorrecta as it was.
                e.printStackTrace();
            }
            return error;
        }

        @Override
        protected void onPostExecute(String errores) {
            // Skips all UI work when the fragment is no longer added to its activity by the time
            // the request ends.
            if (!isAdded()) {
                return;
            }
            if ( contrasenaCorrecta ) {
                // A verified login without a usable edition clears the test edition instead; in
                // both cases the settings are saved and the activity finishes.
                if ( edicionTest > 0 ) {
                    Configuracion.setEdicionTest(edicionTest);
                    // The edition number is shown and logged only in debuggable builds.
                    if (Configuracion.isDebuggable()) {
                        String mensaje = String.format("Edición Modo Test: %s", edicionTest);
                        Toast toast = Toast.makeText(getActivity(), mensaje, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        Configuracion.v(mensaje);
                    }
                    recuperarStickers(edicionTest);
                } else {
                    Configuracion.setEdicionTest(0);
                }
                aceptar();
                Toast.makeText(getActivity(), getResources().getString(R.string.modo_test_activo), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.modo_test_user_pass_incorrecto), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * As a static nested class it holds no reference to the fragment; it only stores the fetched
     * stickers and ignores a null list.
     */
    private static class ObtenerGuardarStickers extends TaskObtenerStickers {
        ObtenerGuardarStickers(long idEdicion, boolean forzar) {
            super(idEdicion, forzar);
        }

        @Override
        protected void onPostExecute(List<Sticker> lista) {
            if (lista != null) {
                Configuracion.setStickers(lista);
            }
        }
    }
}
