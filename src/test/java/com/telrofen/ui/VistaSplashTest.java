/*
 * Drives the splash against the stub server through each startup branch. These are a normal start
 * into RackND with the server's parameters, an offline restart from what was stored, the dynamic
 * rack under another qualifier, strict and non-strict version locks, a low-storage warning, the
 * IP-based advertising notice and an account login before the rack. iniciarHastaDialogo starts the
 * splash and waits for its first AlertDialog. pulsar clicks a button and drains the main looper so
 * the click's handler runs before the assertions. esperarLogin and entrar wait for a fresh login
 * form and submit it with Enter. Every test starts from a reset server and a logged-out session.
 */
package com.telrofen.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import com.telrofen.Parametros;
import com.telrofen.datos.UsuarioSesion;
import com.telrofen.host.Anfitrion;
import com.telrofen.nativo.R;
import com.telrofen.ui.rack.dinamico.VistaRackDinamico;
import com.telrofen.ui.racknd.RackND;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.SavePreferences;
import java.io.File;
import java.util.Map;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
public class VistaSplashTest {

    private final Anfitrion anfitrion = new Anfitrion();

    @BeforeClass
    public static void servidor() {
        ServidorStub.iniciar();
    }

    @Before
    public void limpiar() {
        ServidorStub.reiniciar();
        // UsuarioSesion is a shared singleton, and the login test leaves it logged in, so it is
        // cleared before each test.
        UsuarioSesion.get().setLogged(false);
    }

    private AlertDialog iniciarHastaDialogo() {
        anfitrion.iniciar(VistaSplash.class, new Intent());
        // Fails the test if no AlertDialog shows up within 8000 ms; the cast below relies on this
        // check.
        assertTrue(anfitrion.esperar(() -> Anfitrion.dialogo() instanceof AlertDialog, 8000));
        return (AlertDialog) Anfitrion.dialogo();
    }

    private static void pulsar(AlertDialog dialogo, int boton) {
        dialogo.getButton(boton).performClick();
        // The click's effects are posted to the main looper, and idling runs them so finishing or
        // starting activities is visible right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void arrancaConLosParametrosDelServidorYMuestraSusPortadas() {
        anfitrion.iniciar(VistaSplash.class, new Intent());
        // The long timeout covers the splash fetching parameters, covers, editions and effects
        // before it opens the rack.
        assertNotNull(anfitrion.esperarActividad(RackND.class, 15000));
        assertTrue(anfitrion.esperar(() -> anfitrion.textos().contains("Mayo") && anfitrion.textos().contains("Abril"), 5000));
        for (String ruta : new String[] {"get_params_android.php", "get_portadas.php", "get_ediciones.php", "efectos.php"}) {
            assertFalse(ruta, ServidorStub.peticiones(ruta).isEmpty());
        }
        // The parameters are checked in three places: persisted to parametros.json, the app name
        // saved to preferences, and the date format loaded into the Parametros singleton.
        assertTrue(new File(Almacenamiento.pathParametros(), "parametros.json").isFile());
        assertEquals("Revista Ejemplo", SavePreferences.getString(RuntimeEnvironment.getApplication(), "app_name"));
        assertEquals("dd MMMM yyyy", Parametros.get().getRack_formato_fecha_new());

        // Second run offline: the date format is blanked and the network switched off. The format
        // comes back with no parameters request, which shows the splash restored it without asking
        // the server.
        ServidorStub.reiniciar();
        Parametros.get().setRack_formato_fecha_new("");
        Anfitrion.red(false);
        Robolectric.buildActivity(VistaSplash.class).setup();
        // A new Anfitrion is used because this activity was built directly with Robolectric rather
        // than through anfitrion.iniciar.
        assertNotNull(new Anfitrion().esperarActividad(RackND.class, 10000));
        assertEquals("dd MMMM yyyy", Parametros.get().getRack_formato_fecha_new());
        assertTrue(ServidorStub.peticiones("get_params_android.php").isEmpty());
    }

    @Test
    @Config(qualifiers = "mcc902")
    public void conRackDinamicoPasaAVistaRackDinamico() {
        anfitrion.iniciar(VistaSplash.class, new Intent());
        assertNotNull(anfitrion.esperarActividad(VistaRackDinamico.class, 15000));
    }

