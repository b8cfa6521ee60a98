/*
 * Runs the app's startup screen. It builds the splash layout in code, loads remote or stored
 * parameters, checks for a version lock and for free storage, then takes one of three paths:
 * offline, online without ads, or online with ads. Offline, it waits on a timer. Online without
 * ads, it fetches covers, multirack and stickers in a chain while a progress bar advances. Online
 * with ads, it reads up to two splash ad units and shows them as banners. Every path ends in
 * verificarLogin, which validates stored credentials, shows a login dialog or opens the rack
 * activity. The flow shares state across callbacks: the timer fields, AdUnitId1/AdUnitId2, the
 * banner flags and layoutsplash. The required order is onCreate → cargarParametros →
 * verificarBloqueo → iniciarAplicacion → mostraravisoip → cargarPrecontenido.
 */
package com.telrofen.ui;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.telrofen.Configuracion;
import com.telrofen.Parametros;
import com.telrofen.avisos.TiposAviso;
import com.telrofen.avisos.TiposDispositivo;
import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.ParserAvisos;
import com.telrofen.datos.Sticker;
import com.telrofen.datos.UsuarioSesion;
import com.telrofen.datos.modelo.Aviso;
import com.telrofen.datos.modelo.EdicionMultirack;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.nativo.R;
import com.telrofen.notificaciones.GCMObtenerRegID;
import com.telrofen.servicios.AutoDescargasReceiver;
import com.telrofen.ui.loginWeb.DatosLoginWeb;
import com.telrofen.ui.loginWeb.DialogoLoginWeb;
import com.telrofen.ui.rack.VistaRack;
import com.telrofen.ui.rack.dinamico.VistaRackDinamico;
import com.telrofen.ui.racknd.RackND;
import com.telrofen.ui.widget.ImageViewRecicladora;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Conectividad;
import com.telrofen.web.TaskObtenerMultirack;
import com.telrofen.web.TaskObtenerParametros;
import com.telrofen.web.TaskObtenerStickers;
import com.telrofen.web.TaskVerificarLogin;
import com.telrofen.web.Webservices;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Vista de presentacion inicial
 */
public class VistaSplash extends AppCompatActivity {
    /**
     * Background task that sends the detected device address to a remote service and, from the
     * text of its XML reply, sets ocuntasegunip while the splash keeps running.
     */
    private RetrieveFeed obtenrvalidacion;

