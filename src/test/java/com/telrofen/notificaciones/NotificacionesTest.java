/*
 * Drives GCM pushes through the app under Robolectric. A RECEIVE broadcast goes out and the test
 * checks that the receiver scheduled GCMIntentService's job. The test then runs onHandleWork
 * itself on a worker thread and waits for the notification. The setup shared by every test brings
 * up the stub server, loads the configuration, turns the network on, registers free storage and
 * fetches the server parameters. Push types 0 (new edition), 1 (document) and 2 (link) are
 * covered, plus a document push while offline and device registration when the app starts.
 */
package com.telrofen.notificaciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import androidx.core.app.JobIntentService;
import com.telrofen.Configuracion;
import com.telrofen.Parametros;
import com.telrofen.datos.Database;
import com.telrofen.host.Anfitrion;
import com.telrofen.ui.VistaSplash;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.ui.racknd.RackND;
import com.telrofen.web.TaskObtenerParametros;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
public class NotificacionesTest {
    private final Anfitrion anfitrion = new Anfitrion();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before
    public void antes() {
        ServidorStub.iniciar();
        ServidorStub.reiniciar();
        Configuracion.cargarConfiguracion(app);
        Anfitrion.red(true);
        // Registers block counts for "/", half of them free and available, so storage checks find
        // room to download.
        ShadowStatFs.registerStats("/", 4 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024);
        new TaskObtenerParametros().execute(); // the app ran before: its parameters are loaded
        // A flag set by the fetched parameters is the sign that they have loaded.
        anfitrion.esperar(() -> Parametros.get().isUsa_acceso_sin_producto(), 5000);
    }

    /** GCM delivers the push; the system runs the job the receiver enqueued; the notice shows. */
    private Notification recibir(String... extras) {
        // Runs before each push, so the size() > 0 wait below only sees this push's notice; one
        // test calls recibir twice.
        nm.cancelAll();
        // The map is static, so without clearing it would carry over between tests and between the
        // two pushes of one test.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear(); // a new process
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
        // Extras come as alternating key/value pairs, e.g. ("tipo", "0") puts tipo=0; an odd count
        // throws on extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) push.putExtra(extras[i], extras[i + 1]);
        app.sendBroadcast(push);
        // Draining the main looper delivers the broadcast, so the receiver has run before the job
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The job is only scheduled, not run; this proves the receiver enqueued it under JOB_ID.
        assertEquals(GCMIntentService.class.getName(),
                app.getSystemService(JobScheduler.class).getPendingJob(GCMIntentService.JOB_ID).getService().getClassName());
        GCMIntentService servicio = Robolectric.setupService(GCMIntentService.class);
        // Work runs on its own thread, as a job worker would, while the test polls for up to 20 s.
        new Thread(() -> servicio.onHandleWork(push)).start();
        anfitrion.esperar(() -> shadowOf(nm).size() > 0, 20000);
        Notification n = shadowOf(nm).getNotification(GCMIntentService.NOTIFICATION_ID);
        assertNotNull(nm.getNotificationChannel(n.getChannelId()));
        // Every push notice must be posted on the updates channel, and that channel must exist.
        assertEquals(CanalesDeNotificacion.getIdCanalActualizaciones(app), n.getChannelId());
        return n;
    }

    @Test
    public void nuevaEdicionDescargaElEjemplarYAvisaConSuPortada() throws Exception {
        Notification n = recibir("tipo", "0", "title", "Mayo", "message", "Ya está la edición de mayo", "idportada", "5001",
                "urlportada", "https://api.revista.example/imagenes/1001-5001/portada_5001.jpg");
        assertEquals("Ya está la edición de mayo", n.extras.getString(Notification.EXTRA_TEXT));
        Bitmap portada = n.extras.getParcelable(Notification.EXTRA_PICTURE);
        // Width to height is 3:4; for 300x400, 400 × 3 = 1200 = 300 × 4.
        assertEquals(portada.getHeight() * 3, portada.getWidth() * 4); // the 300x400 cover, not the splash
        assertEquals(VistaSplash.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(Database.documentoConId(5001));
        // The cover list is requested exactly once while handling the push.
        assertEquals(1, ServidorStub.peticiones("get_portadas.php").size());
    }

    @Test
    public void documentoAbreElCajonYEnlaceAbreElLink() {
        Notification n = recibir("tipo", "1", "message", "Mira el cajón 3", "documento", "5001", "cajon", "3");
        // Opening the notice rebuilds a stack: the rack first, then the document view on top.
        Intent[] abre = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(RackND.class.getName(), abre[0].getComponent().getClassName());
        assertEquals(VistaDocumento.class.getName(), abre[1].getComponent().getClassName());
        assertEquals(5001L, abre[1].getLongExtra("com.telrofen.DOCUMENTO_ID", 0));
        // The drawer arrives as the string "3", not as a number.
        assertEquals("3", abre[1].getStringExtra("com.telrofen.CAJON"));
        // Type 2 carries a link, and the notice opens that URL as its intent data.
        n = recibir("tipo", "2", "message", "Visita", "link", "https://api.revista.example/web/sitio.html");
        assertEquals("https://api.revista.example/web/sitio.html", shadowOf(n.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void documentoSinConexionAvisaIgualYAbreLaApp() {
        Anfitrion.red(false);
        // With both the network flag and the server off, document 5002 can't be fetched, so the
        // notice falls back to opening the splash.
        ServidorStub.detener(); // offline: the edition can't be fetched
        try {
            Notification n = recibir("tipo", "1", "message", "Mira el cajón 3", "documento", "5002", "cajon", "3");
            assertEquals(VistaSplash.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        } finally {
            // The server is restarted even if the assertion fails, so it does not stay stopped for
            // later tests.
            ServidorStub.iniciar();
        }
    }

    @Test
    public void alIniciarLaAppElDispositivoSeRegistra() {
        anfitrion.iniciar(VistaSplash.class, new Intent());
        // Registration is asynchronous after the splash starts; the wait allows up to 5 s for the
        // first request.
        anfitrion.esperar(() -> !ServidorStub.peticiones("gcm_registro_device.php").isEmpty(), 5000);
        Map<String, String> registro = ServidorStub.peticiones("gcm_registro_device.php").get(0);
        SharedPreferences cache = app.getSharedPreferences("VistaRack", 0);
        assertTrue(registro.get("regid").startsWith("gcm-"));
        // The id sent to the server is the one cached in the "VistaRack" preferences, saved
        // together with app version 7.
        assertEquals(cache.getString("registration_id", ""), registro.get("regid"));
        assertEquals(7, cache.getInt("appVersion", 0));
        // The request carries the device's ANDROID_ID, edition 1001 and version code 7.
        assertEquals(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID) + " 1001 7", registro.get("android_id") + " " + registro.get("edicion") + " " + registro.get("versioncode"));
    }
}
