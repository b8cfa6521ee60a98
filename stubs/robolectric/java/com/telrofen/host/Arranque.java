// The start command's driver (README): the host's part of starting the app, under Robolectric with the
// tests' settings. Starts the stand-in server, launches the manifest's launcher activity (or the one named
// by -Dactividad, with -Dextras="key=L:5,key=I:2,key=S:text,key=B:true,key=C:class.Name"), runs the app
// for -Dsegundos (-Dejemplar=ID: stores that edition and opens the reader on it; -Dcalificadores=mcc923: the device's
// resource qualifiers, such as a test edition's mcc folder; -Dlogin=user:password: signs in on the web login page
// when the app shows it), then prints the activity on top and its texts, and saves target/pantalla.png.
package com.telrofen.host;

import android.app.Activity;
import android.content.Intent;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        ServidorStub.iniciar();
        if (!System.getProperty("calificadores", "").isEmpty()) {
            RuntimeEnvironment.setQualifiers(System.getProperty("calificadores"));
        }
        String nombre = System.getProperty("actividad", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (nombre.isEmpty()) {
            nombre = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()).getComponent().getClassName();
        }
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.isEmpty()) {
                continue;
            }
            String clave = extra.substring(0, extra.indexOf('='));
            String valor = extra.substring(extra.indexOf('=') + 3);
            switch (extra.charAt(extra.indexOf('=') + 1)) {
                case 'L': intent.putExtra(clave, Long.parseLong(valor)); break;
                case 'I': intent.putExtra(clave, Integer.parseInt(valor)); break;
                case 'B': intent.putExtra(clave, Boolean.parseBoolean(valor)); break;
                case 'C': intent.putExtra(clave, Class.forName(valor)); break;
                default: intent.putExtra(clave, valor);
            }
        }
        Anfitrion anfitrion = new Anfitrion();
        String ejemplar = System.getProperty("ejemplar", "");
        if (!ejemplar.isEmpty()) { // the edition stored as the app stores it, and the reader opened on it
            Ejemplar.guardar(anfitrion, Long.parseLong(ejemplar));
            nombre = System.getProperty("actividad", "").isEmpty() ? "com.telrofen.ui.pager.VistaDocumento" : nombre;
            intent.putExtra("com.telrofen.DOCUMENTO_ID", Long.parseLong(ejemplar));
        }
        anfitrion.iniciar(Class.forName(nombre).asSubclass(Activity.class), intent);
        String login = System.getProperty("login", "");
        if (!login.isEmpty() && anfitrion.esperar(() -> LoginWeb.web(anfitrion) != null, 10000)) {
            LoginWeb.entrar(anfitrion, login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
        }
        anfitrion.esperar(() -> false, Long.parseLong(System.getProperty("segundos", "20")) * 1000);
        System.out.println("== Actividad arriba: " + anfitrion.arriba().getClass().getName()
                + (Anfitrion.dialogo() != null ? " (con un diálogo)" : ""));
        System.out.println("== Textos en pantalla:");
        for (String texto : anfitrion.textos()) {
            System.out.println("   " + texto.replace('\n', ' '));
        }
        File png = new File("target/pantalla.png");
        anfitrion.capturar(png);
        System.out.println("== Captura: " + png.getAbsolutePath());
    }
}