    /**
     * Device address found by NetwordIpDetect and appended to the query in RetrieveFeed; it stays
     * null when neither a wifi nor a mobile network is reported as connected.
     */
    public String IPADDRESS;
    /**
     * Returns true when at least one network entry of type wifi or mobile reports isConnected. For
     * example, wifi disconnected and mobile connected gives true; only other types connected gives
     * false.
     */
    public boolean networdDetect() {
        ConnectivityManager conMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isMobileConn = false;
        boolean isWifiConn = false;
        // Every entry is inspected, so several entries of one type are fine: any single connected
        // one sets the flag.
        for (NetworkInfo networkInfo : conMgr.getAllNetworkInfo()) {
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (networkInfo.isConnected())
                    isWifiConn = true;
            }

            if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                if (networkInfo.isConnected())
                    isMobileConn = true;
            }
        }

        // The three branches amount to isWifiConn || isMobileConn.
        if (isWifiConn) {
            return true;
        } else if (isMobileConn) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Scans networks the same way as networdDetect but matches the type names "WIFI" and "MOBILE"
     * case-insensitively, then stores the matching address in IPADDRESS.
     */
    private void NetwordIpDetect (){

        ConnectivityManager conMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isMobileConn = false;
        boolean isWifiConn = false;
        for (NetworkInfo networkInfo : conMgr.getAllNetworkInfo()) {

            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI"))
            {
                if (networkInfo.isConnected())
                isWifiConn = true;
            }
            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE"))
            {
                if (networkInfo.isConnected())
                    isMobileConn = true;
            }
        }

      // The wifi address is stored first, but if a mobile network is also connected the next step
      // overwrites it, so the mobile lookup wins when both are up.
      if (isWifiConn) {
          IPADDRESS= GetDeviceipWiFiData();
          System.out.println("LA IP ES " + IPADDRESS);
      }
        if (isMobileConn) {IPADDRESS=GetDeviceipMobileData();}
        // Only logs; IPADDRESS is left as it was when wifi is off.
        if (!isWifiConn){Configuracion.d("Wifi off"); }

    }

    /**
     * Walks every network interface and returns the first non-loopback address found, IPv4 or
     * IPv6, in the order the platform lists them. The result does not depend on which interface is
     * the mobile one.
     */
    public String GetDeviceipMobileData(){
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface networkinterface = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = networkinterface.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // Returns at the first match, so interface and address order alone decide
                        // which address is used.
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            Configuracion.e("Current IP", ex.toString());
        }
        // Reached when no non-loopback address exists or when enumeration threw; the exception is
        // only logged.
        return null;
    }

    /**
     * Reads the integer address of the current wifi connection and turns it into dotted IPv4 text
     * through Formatter.formatIpAddress.
     */
    public String GetDeviceipWiFiData()
    {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
    }

    /**
     * Fija la orientación vertical, muestra el splash y crea cache HTTP si es posible.
     * Comienza la carga de parametros de la aplicación.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configuration must be loaded before any other Configuracion call, including the logging
        // on the next line.
        Configuracion.cargarConfiguracion(this.getApplicationContext());
        Configuracion.d(" onCreate");

        // Address detection must run before RetrieveFeed starts, because the task reads IPADDRESS
        // when it builds its query.
        NetwordIpDetect();
        // Defaults to skipping the ad notice dialog; RetrieveFeed may change this later from its
        // background thread, once the reply text is parsed.
        ocuntasegunip=true;

        if (networdDetect()) {

            // The task runs asynchronously; heads() hands back the list object that the task fills
            // in the background.
            obtenrvalidacion = new RetrieveFeed();
            obtenrvalidacion.execute();
            ArrayList countries=obtenrvalidacion.heads();

            ArrayAdapter arr = new ArrayAdapter(this,android.R.layout.simple_list_item_1, countries);

        }

        // Locks the splash to portrait and keeps the screen on while the loading steps and timers
        // run.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Picks a no-action-bar theme that exists on the running API level: Holo below Lollipop,
        // Material from Lollipop on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        } else {
            setTheme(android.R.style.Theme_Material_NoActionBar);
        }
        // Starts the auto-download service and push registration independently of the splash flow;
        // neither result is awaited.
        AutoDescargasReceiver.iniciarServicioAutodescargas(getApplicationContext());
        GCMObtenerRegID.obtenerGuardarRegID();
        // colocarSplash must run first, because it creates layoutsplash, which colocarTextoVersion
        // adds to and setContentView then shows.
        colocarSplash();
        colocarTextoVersion();
        this.setContentView(layoutsplash);
        // Parameter loading comes last, since its callbacks go on to add the progress bar and
        // banners into layoutsplash.
        cargarParametros();
    }

    /**
     * Instancia la tarea que obtiene parametros de Configuracion y cachea los parametros obtenidos para la ejecucion de la aplicacion.
     */
    private void cargarParametros() {
        Configuracion.d(" cargarParametros");
        // Online, parameters are fetched by a task and the lock is checked in onPostExecute on the
        // UI thread. Offline, stored parameters are loaded synchronously and the check runs at
        // once.
        if(Conectividad.tieneInternet()) {
            taskParams = new TaskObtenerParametros() {
                @Override
                protected void onPostExecute(String s) {
                    super.onPostExecute(s);
                    verificarBloqueo();
                }
            };
            taskParams.execute();
        }else{
            TaskObtenerParametros.cargarParametros();
            verificarBloqueo();
        }
    }

    /**
     * Verifica y muestra alerta en caso de tener bloqueada la version que esta ejecutando la aplicación.
     */
    private void verificarBloqueo() {
        Configuracion.d(" verificarBloqueo");
        // Either path ends in iniciarAplicacion: directly, or from the lock alert's continue
        // button when the lock is not strict.
        if (!tieneBloqueo()) {
            iniciarAplicacion();
        } else {
            mostrarAlertaPorBloqueo();
        }
    }

    /**
     * Verifica el parametro de bloqueo de aplicación.
     *
     * @return True si tiene bloqueo.
     */
    private boolean tieneBloqueo() {
        Configuracion.d(" tieneBloqueo");
        // The lock applies only when an edition id is set (greater than 0), the block flag is on,
        // and the new version code is strictly greater than the running one. For example, running
        // 40 with new 41 is locked; running 40 with new 40 is not.
        return Parametros.get().getId_edicion() > 0 && Parametros.get().isApp_bloquear() && Parametros.get().getApp_bloqueo_version_code_nuevo() > Configuracion.versionCode();
    }

    /**
     * When true, the ad notice dialog is skipped and preloading starts directly; RetrieveFeed sets
     * it from the service reply.
     */
    private boolean ocuntasegunip;
    /**
     * Both branches reach cargarPrecontenido exactly once: directly, or from the notice dialog's
     * OK button after dismissing it.
     */
    private void mostraravisoip() {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Aviso");
        alertDialog.setMessage("Esta aplicación despliega publicidad sin personalización");
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cargarPrecontenido();
            }
        });
        if (ocuntasegunip ) {

            cargarPrecontenido();
        }else{

            alertDialog.show();
        }


    }


    /**
     * Verifica el estado de la memoria interna y externa para decidir iniciar o no la aplicación.
     */
    private void iniciarAplicacion() {
        // Checks only the first storage present, in the order SD card, external, internal, and
        // requires free space strictly above Almacenamiento.minimo(). Otherwise a memory alert
        // offers to continue or exit.
        Configuracion.d(" iniciarAplicacion");
        if (Almacenamiento.tieneMemoriaSDCard()) {
            if (Almacenamiento.sdCardDisponible() > Almacenamiento.minimo()) {
                mostraravisoip();

            } else {
                mostrarAlertaMemoria();
            }
        } else if (Almacenamiento.tieneMemoriaExterna()) {
            if (Almacenamiento.externoDisponible() > Almacenamiento.minimo()) {
                mostraravisoip();

            } else {
                mostrarAlertaMemoria();
            }
        } else {
            if (Almacenamiento.internoDisponible() > Almacenamiento.minimo()) {
                mostraravisoip();

            } else {
                mostrarAlertaMemoria();
            }
        }
    }

    /**
     * Decide el tipo de contenido a mostrar
     */
    private void cargarPrecontenido() {
        // The three connectivity checks are evaluated separately. Offline schedules a close after
        // 3 long durations; online without ads starts the dynamic chain; online with ads sizes the
        // banner and fetches the ad units.
        Configuracion.d(" cargarPrecontenido");
        if (!Conectividad.tieneInternet()) {
            // The timer is scheduled first, then a 3-second auto-filling bar is shown for the
            // wait.
            cerrarSplash(3);
            colocarProgressBar(true, 3);
        }
        if (Conectividad.tieneInternet() && !Configuracion.tienePublicidad()) {
            // The Handler is created on the UI thread, so the delayed chain start runs there too.
            // The progress bar is added immediately below, so it already exists when the chain
            // updates it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    cierreSplashDinamico();
                }
            }, Configuracion.getInt(R.integer.duracion_larga) * 2);
            colocarProgressBar(false, 0);
        }
        if (Conectividad.tieneInternet() && Configuracion.tienePublicidad()) {

            // Banner size follows the screen class; for any value other than the three listed,
            // anchoBanner and altoBanner keep their previous values, which are 0 initially.
            if (Configuracion.tamanoScreen().equals("smartphone")) {

                anchoBanner = Configuracion.getInt(R.integer.ancho_banner_splash_small_normal);
                altoBanner = Configuracion.getInt(R.integer.alto_banner_splash_small_normal);
            } else if (Configuracion.tamanoScreen().equals("large")) {

                anchoBanner = Configuracion.getInt(R.integer.ancho_banner_splash_large);
                altoBanner = Configuracion.getInt(R.integer.alto_banner_splash_large);
            } else if (Configuracion.tamanoScreen().equals("xlarge")) {

                anchoBanner = Configuracion.getInt(R.integer.ancho_banner_splash_xlarge);
                altoBanner = Configuracion.getInt(R.integer.alto_banner_splash_xlarge);
            }
            // The ad-unit task holds the activity only weakly, and its onPostExecute decides the
            // rest of the ad path.
            taskAvisos = new TasksBannersSplash(this);
            taskAvisos.execute();
        }
    }

    /**
     * Obtiene portadas, multirack y stickers mostrando el avance en la barra de progreso.
     */
    private void cierreSplashDinamico() {
        // Runs covers, then multirack, then stickers strictly in sequence, each started from the
        // previous onPostExecute. Progress moves to 45, 60 and 75, and the chain ends in
        // cerrarSplash(0).
        Configuracion.d(" cierreSplashDinamico");
        this.obtenerPortadas = new ObtenerPortadasTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Relies on colocarProgressBar having already created progreso and textoProgreso;
                // both callers add the bar right after posting the delayed start of this chain.
                setProgreso(45);
                textoProgreso.setText(Configuracion.getString(R.string.splash_obteniendo_portadas));
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                Configuracion.d(" cierreSplashDinamico TaskObtenerMultirack");
                obtenerMultirack();
            }
        };
        this.obtenerPortadas.execute();
    }

    private void obtenerMultirack() {
        this.obtenermultirack = new TaskObtenerMultirack() {
            @Override
            protected void onPreExecute() {
                Configuracion.d(" cierreSplashDinamico TaskObtenerMultirack onPreExecute");
                super.onPreExecute();
                setProgreso(60);
                textoProgreso.setText(Configuracion.getString(R.string.splash_obteniendo_graficos));
            }

            @Override
            protected void onPostExecute(List<EdicionMultirack> edicionMultirackList) {
                super.onPostExecute(edicionMultirackList);
                Configuracion.d(" cierreSplashDinamico TaskObtenerMultirack onPostExecute");
                // Stickers are requested for the configured magazine id only after the multirack
                // result has arrived.
                taskStickers = new TaskObtenerStickers(Configuracion.getIdRevista(), true) {
                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        setProgreso(75);
                    }

                    @Override
                    protected void onPostExecute(List<Sticker> stickers) {
                        super.onPostExecute(stickers);
                        // A null result keeps whatever stickers Configuracion already holds.
                        if (stickers != null) {
                            Configuracion.setStickers(stickers);
                        }
                        // The flag must be set before cerrarSplash(0), whose completion branch
                        // checks both it and tiempo == 0.
                        tareasCompletadas = true;
                        cerrarSplash(0);
                    }
                };
                taskStickers.execute();
            }
        };
        this.obtenermultirack.execute();
    }

    /**
     * Programa el cierre del splash, redireccionando a la vista del rack.
     *
     * @param tiempo multiplicador de la duración larga configurada.
     */
    private void cerrarSplash(int tiempo) {
        // Each matching branch schedules its own call to verificarLogin after duracion_larga ×
        // tiempo milliseconds. For example, with duracion_larga at 1000 and tiempo 7, the wait is
        // 7000 ms. Timers fire on their own thread, which is why verificarLogin switches to the UI
        // thread.
        if(!Conectividad.tieneInternet()) {
            timerTaskRack = new TimerTask() {
                public void run() {
                    verificarLogin();
                }
            };
            timerRack = new Timer("TIMER_RACK");
            timerRack.schedule(timerTaskRack, Configuracion.getInt(R.integer.duracion_larga) * tiempo);
        }
        // Reached only when the dynamic chain has finished. The bar goes to 90 now and to 100
        // after one long duration, and the rack check follows after two long durations.
        if (tareasCompletadas && tiempo == 0) {
            setProgreso(90);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setProgreso(100);
                }
            }, Configuracion.getInt(R.integer.duracion_larga));
            textoProgreso.setText(Configuracion.getString(R.string.splash_cargando_rack));
            timerTaskRack = new TimerTask() {
                public void run() {
                    verificarLogin();
                }
            };
            timerRack = new Timer("TIMER_RACK");
            timerRack.schedule(timerTaskRack, Configuracion.getInt(R.integer.duracion_larga) * 2);
        }
        // Ad path with at least one unit still set: the close is timed by the multiplier chosen
        // for the number of banners.
        if (Configuracion.tienePublicidad() && (AdUnitId1 != null || AdUnitId2 != null)) {
            timerTaskRack = new TimerTask() {
                public void run() {
                    verificarLogin();
                }
            };
            timerRack = new Timer("TIMER_RACK");
            timerRack.schedule(timerTaskRack, Configuracion.getInt(R.integer.duracion_larga) * tiempo);
        }
        // Both units have been cleared after the first banner failed, so the close is scheduled
        // with the given multiplier.
        if(errorBannerUno && AdUnitId1 == null && AdUnitId2 == null){
            timerTaskRack = new TimerTask() {
                public void run() {
                    verificarLogin();
                }
            };
            timerRack = new Timer("TIMER_RACK");
            timerRack.schedule(timerTaskRack, Configuracion.getInt(R.integer.duracion_larga) * tiempo);
        }
    }

    /**
     * Ejecuta las tareas basicas de la aplicación para obtener portadas, stickers y multirack.
     */
    private void ejecutartTareasBasicas() {
        // Starts the same three downloads as the dynamic chain, but unchained and without progress
        // updates. On the ad path, the splash close is driven by timers rather than by these tasks
        // finishing.
        Configuracion.d(" ejecutartTareasBasicas");
        obtenerPortadas = new ObtenerPortadasTask();
        obtenerPortadas.execute();
        obtenermultirack = new TaskObtenerMultirack();
        obtenermultirack.execute();
        taskStickers = new TaskObtenerStickers(Configuracion.getIdRevista(), true);
        taskStickers.execute();
    }

    /**
     * Verifica si se debe iniciar sesion en la aplicación.
     */
    private void verificarLogin() {
        // Called from timer threads and ad callbacks, so the dialog and activity work is moved
        // onto the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // There are three outcomes: with rack login on and a stored session, revalidate
                // the saved credentials; with rack login on and no session, show the login dialog;
                // otherwise go straight to the rack.
                if (Configuracion.usa_p88_login_rack()) {
                    if (UsuarioSesion.get().isLogged()) {
                        int email_p88_login = R.string.email_p88_login;
                        int password_p88_login = R.string.password_p88_login;
                        // Credentials come from the preferences written by guardarDatosLogin,
                        // defaulting to empty strings.
                        String usuario = Configuracion.getPreferenciaString(email_p88_login, "");
                        String clave = Configuracion.getPreferenciaString(password_p88_login, "");
                        Configuracion.d(" verificarLogin call validarDatosLogin");
                        validarDatosLogin(usuario, clave);
                    } else {
                        Configuracion.d(" verificarLogin call mostrarLogin");
                        mostrarLogin();
                    }
                } else {
                    Configuracion.d(" verificarLogin call mostrarRack");
                    mostrarRack();
                }
            }
        });

    }

    /**
     * Comprueba si se necesita iniciar sesion en la vista.
     */
    public void loginExitoso() {
        // Public entry for code outside this class once a login has succeeded; it leads to the
        // same rack launch.
        mostrarRack();
    }

    /**
     * Muestra el rack del día de la aplicación.
     */
    private void mostrarRack() {
        Intent intent;
        // When web login is used and the user is not logged in, the web login dialog is shown and
        // the splash stays open; the rack is not launched.
        if (DatosLoginWeb.usaDialogLoginWeb()) {
            if (!DatosLoginWeb.isLoggedIn()) {
                new DialogoLoginWeb().show(getSupportFragmentManager(), DialogoLoginWeb.class.toString());
                return;
            }
        }
        // The dynamic rack takes precedence; otherwise the rack class is chosen by API level, with
        // VistaRack before Ice Cream Sandwich and RackND after.
        if (Configuracion.isUsaRackDinamico()) {
            Configuracion.d("Usa rack dinamico");
            intent = new Intent(getApplicationContext(), VistaRackDinamico.class);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Configuracion.d("VistaRack Filanilza splash y arranca rack");
                intent = new Intent(getApplicationContext(), VistaRack.class);
            } else {
                Configuracion.d("RackND Filanilza splash y arranca rack");
                intent = new Intent(getApplicationContext(), RackND.class);
            }
        }


        // The rack is kept out of recents, and finish() removes the splash, so Back from the rack
        // does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
        finish();
    }

    /**
     * Comienza a cargar el primer aviso especificado y lo agrega al layout.
     */
    private void mostrarPrimerBanner() {
        // Creates the first ad view at anchoBanner × altoBanner inside a hidden wrapper and adds
        // it to the splash. The listener fades it in on load and falls back to the second unit on
        // failure. Opening the ad cancels pending timers, and closing it continues to
        // verificarLogin.
        adView1 = new AdManagerAdView(this);
        adView1.setAdUnitId(AdUnitId1);
        adView1.setAdSizes(new AdSize(anchoBanner, altoBanner));
        layoutBanner = new RelativeLayout(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layoutBanner.setLayoutParams(lp);
        adView1.setLayoutParams(lp);
        adView1.loadAd(Configuracion.crearAdRequest());
        layoutBanner.addView(adView1);
        // Kept hidden until onAdLoaded, so a slow or failed request never shows an empty frame.
        layoutBanner.setVisibility(View.GONE);
        layoutsplash.addView(layoutBanner);
        adView1.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                alphaEntradaBanner(layoutBanner);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                super.onAdFailedToLoad(error);
                // Only internal-error and no-fill codes are handled; for any other code the hidden
                // wrapper stays and the scheduled timers proceed.
                switch (error.getCode()) {
                    case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    case AdRequest.ERROR_CODE_NO_FILL:
                        layoutsplash.removeView(layoutBanner);
                        AdUnitId1 = null;
                        errorBannerUno = true;
                        // Cancels the second banner's pending timer before rescheduling it. With
                        // AdUnitId1 now null and errorBannerUno set, prepararSegundoBanner picks a
                        // delay of 0.
                        if (timerBanner2 != null && timerTaskBanner2 != null) {
                            timerBanner2.purge();
                            timerBanner2.cancel();
                            timerTaskBanner2.cancel();

                        }
                        if (AdUnitId2 != null) {

                            prepararSegundoBanner();

                        }
                        break;
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // Marks the first banner as opened, so a later prepararSegundoBanner call chooses
                // no delay.
                bannerUnoMostrado = true;
                // While the ad is open, the rack timer and the second banner timer are cancelled,
                // so the user is not moved away; onAdClosed resumes the flow.
                if (timerRack != null && timerTaskRack != null) {
                    timerRack.purge();
                    timerRack.cancel();
                    timerTaskRack.cancel();

                }
                if (timerBanner2 != null && timerTaskBanner2 != null) {
                    timerBanner2.purge();
                    timerBanner2.cancel();
                    timerTaskBanner2.cancel();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                verificarLogin();
            }
        });
    }

    /**
     * Comienza a cargar el segundo aviso en un tiempo determinado.
     */
    private void prepararSegundoBanner() {
        // The delay is 7 long durations only while the first banner is still pending (id set, no
        // error, not opened); otherwise it is 0. For example, after the first banner fails,
        // segundos is 0 and the second starts at once.
        int segundos;
        if (AdUnitId1 != null && !errorBannerUno && !bannerUnoMostrado) {
            segundos = 7;
        } else {
            segundos = 0;
        }
        timerTaskBanner2 = new TimerTask() {
            public void run() {
                mostrarSegundoBanner();
            }
        };
        timerBanner2 = new Timer("TIMER_SEGUNDO_BANNER");
        // The Timer fires on a background thread; mostrarSegundoBanner only posts view work
        // through uiThreadHandler.
        timerBanner2.schedule(timerTaskBanner2, Configuracion.getInt(R.integer.duracion_larga) * segundos);
    }

    /**
     * Fades the first banner out, then places the second after duracion_media, the same length as
     * the fade-out, so the first is gone before the second appears.
     */
    private void mostrarSegundoBanner() {
        removerPrimerAviso();
        uiThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                colocarSegundoBanner();
            }
        }, Configuracion.getInt(R.integer.duracion_media));
    }

    private void colocarSegundoBanner() {
        // View creation is posted to the main looper. AdUnitId2 is checked again there, because it
        // may have been cleared since the timer was set.
        uiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (AdUnitId2 == null) {
                    return;
                }
                adView2 = new AdManagerAdView(getBaseContext());
                adView2.setAdUnitId(AdUnitId2);
                adView2.setAdSizes(new AdSize(anchoBanner, altoBanner));
                layoutBanner2 = new RelativeLayout(getBaseContext());
                // A black background covers the splash image behind the second banner; unlike the
                // first, this wrapper has no bottom-align rule.
                layoutBanner2.setBackgroundColor(Color.BLACK);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                layoutBanner2.setLayoutParams(lp);
                adView2.setLayoutParams(lp);
                adView2.loadAd(Configuracion.crearAdRequest());
                layoutBanner2.addView(adView2);
                layoutBanner2.setVisibility(View.GONE);
                layoutsplash.addView(layoutBanner2);
                adView2.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        alphaEntradaBanner(layoutBanner2);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError error) {
                        // When the second banner fails and the first also failed, all timers are
                        // cancelled and a fresh close after 6 long durations is scheduled. If the
                        // first did not fail, only this banner is removed.
                        switch (error.getCode()) {
                            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                            case AdRequest.ERROR_CODE_NO_FILL:
                                layoutsplash.removeView(layoutBanner2);
                                AdUnitId2 = null;
                                if (errorBannerUno) {
                                    if (timerRack != null && timerTaskRack != null) {
                                        timerRack.purge();
                                        timerRack.cancel();
                                        timerTaskRack.cancel();

                                    }
                                    if (timerBanner2 != null && timerTaskBanner2 != null) {
                                        timerBanner2.purge();
                                        timerBanner2.cancel();
                                        timerTaskBanner2.cancel();
                                    }
                                    cerrarSplash(6);
                                    // Adds another auto-filling bar for the new 6-second wait; it
                                    // is placed over the bar already shown.
                                    colocarProgressBar(true, 6);
                                }
                                break;
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        // Only the rack timer needs cancelling here; the second banner's timer has
                        // already fired.
                        if (timerRack != null && timerTaskRack != null) {
                            timerRack.purge();
                            timerRack.cancel();
                            timerTaskRack.cancel();
                        }
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        verificarLogin();
                    }
                });
            }
        });
    }

    /**
     * Remueve el primer aviso del layout.
     */
    private void removerPrimerAviso() {
        // Does nothing until the first ad view exists; otherwise it fades out and removes the
        // first wrapper on the UI thread.
        if (adView1 != null) {
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    alphaSalidaBanner(layoutBanner);
                }
            });
        }
    }

    /**
     * Remueve el segundo aviso del layout.
     */
    private void removerSegundoAviso() {
        // Same as removerPrimerAviso, for the second wrapper.
        if (adView2 != null) {
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    alphaSalidaBanner(layoutBanner2);
                }
            });
        }
    }

    /**
     * Configura el inicio de los anuncios en el layout de la vista
     */
    @Override
    public void onResume() {
        // Starts the entitlements helper on every resume, then resumes whichever ad views exist.
        Entitlements.getEntitlements().startHelper(this);
        if (adView1 != null) {
            adView1.resume();
        }
        if (adView2 != null) {
            adView2.resume();
        }
        super.onResume();
    }

    /**
     * Configura el evento onPause en los anuncios
     */
    @Override
    public void onPause() {
        // Pauses existing ad views before the activity pauses.
        if (adView1 != null) {
            adView1.pause();
        }
        if (adView2 != null) {
            adView2.pause();
        }
        super.onPause();
    }

    /**
     * Configura la destrucción de los anuncios en el layout de la vista
     */
    @Override
    public void onDestroy() {
        // Destroys existing ad views so their resources are released with the activity.
        if (adView1 != null) {
            adView1.destroy();
        }
        if (adView2 != null) {
            adView2.destroy();
        }
        super.onDestroy();
    }

    /**
     * Coloca el splash en el layout.
     */
    private void colocarSplash() {
        // The root layout is black and full-screen, with the splash image centre-cropped. It
        // becomes the content view, and every later element is added to it.
        layoutsplash = new RelativeLayout(this);
        layoutsplash.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        ImageViewRecicladora splash = new ImageViewRecicladora(this);
        splash.setImageResource(R.drawable.splash);
        splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
        splash.setLayoutParams(lp);
        layoutsplash.addView(splash);
        // The HTTP cache is installed here, before any download task starts.
        crearHTTPCache();
    }

    /**
     * Coloca el texto de la version en el layout.
     */
    private void colocarTextoVersion() {
        // Adds the version text at the bottom left, 8sp on smartphones and 10sp otherwise, with a
        // fade-in. A NullPointerException is printed and the splash continues without the label.
        try {
            RelativeLayout layoutVersion = new RelativeLayout(this);
            layoutVersion.setBackgroundColor(Color.TRANSPARENT);
            final RelativeLayout.LayoutParams relLayV = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relLayV.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            TextView version = new TextView(this);
            version.setText(Configuracion.textoVersionSplash());
            version.setTextColor(Color.DKGRAY);
            layoutVersion.setLayoutParams(relLayV);
            layoutVersion.setPadding(1, 0, 0, 1);
            if (Configuracion.tamanoScreen().equals("smartphone")) {
                version.setTextSize(8f);
            } else {
                version.setTextSize(10f);
            }
            layoutVersion.addView(version);
            alphaEntradaObjeto(layoutVersion);
            layoutsplash.addView(layoutVersion);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The banner size is set in cargarPrecontenido before either ad view is created, and both
     * banners use it.
     */
    private int anchoBanner;
    private int altoBanner;

    /**
     * Root container for the splash image, version text, progress bar and banners; created in
     * colocarSplash.
     */
    private RelativeLayout layoutsplash;

    /**
     * Timer and task for the delayed second banner; cancelled when the first banner opens or
     * fails, and in killSplash.
     */
    private Timer timerBanner2;
    private TimerTask timerTaskBanner2;
    /**
     * Timer and task for the scheduled call to verificarLogin; cancelled when an ad opens or after
     * both banners fail.
     */
    private Timer timerRack;
    private TimerTask timerTaskRack;

    /**
     * Task references are kept so killSplash can cancel them.
     */
    private TaskObtenerParametros taskParams;
    private TaskObtenerMultirack obtenermultirack;
    private ObtenerPortadasTask obtenerPortadas;
    private TaskObtenerStickers taskStickers;
    private TasksBannersSplash taskAvisos;

    private AdManagerAdView adView1;
    private AdManagerAdView adView2;
    private RelativeLayout layoutBanner;
    private RelativeLayout layoutBanner2;
    /**
     * Ad unit ids chosen by TasksBannersSplash. Each is set back to null when its banner fails
     * with no fill or an internal error, and the second is never equal to the first.
     */
    private String AdUnitId1 = null;
    private String AdUnitId2 = null;

    /**
     * Set only when the stickers step of the dynamic chain finishes; it enables the completion
     * branch of cerrarSplash.
     */
    private boolean tareasCompletadas = false;

    /**
     * Replaced each time colocarProgressBar runs; setProgreso animates whichever bar was created
     * last.
     */
    private ProgressBar progreso;
    private RelativeLayout layoutTextoProgreso;
    private TextView textoProgreso;

    /**
     * Bound to the main looper, so timer threads can post view changes.
     */
    private final Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Set when the first banner fails with no fill or an internal error; it decides the second
     * banner's delay and the fallback close.
     */
    private boolean errorBannerUno = false;

    /**
     * Set when the first banner is opened; it makes the second banner start without the 7-step
     * delay.
     */
    private boolean bannerUnoMostrado = false;

    /**
     * Al presionar el botón volver o inicio del dispositivo, la aplicación es cerrada.
     *
     * @param keycode código de la tecla presionada.
     * @param e       objeto para el evento de entrada por teclado.
     * @return true si el botón presionado fue volver o inicio.
     */
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Back and Home both call killSplash and consume the key; all other keys go to the default
        // handling.
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                killSplash();
                return true;
            case KeyEvent.KEYCODE_HOME:
                killSplash();
                return true;
        }
        return super.onKeyDown(keycode, e);
    }

    /**
     * Mata el splash y todos los procesos relacionados a el.
     */
    public void killSplash() {
        // Cancels the parameter, multirack, covers and ad tasks and both timers. It then opens the
        // home screen, finishes, and ends the process with System.exit.
        if (taskParams != null) {
            taskParams.cancel(true);
        }
        if (obtenermultirack != null) {
            obtenermultirack.cancel(true);
        }
        if (obtenerPortadas != null) {
            obtenerPortadas.cancel(true);
        }
        if (taskAvisos != null) {
            taskAvisos.cancel(true);
        }
        if (timerRack != null && timerTaskRack != null) {
            timerRack.purge();
            timerRack.cancel();
            timerTaskRack.cancel();
        }
        if (timerBanner2 != null && timerTaskBanner2 != null) {
            timerBanner2.purge();
            timerBanner2.cancel();
            timerTaskBanner2.cancel();
        }

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        System.exit(0);
    }

    /**
     * Configura la coloracion de la barra de carga en el layout del splash.
     *
     * @param automatico Administra el tiempo de carga entre barra y splash si es true o false.
     * @param segundos   El tiempo en que se mide el splash.
     */
    private void colocarProgressBar(boolean automatico, int segundos) {
        // Adds an 85×5 dp dark grey bar at the bottom right. In manual mode it starts at 5, moves
        // to 20 after duracion_media, and the chain then advances it. In auto mode it fills over
        // the given seconds. The text label is added after the bar.
        final RelativeLayout.LayoutParams layParamsBarra = new RelativeLayout.LayoutParams(Configuracion.dipApx(85), Configuracion.dipApx(5));
        layParamsBarra.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        layParamsBarra.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        progreso = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progreso.getProgressDrawable().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        progreso.setLayoutParams(layParamsBarra);
        progreso.bringToFront();
        if (!automatico) {
            progreso.setMax(100);
            progreso.setProgress(5);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setProgreso(20);
                }
            }, Configuracion.getInt(R.integer.duracion_media));
        } else {
            autoAnimarProgreso(segundos);
        }
        alphaEntradaObjeto(progreso);
        layoutsplash.addView(progreso);
        colocarTextoProgreso();
    }

    /**
     * Asigna el progreso de la barra de acuerdo al valor obtenido hasta el momento del splash.
     *
     * @param progreso valor de la barra de progreso.
     */
    private void setProgreso(int progreso) {
        // Animates the bar from its current value to the target over duracion_media with
        // deceleration; ObjectAnimator drives the bar's "progress" property.
        ObjectAnimator animation = ObjectAnimator.ofInt(this.progreso, "progress", this.progreso.getProgress(), progreso);
        animation.setDuration(Configuracion.getInt(R.integer.duracion_media));
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }

    /**
     * Aplica la animación de progreso en el splash.
     *
     * @param segundos Segundos del progeso.
     */
    private void autoAnimarProgreso(int segundos) {
        // Integer step per tick, 100 / segundos; for example, 7 gives 14 and 13 gives 7. onFinish
        // sets 100. Callers use auto mode only with 3, 6, 7 or 13, so the divisor is never zero.
        final int progresoActual = 100 / segundos;
        new CountDownTimer(segundos * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                setProgreso(VistaSplash.this.progreso.getProgress() + progresoActual);
            }

            @Override
            public void onFinish() {
                setProgreso(100);
            }
        }.start();
    }

    /**
     * Agrega todos los parametros necesarios del splash, como el ancho, el alto, el objeto, el color, etc.
     */
    private void colocarTextoProgreso() {
        // Places the status text over the bar's position, 85 dp wide at the bottom right, with
        // bottom padding so it sits above the bar. The dynamic chain updates it.
        layoutTextoProgreso = new RelativeLayout(this);
        layoutTextoProgreso.setBackgroundColor(Color.TRANSPARENT);
        final RelativeLayout.LayoutParams relLayTexto = new RelativeLayout.LayoutParams(Configuracion.dipApx(85), RelativeLayout.LayoutParams.WRAP_CONTENT);
        relLayTexto.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        relLayTexto.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        layoutTextoProgreso.setLayoutParams(relLayTexto);
        layoutTextoProgreso.setPadding(0, 0, 1, 8);
        textoProgreso = new TextView(this);
        textoProgreso.setText(Configuracion.getString(R.string.splash_iniciando));
        textoProgreso.setGravity(Gravity.CENTER_HORIZONTAL);
        textoProgreso.setTextColor(Color.DKGRAY);
        textoProgreso.setTextSize(9f);
        alphaEntradaObjeto(layoutTextoProgreso);
        layoutTextoProgreso.addView(textoProgreso);
        layoutsplash.addView(layoutTextoProgreso);
    }

    /**
     * Muestra el banner en el splash con una animación de entrada de la duración establecida en la configuración.
     *
     * @param layoutEntrada Layout del banner publicitario.
     */
    private void alphaEntradaBanner(RelativeLayout layoutEntrada) {
        // Fades the banner in over duracion_larga and makes it visible when the animation starts.
        // The progress text and bar are brought to the front, so they must already exist when a
        // banner loads.
        AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(Configuracion.getInt(R.integer.duracion_larga));
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                layoutEntrada.setVisibility(View.VISIBLE);
                layoutTextoProgreso.bringToFront();
                progreso.bringToFront();
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        layoutEntrada.startAnimation(fadeIn);
    }

    /**
     * Oculta el banner con una animación de salida y lo remueve del splash.
     *
     * @param layoutSalida Layout del banner publicitario.
     */
    private void alphaSalidaBanner(final RelativeLayout layoutSalida) {
        // Fades out over duracion_media and removes the wrapper from the splash in onAnimationEnd.
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(Configuracion.getInt(R.integer.duracion_media));
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                layoutsplash.removeView(layoutSalida);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationStart(Animation animation) {

            }
        });
        layoutSalida.startAnimation(fadeOut);
    }

    /**
     * Aplica una animación de entrada al objeto.
     *
     * @param objeto del splash.
     */
    private void alphaEntradaObjeto(View objeto) {
        // Fades any view from fully transparent to opaque over duracion_media.
        ObjectAnimator animation = ObjectAnimator.ofFloat(objeto, "alpha", 0, 1);
        animation.setDuration(Configuracion.getInt(R.integer.duracion_media));
        animation.start();
    }

    /**
     * Muestra el mensaje de aviso por poco espacio en memoria.
     */
    private void mostrarAlertaMemoria() {
        // A non-cancelable alert. Continue goes to cargarPrecontenido, skipping the ad notice
        // check; exit finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(Configuracion.getString(R.string.alerta));
        builder.setMessage(Configuracion.alertaMensajeMemoriaDisponible());
        builder.setCancelable(false);
        builder.setPositiveButton(Configuracion.getString(R.string.continuar), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                cargarPrecontenido();
            }
        });
        builder.setNegativeButton(Configuracion.getString(R.string.salir), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Muestra el diálogo de login de la aplicación
     */
    private void mostrarLogin() {
        // Fades out any shown banners, then builds the login dialog prefilled with the saved email
        // and password.
        removerPrimerAviso();
        removerSegundoAviso();
        LayoutInflater inflater = LayoutInflater.from(this);
        View vista = inflater.inflate(R.layout.dialogo_login, null);
        final EditText textEmail = (EditText) vista.findViewById(R.id.text_login_e_mail);
        final EditText textContrasena = (EditText) vista.findViewById(R.id.text_login_password);
        int email_p88_login = R.string.email_p88_login;
        int password_p88_login = R.string.password_p88_login;
        String usuario = Configuracion.getPreferenciaString(email_p88_login, "");
        String clave = Configuracion.getPreferenciaString(password_p88_login, "");
        textEmail.setText(usuario);
        textContrasena.setText(clave);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(vista);
        textContrasena.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Spaces in both fields are replaced with '@' before checking; for example, "a
                    // b" becomes "a@b".
                    String usuario = textEmail.getText().toString().replace(" ", "@");
                    String contrasena = textContrasena.getText().toString().replace(" ", "@");
                    verificarDatosLogin(usuario, contrasena);
                    return true;
                }
                return false;
            }
        });
        AlertDialog dialog = builder.create();
        // Cancelling the dialog finishes the splash instead of continuing.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(R.color.color_LinealLayout);
            // The window background is set and the dim behind is removed, so the splash stays
            // fully visible around the dialog.
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        dialog.show();
    }

    /**
     * Shows the wrong-credentials toast on the UI thread and opens a fresh login dialog.
     */
    private void loginIncorrecto() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(VistaSplash.this, R.string.suscripcion_user_pass_incorrrecto, Toast.LENGTH_SHORT);
                toast.show();
                mostrarLogin();
            }
        });
    }

    /**
     * Same as loginIncorrecto, with the no-connection message.
     */
    private void loginNoConexionAInternet() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(VistaSplash.this, R.string.modo_test_sin_conexion, Toast.LENGTH_SHORT);
                toast.show();
                mostrarLogin();
            }
        });
    }

    /**
     * The credentials are saved immediately, before validation. After duracion_media: offline
     * reports no connection, an empty field counts as incorrect, and anything else is sent to the
     * server.
     */
    private void verificarDatosLogin(final String usuario, final String contrasena) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!Conectividad.tieneInternet()) {
                    loginNoConexionAInternet();
                } else if (TextUtils.isEmpty(usuario) || TextUtils.isEmpty(contrasena)) {
                    loginIncorrecto();
                } else {
                    validarDatosLogin(usuario, contrasena);
                }
            }
        }, Configuracion.getInt(R.integer.duracion_media));
        guardarDatosLogin(usuario, contrasena);
    }

    /**
     * Sends email and password to the login URL. A non-null response leads, after duracion_media,
     * to the rack if the session is logged in, or back to the login dialog otherwise. A null
     * response is treated as no connection.
     */
    private void validarDatosLogin(final String usuario, final String contrasena) {
        Configuracion.d(" validarDatosLogin");
        Map<String, String> params = new HashMap<>();
        params.put("email", usuario);
        params.put("password", contrasena);
        String url = Webservices.urlLogin();
        new TaskVerificarLogin(this, url, params) {
            @Override
            protected void onPostExecute(String response) {
                super.onPostExecute(response);
                if (response != null) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (UsuarioSesion.get().isLogged()) {
                                Configuracion.d(" validarDatosLogin call mostrarRack");
                                mostrarRack();
                            } else {
                                Configuracion.d(" validarDatosLogin call loginIncorrecto");
                                loginIncorrecto();
                            }
                        }
                    }, Configuracion.getInt(R.integer.duracion_media));
                    Configuracion.d(usuario);
                    // Saves the credentials again once the server has answered.
                    guardarDatosLogin(usuario, contrasena);
                } else {
                    loginNoConexionAInternet();
                }
            }
        }.execute();
    }

    /**
     * Stores both values in the preferences that verificarLogin and mostrarLogin read back.
     */
    private void guardarDatosLogin(String usuario, String contrasena) {
        int email_p88_login = R.string.email_p88_login;
        int password_p88_login = R.string.password_p88_login;
        Configuracion.setPreferenciaString(email_p88_login, usuario);
        Configuracion.setPreferenciaString(password_p88_login, contrasena);
    }

    /**
     * Muestra la alerta por el bloqueo de la versión usada.
     */
    private void mostrarAlertaPorBloqueo() {
        // The title joins the configured text and the new version name. The continue button
        // appears only when the lock is not strict, so a strict lock leaves only the store button.
        String titulo = Parametros.get().getApp_bloqueo_titulo();
        String versionNombre = Parametros.get().getApp_bloqueo_version_name_nuevo();
        String mensaje = Parametros.get().getApp_bloqueo_mensaje();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(titulo + " " + versionNombre);
        builder.setMessage(mensaje);
        builder.setCancelable(false);
        if (!Parametros.get().isApp_bloqueo_estricto()) {
            builder.setPositiveButton(Configuracion.getString(R.string.continuar), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    iniciarAplicacion();
                }
            });
        }
        builder.setNegativeButton(Configuracion.getString(R.string.social_play_store), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // Defaults to the store page for this package; a non-empty configured store URL
                // replaces it.
                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                if (Parametros.get().getApp_bloqueo_url_play_store().length() > 0) {
                    uri = Uri.parse(Parametros.get().getApp_bloqueo_url_play_store());
                }
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // Finishes even when no activity can open the URI.
                finish();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Crea cache HTTP si está disponible en el dispositivo.
     */
    private void crearHTTPCache() {
        // Installs a 50 MiB response cache in the app's cache/http directory through reflection,
        // so the install only happens where that class exists. Any failure is just logged.
        try {
            File httpCacheDir = new File(getCacheDir(), "http");
            long httpCacheSize = 50 * 1024 * 1024;
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, httpCacheSize);
        } catch (Exception e) {
            Configuracion.d("HTTP cache no disponible");
        }
    }

    /**
     * Obtiene los portadas de la aplicación
     */
    private static class ObtenerPortadasTask extends AsyncTask<Void, Void, Void> {

        /**
         * Downloads the covers XML for the multirack magazine id and stores it through
         * Database.portadasDeXML. I/O and parse errors are printed, and the task still completes
         * normally.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Configuracion.d("FLL VistaSplas", "ObtenerPortadasTask doInBackground");
            try {
                Database.portadasDeXML(Webservices.xmlDePortadasHTTPS(Configuracion.getIdRevistaMultirack()), false);
            } catch (IOException | SAXException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Holds headline and link lists that heads() exposes; the constructor creates both empty.
     */
    public class RetrieveFeed extends AsyncTask {
        URL url;

        ArrayList<String> headlines;
        ArrayList<String> links;

        public RetrieveFeed() {
            headlines = new ArrayList();
            links = new ArrayList();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {

                // The query is built from IPADDRESS as detected in onCreate.
                String URLFOR="https://services.example/xmlpaginas/api_get_valida_ip.php?ip=".concat(IPADDRESS) ;
                url = new URL(URLFOR);

                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(false);
                XmlPullParser parser = factory.newPullParser();
                parser.setInput(url.openConnection().getInputStream(), "UTF-8");

                // Returns the type of current event: START_TAG, END_TAG, etc..
                int eventType = parser.getEventType();
                // Every non-blank text node overwrites ocuntasegunip, so the last one wins. For
                // example, text " 0 " loses its whitespace, becomes "0", and sets true.
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_DOCUMENT) {
                        System.out.println("Start document");
                    } else if (eventType == XmlPullParser.START_TAG) {

                        System.out.println("Start tag " + parser.getName());

                    } else if (eventType == XmlPullParser.END_TAG) {
                        System.out.println("End tag " + parser.getName());


                    } else if (eventType == XmlPullParser.TEXT) {
                        String cadena= parser.getText().replaceAll("\\s","");
                        if(!TextUtils.isEmpty(cadena)) {
                            ocuntasegunip = cadena.startsWith("0");
                        }

                    }
                    eventType = parser.next();
                }

                eventType = parser.getEventType();
             boolean inentry=false;


                while (eventType != XmlPullParser.END_DOCUMENT) {
                   if(eventType == XmlPullParser.START_TAG) {

                            if (parser.getName().equalsIgnoreCase("alert")) {
                                inentry=true;
                            } else if (parser.getName().equalsIgnoreCase("geoiploc")) {
                                if(inentry) {
                                    headlines.add(parser.nextText());
                                }
                            } else if (parser.getName().equalsIgnoreCase("link")) {
                                if(inentry) {
                                    links.add(parser.nextText());
                                }
                            }
                        } else if(eventType == XmlPullParser.END_TAG  ) {

                            if (parser.getName().equalsIgnoreCase("alert")) {
                                inentry = false;

                            }

                        }
                    eventType = parser.next();
                }



            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Returns the same list that heads() exposes.
            return headlines;
        }

        /**
         * Opens the URL's stream, or returns null when opening fails.
         */
        public InputStream getInputStream(URL url) {
            try {
                return url.openConnection().getInputStream();
            } catch (IOException e) {
                return null;
            }
        }

        public ArrayList<String> heads() {
            return headlines;
        }


    }

    /**
     * Holds the activity through a WeakReference, so a finished splash can be collected. It clears
     * stored ads, parses the remote ad XML, then picks up to two splash ad units and chooses how
     * long the splash waits.
     */
    private static class TasksBannersSplash extends AsyncTask<String, String, String> {
        private final WeakReference<VistaSplash> vistaSpashRef;

        private TasksBannersSplash(VistaSplash vistaSplash) {
            vistaSpashRef = new WeakReference<>(vistaSplash);
        }

        @Override
        protected String doInBackground(String... params) {
            try {

                // All stored Aviso rows are deleted first, so only the fresh download is read
                // afterwards.
                DatabaseHelper.get(Aviso.class).deleteBuilder().delete();
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                InputStream is = null;
                URL url = Webservices.urldeAvisosHTTPS();
                // When no ad URL is available the stream stays null; any failure while reading or
                // parsing is caught and printed.
                if (url != null) {
                    is = url.openStream();
                }
                ParserAvisos parserAvisos = new ParserAvisos();
                xr.setContentHandler(parserAvisos);
                xr.parse(new InputSource(is));
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            VistaSplash vistaSplash = vistaSpashRef.get();
            if (vistaSplash == null) {
                return;
            }
            // Dates are parsed as yyyy-MM-dd; an ad qualifies only if its end date falls strictly
            // after the local banner date.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date currentDate = Configuracion.fechaLocalBanner();
            try {
                List<Aviso> avisos = DatabaseHelper.get(Aviso.class).queryBuilder().query();
                for (Aviso aviso : avisos) {
                    int dispositivo = aviso.dispositivo;
                    int tipo = aviso.tipo;
                    try {
                        boolean fechaValida = dateFormat.parse(aviso.fechaFinStr).after(currentDate);
                        boolean tipoValido = tipo == TiposAviso.DFP_SPLASH.tipo;
                        // Android, iPad and all-device ads are accepted.
                        boolean dispositivoValido = dispositivo == TiposDispositivo.ANDROID.tipo || dispositivo == TiposDispositivo.IPAD.tipo || dispositivo == TiposDispositivo.ALL.tipo;
                        String url = aviso.url;
                        if (fechaValida && tipoValido && dispositivoValido) {
                            // The first valid ad becomes unit 1; a later valid ad with a different
                            // URL becomes unit 2; repeats of unit 1 are skipped.
                            if (vistaSplash.AdUnitId1 == null) {
                                vistaSplash.AdUnitId1 = url;
                                Configuracion.v("Banner PreSplash {0} ", vistaSplash.AdUnitId1);
                            } else if (vistaSplash.AdUnitId2 == null && !vistaSplash.AdUnitId1.equals(url)) {
                                vistaSplash.AdUnitId2 = url;
                                Configuracion.v("Banner PostSplash {0} ", vistaSplash.AdUnitId2);
                            }
                        }
                        // Stops scanning once both units are set.
                        if (vistaSplash.AdUnitId1 != null && vistaSplash.AdUnitId2 != null) {
                            break;
                        }
                    } catch (ParseException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // With two banners, the close waits 13 long durations and the basic downloads run
            // alongside.
            if (vistaSplash.AdUnitId1 != null && vistaSplash.AdUnitId2 != null) {
                vistaSplash.cerrarSplash(13);
                vistaSplash.ejecutartTareasBasicas();
                vistaSplash.colocarProgressBar(true, 13);
            }
            // Since && binds tighter than ||, this means exactly one unit is set; the wait is then
            // 7 long durations.
            if ((vistaSplash.AdUnitId1 != null) && (vistaSplash.AdUnitId2 == null) || (vistaSplash.AdUnitId1 == null) && (vistaSplash.AdUnitId2 != null)) {
                vistaSplash.cerrarSplash(7);
                vistaSplash.ejecutartTareasBasicas();
                vistaSplash.colocarProgressBar(true, 7);
            }
            // With no ads, the flow falls back to the dynamic chain after two long durations, with
            // a manually advanced bar.
            if (vistaSplash.AdUnitId1 == null && vistaSplash.AdUnitId2 == null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        vistaSplash.cierreSplashDinamico();
                    }
                }, Configuracion.getInt(R.integer.duracion_larga) * 2);
                vistaSplash.colocarProgressBar(false, 0);
            }

            // Mostrar los banners
            if (vistaSplash.AdUnitId1 != null) {
                // Banners are placed after the progress bar exists, because their fade-in brings
                // the bar to the front.
                vistaSplash.mostrarPrimerBanner();
            }

            if (vistaSplash.AdUnitId2 != null) {
                // The second banner waits 7 long durations while the first is pending; otherwise
                // it starts without delay.
                vistaSplash.prepararSegundoBanner();
            }
        }
    }
}