    @Test
    public void bloqueoEstrictoSoloLlevaALaTienda() {
        ServidorStub.variantes("bloqueo_estricto");
        AlertDialog dialogo = iniciarHastaDialogo();
        assertTrue(anfitrion.textos().contains("Nueva versión 9.9"));
        // The strict lock hides the continue button, so the negative button is the only way out;
        // it sends the user to the store.
        assertEquals(View.GONE, dialogo.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        pulsar(dialogo, DialogInterface.BUTTON_NEGATIVE);
        // getNextStartedActivity pops the intent the negative button started, so its data can be
        // checked.
        Intent tienda = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.telrofen.conexion", tienda.getDataString());
        assertTrue(anfitrion.arriba().isFinishing());
    }

    @Test
    public void bloqueoNoEstrictoPermiteContinuar() {
        ServidorStub.variantes("bloqueo");
        AlertDialog dialogo = iniciarHastaDialogo();
        assertEquals("Continuar", dialogo.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        pulsar(dialogo, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(anfitrion.esperarActividad(RackND.class, 15000));
    }

    @Test
    public void pocoEspacioAvisaYSalirCierra() {
        // ShadowStatFs uses 4096-byte blocks, so 12800 available blocks give 52,428,800 bytes,
        // below the 200 MB threshold the warning names.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 25600, 12800, 12800); // 50 MB libres
        iniciarHastaDialogo();
        // The texts are joined so the phrase is found even when it sits inside a longer message.
        assertTrue(String.join("|", anfitrion.textos()).contains("menos de 200 MB"));
        pulsar((AlertDialog) Anfitrion.dialogo(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(anfitrion.arriba().isFinishing());
    }

    @Test
    public void pocoEspacioContinuarSigueAlRack() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 25600, 12800, 12800);
        iniciarHastaDialogo();
        pulsar((AlertDialog) Anfitrion.dialogo(), DialogInterface.BUTTON_POSITIVE);
        assertNotNull(anfitrion.esperarActividad(RackND.class, 15000));
    }

    @Test
    public void avisoDePublicidadSegunLaIp() {
        ServidorStub.variantes("aviso_ip");
        AlertDialog dialogo = iniciarHastaDialogo();
        // This notice appears only in the server's "aviso_ip" variant. The next assertion checks
        // that the IP validation call was made to decide it.
        assertTrue(anfitrion.textos().contains("Esta aplicación despliega publicidad sin personalización"));
        assertFalse(ServidorStub.peticiones("api_get_valida_ip.php").isEmpty());
        // The neutral button dismisses the notice, and the splash then goes on to the rack.
        pulsar(dialogo, DialogInterface.BUTTON_NEUTRAL);
        assertNotNull(anfitrion.esperarActividad(RackND.class, 15000));
    }

    @Test
    @Config(qualifiers = "mcc901")
    public void loginDeCuentaAntesDelRack() {
        anfitrion.iniciar(VistaSplash.class, new Intent());
        Dialog primero = esperarLogin(null);
        entrar(primero, "lectora@revista.example", "mala");
        // A wrong password brings back a new login dialog, and the error is shown as a toast.
        Dialog segundo = esperarLogin(primero);
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        ServidorStub.detener(); // the login request gets no answer: the form comes back
        try {
            entrar(segundo, "lectora@revista.example", "clave42");
            esperarLogin(segundo);
        } finally {
            // The finally block restarts the server even if the wait fails, so the rest of the
            // test and later tests still have it.
            ServidorStub.iniciar();
        }
        assertEquals(anfitrion.arriba().getString(R.string.modo_test_sin_conexion), ShadowToast.getTextOfLatestToast());
        // Anfitrion.dialogo() is now the third form, the one that came back after the unanswered
        // request.
        entrar(Anfitrion.dialogo(), "lectora@revista.example", "clave42");
        assertNotNull(anfitrion.esperarActividad(RackND.class, 15000));
        assertTrue(UsuarioSesion.get().isLogged());

        // A second splash on the reset server reaches the rack by itself, and the credentials it
        // sent are read from the first /api/account request.
        ServidorStub.reiniciar();
        Anfitrion otra = new Anfitrion();
        otra.iniciar(VistaSplash.class, new Intent());
        assertNotNull(otra.esperarActividad(RackND.class, 15000));
        Map<String, String> peticion = ServidorStub.peticiones("/api/account").get(0);
        assertEquals("clave42", peticion.get("password"));
    }

    private Dialog esperarLogin(Dialog anterior) {
        // The dialog must differ from the one just submitted so a re-shown form is told apart, and
        // it must have the e-mail field so other dialogs are ignored.
        assertTrue(anfitrion.esperar(() -> Anfitrion.dialogo() != null && Anfitrion.dialogo() != anterior
                && Anfitrion.dialogo().findViewById(R.id.text_login_e_mail) != null, 8000));
        return Anfitrion.dialogo();
    }

    private static void entrar(Dialog dialogo, String email, String clave) {
        ((EditText) dialogo.findViewById(R.id.text_login_e_mail)).setText(email);
        EditText contrasena = dialogo.findViewById(R.id.text_login_password);
        contrasena.setText(clave);
        // Only ACTION_DOWN with Enter is dispatched on the password field, and the form treats
        // that as its submit action.
        contrasena.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }
}
