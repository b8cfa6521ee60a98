/*
 * Checks automatic downloads after a reboot. Covers are fetched first, then the stub server
 * switches to its "nueva" variant of autodescargas. A BOOT_COMPLETED broadcast must enqueue one
 * cellular and one wifi unique work. The test meets the wifi work's constraints through
 * WorkManager's test driver. It then waits for the notice and checks that document 5005 has all
 * its resources.
 */
package com.telrofen.servicios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;
import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.host.Anfitrion;
import com.telrofen.ui.VistaSplash;
import com.telrofen.web.TaskObtenerPortadas;
import java.util.List;
import java.util.concurrent.Executors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
public class AutoDescargasTest {

    @Test
    public void alEncenderseDescargaLaEdicionNuevaYAvisa() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServidorStub.iniciar();
        ServidorStub.reiniciar();
        Configuracion.cargarConfiguracion(app);
        Anfitrion.red(true);
        // Registers free blocks for "/" so the download finds storage room.
        ShadowStatFs.registerStats("/", 4 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024);
        // Runs the cover fetch on a background thread and blocks on get(), so any exception it
        // throws fails the test here.
        Executors.newSingleThreadExecutor().submit(TaskObtenerPortadas::tarea).get(); // the rack showed May's edition
        ServidorStub.variantes("autodescargas", "nueva");

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        // Delivers the boot broadcast to its receiver before WorkManager is queried.
        shadowOf(Looper.getMainLooper()).idle();
        WorkManager wm = WorkManager.getInstance(app);
        // The cellular work is enqueued once; its constraints are never met, so it stays waiting.
        assertEquals(1, wm.getWorkInfosForUniqueWork("autodescargas cell").get().size());
        List<WorkInfo> wifi = wm.getWorkInfosForUniqueWork("autodescargas wifi").get();
        TestDriver sistema = WorkManagerTestInitHelper.getTestDriver(app);
        // Only the wifi work has its constraints met, so it is the work that runs the download.
        sistema.setAllConstraintsMet(wifi.get(0).getId());

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Polls up to 20 s for the notice, which is posted with id 1.
        assertTrue(new Anfitrion().esperar(() -> shadowOf(nm).size() > 0, 20000));
        Notification n = shadowOf(nm).getNotification(1);
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        assertEquals(VistaSplash.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(Database.documentoConId(5005).recursosCompletos);
    }
}
