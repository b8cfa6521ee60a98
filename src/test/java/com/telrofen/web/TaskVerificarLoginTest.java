/*
 * Logs in through the splash dialog and checks the filled session, the saved login file and the
 * cover request filtered by the two audiences. A second splash start must send the user id with
 * the editions request. Logging out from the rack must clear the session, its audiences and the
 * login file.
 */
package com.telrofen.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import com.telrofen.datos.UsuarioSesion;
import com.telrofen.host.Anfitrion;
import com.telrofen.nativo.R;
import com.telrofen.ui.VistaSplash;
import com.telrofen.ui.racknd.RackND;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
@Config(qualifiers = "mcc901")
public class TaskVerificarLoginTest {

    /**
     * Last request recorded for a path; get throws when none has been recorded.
     */
    private static Map<String, String> ultima(String ruta) {
        java.util.List<Map<String, String>> peticiones = ServidorStub.peticiones(ruta);
        return peticiones.get(peticiones.size() - 1);
    }

    @Test
    public void laCuentaLlenaLaSesionYPideLasPortadasDeSusAudiencias() throws Exception {
        ServidorStub.iniciar();
        ServidorStub.reiniciar();
        // Starts logged out so the splash asks for credentials.
        UsuarioSesion.get().setLogged(false);
        Anfitrion anfitrion = new Anfitrion();
        anfitrion.iniciar(VistaSplash.class, new Intent());
        // Waits up to 30 s for a dialog that holds the email field.
        anfitrion.esperar(() -> Anfitrion.dialogo() != null && Anfitrion.dialogo().findViewById(R.id.text_login_e_mail) != null, 30000);
        ((EditText) Anfitrion.dialogo().findViewById(R.id.text_login_e_mail)).setText("lectora@revista.example");
        EditText clave = Anfitrion.dialogo().findViewById(R.id.text_login_password);
        clave.setText("clave42");
        // Enter in the password field submits the form, and the rack opens afterwards.
        clave.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        RackND rack = anfitrion.esperarActividad(RackND.class, 30000);

        // The account request carries the email that was typed in.
        assertEquals("lectora@revista.example", ServidorStub.peticiones("/api/account").get(0).get("email"));
        assertEquals(42, UsuarioSesion.get().getId());
        assertEquals("tok-42", UsuarioSesion.get().getToken());
        // Two audiences; the cover request joins their ids as 3,7 under audiencia[].
        assertEquals(2, UsuarioSesion.get().getUsuarioAudiencias().size());
        assertTrue(TaskVerificarLogin.archivoJsonLogin().exists());
        assertEquals("3,7", ultima("get_portadas.php").get("audiencia[]"));

        anfitrion.iniciar(VistaSplash.class, new Intent());
        // With the session saved, the next splash sends user id 42 as ui in the editions request.
        anfitrion.esperar(() -> "42".equals(ultima("get_ediciones.php").get("ui")), 30000);
        assertEquals("42", ultima("get_ediciones.php").get("ui"));
        rack = anfitrion.esperarActividad(RackND.class, 30000);

        // Logout from the options menu is confirmed with the dialog's positive button.
        shadowOf(rack).getOptionsMenu().performIdentifierAction(R.id.cerrar_sesion, 0);
        ((AlertDialog) Anfitrion.dialogo()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        anfitrion.esperar(() -> !UsuarioSesion.get().isLogged(), 5000);
        assertFalse(UsuarioSesion.get().isLogged());
        // Logout also empties the audiences and deletes the login file.
        assertEquals(0, UsuarioSesion.get().getUsuarioAudiencias().size());
        assertFalse(TaskVerificarLogin.archivoJsonLogin().exists());
    }
}
