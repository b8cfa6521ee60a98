// Stand-in for the device that hosts the app: under Robolectric it does the host's part, as Android
// would: starts each test as a new process (WorkManager initialised, the device's ANDROID_ID) and ends
// it when the test ends, runs the main looper while the app's background work goes on, starts each
// activity the app asks for, and reads or draws what the screen shows.
package com.telrofen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;
import com.telrofen.servicios.DescargaDeDocumento;
import com.telrofen.utils.Conectividad;
import com.telrofen.web.Descargas;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.Robolectric;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

public final class Anfitrion {

    private final List<ActivityController<? extends Activity>> actividades = new ArrayList<>();
    private static final List<ActivityController<? extends Activity>> abiertas = new ArrayList<>(); // every activity of the process
    private static ExecutorService trabajos; // WorkManager's

    /** Robolectric's runner, leaving the stand-in server to the JVM: one server (and one record of its requests) for every sandbox. */
    public static class Ejecutor extends RobolectricTestRunner {
        public Ejecutor(Class<?> clase) throws InitializationError {
            super(clase);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod metodo) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(metodo)).doNotAcquirePackage("servidor.").build();
        }

        @Override
        protected Class<? extends TestLifecycle> getTestLifecycleClass() {
            return Proceso.class;
        }
    }

    /** Each test's process, inside the sandbox: started as Android starts one, ended as Android ends one. */
    public static class Proceso extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method prueba) {
            super.beforeTest(prueba);
            trabajos = Executors.newSingleThreadExecutor(); // the manifest's InitializationProvider starts WorkManager before any activity
            WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(), new Configuration.Builder().setExecutor(trabajos).build());
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        }

        /** Ends the process as Android does: its activities stop and its windows go, so their views run their own stopping
         *  code (no onDestroy, which Android skips too: VistaRack's would end the JVM), and the background work still queued
         *  is dropped; the work already running, which a JVM can't kill, ends unseen: what it posts dies with the main looper's queue. */
        @Override
        public void afterTest(Method prueba) {
            for (int i = abiertas.size() - 1; i >= 0; i--) {
                if (!abiertas.get(i).get().isDestroyed()) {
                    abiertas.get(i).pause().stop();
                }
            }
            abiertas.clear();
            WindowManagerGlobal ventanas = WindowManagerGlobal.getInstance();
            for (String ventana : ventanas.getViewRootNames()) {
                ventanas.removeView(ventanas.getRootView(ventana), true);
            }
            trabajos.shutdownNow();
            ThreadPoolExecutor descargas = ReflectionHelpers.getStaticField(Descargas.class, "ejecutor");
            ThreadPoolExecutor tareas = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            for (int i = 0; i < 200; i++) {
                descargas.getQueue().clear();
                synchronized (AsyncTask.SERIAL_EXECUTOR) {
                    ReflectionHelpers.<Collection<?>>getField(AsyncTask.SERIAL_EXECUTOR, "mTasks").clear();
                }
                if (descargas.getActiveCount() + tareas.getActiveCount() == 0 && trabajos.isTerminated()) {
                    break;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    break;
                }
            }
            ReflectionHelpers.<Map<?, ?>>getStaticField(Descargas.class, "descargas").clear();
            ReflectionHelpers.<Map<?, ?>>getStaticField(Descargas.class, "grupos").clear();
            WorkManagerTestInitHelper.closeWorkDatabase();
            super.afterTest(prueba);
        }
    }

    /** The device's networks as Android names them: Wi-Fi connected or not, mobile data off. */
    public static void red(boolean wifi) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo activa = null;
        for (int tipo : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            boolean conectada = wifi && tipo == ConnectivityManager.TYPE_WIFI;
            NetworkInfo info = ShadowNetworkInfo.newInstance(conectada ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                    tipo, 0, true, conectada ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", tipo == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(cm).setNetworkInfo(tipo, info);
            activa = conectada ? info : activa;
        }
        shadowOf(cm).setActiveNetworkInfo(activa);
        // the app keeps its context once per process; under Robolectric each test is a new process with a new application
        ReflectionHelpers.setStaticField(Conectividad.class, "context", RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(DescargaDeDocumento.class, "enDescarga", false);
        Descargas.cancelarPorEspacio = false;
    }

    /** Starts an activity as the launcher would, on a device with Wi-Fi. */
    public Activity iniciar(Class<? extends Activity> clase, Intent intent) {
        red(true);
        ShadowStatFs.registerStats("/", 4 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024); // 16 GB, 8 GB free
        intent.setClass(RuntimeEnvironment.getApplication(), clase);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(clase, intent).setup();
        actividades.add(c);
        abiertas.add(c);
        return c.get();
    }

    /** The activity on top. */
    public Activity arriba() {
        return actividades.isEmpty() ? null : actividades.get(actividades.size() - 1).get();
    }

    /** Runs the app (main looper, background threads, started activities) until the condition holds or the time runs out. */
    public boolean esperar(BooleanSupplier condicion, long milisegundos) {
        long fin = System.currentTimeMillis() + milisegundos;
        while (System.currentTimeMillis() < fin) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            seguirActividades();
            if (condicion.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return condicion.getAsBoolean();
    }

    /** Waits until the activity on top is of the given class. */
    @SuppressWarnings("unchecked")
    public <A extends Activity> A esperarActividad(Class<A> clase, long milisegundos) {
        esperar(() -> clase.isInstance(arriba()), milisegundos);
        return clase.isInstance(arriba()) ? (A) arriba() : null;
    }

    private void seguirActividades() {
        Intent siguiente;
        while ((siguiente = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (siguiente.getComponent() == null) {
                continue;
            }
            try {
                Class<? extends Activity> clase = Class.forName(siguiente.getComponent().getClassName()).asSubclass(Activity.class);
                Activity anterior = arriba();
                ActivityController<? extends Activity> c = Robolectric.buildActivity(clase, siguiente).setup();
                actividades.add(c);
                abiertas.add(c);
                if (anterior != null && anterior.isFinishing()) {
                    actividades.get(actividades.size() - 2).pause().stop().destroy();
                    actividades.remove(actividades.size() - 2);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The visible dialog, if any. */
    public static Dialog dialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The texts the screen shows: the top activity's and the visible dialog's. */
    public List<String> textos() {
        List<String> textos = new ArrayList<>();
        if (arriba() != null) {
            textos(arriba().getWindow().getDecorView(), textos);
        }
        if (dialogo() != null) {
            textos(dialogo().getWindow().getDecorView(), textos);
        }
        return textos;
    }

    private static void textos(View v, List<String> textos) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            textos.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                textos(((ViewGroup) v).getChildAt(i), textos);
            }
        }
    }

    /** Draws the screen (the top activity, and the dialog over it) to a PNG file. */
    public void capturar(File archivo) throws IOException {
        View raiz = arriba().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(raiz.getWidth(), 1), Math.max(raiz.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        raiz.draw(canvas);
        if (dialogo() != null) {
            View d = dialogo().getWindow().getDecorView();
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        archivo.getParentFile().mkdirs();
        try (FileOutputStream salida = new FileOutputStream(archivo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
    }
}
