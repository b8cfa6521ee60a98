/*
 * Starts TaskClickNotificacion with notification id 77 and checks that it records the click on the
 * stub server with the id, android and GET, and that the activity then finishes.
 */
package com.telrofen.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.telrofen.host.Anfitrion;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
public class TaskClickNotificacionTest {

    @Test
    public void elClicEnUnAvisoSeRegistraEnElServidor() {
        ServidorStub.iniciar();
        ServidorStub.reiniciar();
        Anfitrion anfitrion = new Anfitrion();
        anfitrion.iniciar(TaskClickNotificacion.class, new Intent().putExtra(TaskClickNotificacion.ID_NOTIFICACION, "77"));
        // Waits up to 5 s for the click request; the first one recorded is then checked.
        anfitrion.esperar(() -> !ServidorStub.peticiones("save_clicks_notificatios.php").isEmpty(), 5000);
        Map<String, String> clic = ServidorStub.peticiones("save_clicks_notificatios.php").get(0);
        assertEquals("77 android GET", clic.get("id") + " " + clic.get("tipo") + " " + clic.get("metodo"));
        assertTrue(anfitrion.arriba().isFinishing()); // no empty screen stays on top
    }
}
