/*
 * Shows one Documento as a horizontally swiped ViewPager in which each slide is a VistaCajon for
 * one cajon, and all views are built in code rather than from a layout file. onCreate loads the
 * document, its ordered cajones and its efectos from the database. It restores the slide from
 * saved state or from a cajon passed in the intent, then builds the view tree in mostrarDocumento.
 * Settled page changes reach CambiaPaginaListener, which updates cajonAnterior and paginaAnterior,
 * sends analytics, refreshes banners in portrait and launches power-flip activities in landscape.
 * The pager shows cajones, which in landscape loses the cajon that follows each DOUBLE_TRUCK,
 * while copiaCajones keeps the full order for remapping positions and for restoring portrait.
 * efectoDeCajon caches one Efecto per cajon and substitutes a STOP effect where none applies.
 */
package com.telrofen.ui.pager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.telrofen.Configuracion;
import com.telrofen.avisos.TaskBannersDoc;
import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.Sticker;
import com.telrofen.datos.modelo.Aviso;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.EfectoDato;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.datos.modelo.Partida;
import com.telrofen.datos.modelo.Seccion;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.entitlements.TaskPermisos;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.social.Correo;
import com.telrofen.social.Facebook;
import com.telrofen.social.Instagram;
import com.telrofen.social.Twitter;
import com.telrofen.social.Whatsapp;
import com.telrofen.ui.ActividadCarrito;
import com.telrofen.ui.ActividadDeFragmento;
import com.telrofen.ui.ActividadDeFragmentoPF;
import com.telrofen.ui.Ocultable;
import com.telrofen.ui.racknd.RackND;
import com.telrofen.ui.widget.ActividadLecturaComoda;
import com.telrofen.ui.widget.ActividadMapa;
import com.telrofen.ui.widget.FragmentoCalendario;
import com.telrofen.ui.widget.FragmentoGaleria;
import com.telrofen.ui.widget.FragmentoIntersticial;
import com.telrofen.ui.widget.FragmentoRSS_SP;
import com.telrofen.ui.widget.FragmentoRSS_TB;
import com.telrofen.ui.widget.FragmentoVideo;
import com.telrofen.ui.widget.FragmentoWeb;
import com.telrofen.ui.widget.ImageViewRecicladora;
import com.telrofen.ui.widget.VistaToolbar;
import com.telrofen.utils.Animacion;
import com.telrofen.utils.Callback;
import com.telrofen.utils.Conectividad;
import com.telrofen.utils.DoblePagina;
import com.telrofen.web.RespuestaExterna;
import com.telrofen.web.ServicioSuscripcion;
import com.telrofen.web.TaskObtenerStickers;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static fields here outlive the instance: periodoD, cajonD, seccionD and colocarBannerInt keep
 * the values of the last page analysed, even in a later instance of this activity.
 */
public class VistaDocumento extends AppCompatActivity {
    /**
     * Long extra read in onCreate, where only a value above zero loads a document; mostrarCarrito
     * passes the same key on to the cart activity.
     */
    public static final String EXTRA_DOCUMENTO_ID = "com.telrofen.DOCUMENTO_ID";
    /**
     * String extra parsed as a BigDecimal cajon; a value that does not parse is only logged, and
     * the saved or default cajon is kept.
     */
    public static final String EXTRA_CAJON = "com.telrofen.CAJON";

    /**
     * Keys for the saved-state Bundle, written in onSaveInstanceState and read back in onCreate;
     * each pair must use the same constant.
     */
    private static final String NUMERO_PAGINA = "NUMERO_PAGINAL";
    private static final String PAGINA_ANTERIOR = "PAGINA_ANTERIOR";
    private static final String TRASLACION_INICIAL = "TRASLACION_INICIAL";
    private static final String CAJON_ANTERIOR = "CAJON_ANTERIOR";
    /**
     * Fragment tag used both when the interstitial fragment is added and when removerIntersticial
     * looks it up, so the two stay linked through this one value.
     */
    private static final String CONTENEDOR_AVISO_INTERSTICIAL = "CONTENEDOR_AVISO_INTERSTICIAL";

    /**
     * Written by analyticsEventosPager from the current portrait page; seccionD is later read by
     * taskBanners, mostrarIntersticial and getSeccionActual. Being static, a new instance starts
     * with the previous instance's values.
     */
    public static String periodoD;
    public static int cajonD;
    public static long seccionD;

    /**
     * Holds the application context, not the activity, so the views created with it in
     * mostrarDocumento are not bound to this activity's context.
     */
    private Context context; // To inflate views on the documento
    private int orientacion;
    private CustomViewPager pager;

    /**
     * Page record for the current cajon, replaced in onPageSelected. The share buttons, the
     * permission check in mostrarOcultarCompartir and the comfortable-reading launch read it when
     * they run.
     */
    public Pagina pagina;
    private Documento documento;
    /**
     * The list the adapter shows; verificarDoubleTruck removes entries from it in landscape and
     * onConfigurationChanged refills it from copiaCajones in portrait.
     */
    private List<BigDecimal> cajones = new ArrayList<>();
    /**
     * Filled once in onCreate and never pruned, so its indexes are the document's full cajon
     * order, which gotoPage and ajustarPaginas use to remap positions.
     */
    private final List<BigDecimal> copiaCajones = new ArrayList<>(); // Dobles

    /**
     * Copy of the document's efectos, searched linearly by efectoDeCajon in list order.
     */
    private List<Efecto> efectos = new ArrayList<>();

    /**
     * Keyed by BigDecimal, whose equals counts scale, so 1.0 and 1.00 are separate cache entries
     * even though the list search in efectoDeCajon matches them with compareTo.
     */
    private final Map<BigDecimal, Efecto> efectoDeCajonCache = new HashMap<>();
    /**
     * Maps pager positions to the VistaCajon currently attached there; instantiateItem adds and
     * destroyItem removes, so with the offscreen limit of 3 it holds at most seven views.
     */
    private final SparseArray<VistaCajon> vistaParaPosicion = new SparseArray<>();
    /**
     * Zero-based vertical page to open inside the target cajon; -1 means none. gotoPage sets it
     * and mostrarOcultar consumes it and resets it to -1.
     */
    private Integer destinoPaginaVertical = -1; // #

    /**
     * Pager position of the last settled slide; it seeds the first setCurrentItem and the
     * double-truck adjustment.
     */
    private int paginaAnterior = -1; // paginas del viewpager
    /**
     * Cajon value of the last settled slide, used to find the same content again after the cajones
     * list changes length.
     */
    private BigDecimal cajonAnterior; // cajon anterior

    /**
     * Main-looper handler used to post toasts from the subscription callback, which may arrive off
     * the UI thread.
     */
    private final Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * numeroPagina of the selected page's record, or 0 when unknown; cajonActual uses it minus one
     * as a position only while the pager does not yet exist.
     */
    private int numeroPagina = 0;
    private RelativeLayout layoutDoc;
    private View vistaCompartir;
    /**
     * True once the share panel has finished sliding in; onBackPressed uses it to close the panel
     * instead of leaving.
     */
    public boolean mostrandoCompartir;
    /**
     * Set during either share animation and cleared at its end; both animation methods return
     * early while it is true, so a second tap cannot start an overlapping animation.
     */
    public boolean moviendoCompartir;
    /**
     * True until the first onResume, which uses it to choose the entering transition over the
     * returning one; it is saved so a recreated activity keeps the choice.
     */
    private boolean traslacionInicial;
    private ProgressBar bar;
    private ImageView logo88;
    /**
     * True when the first page of the first cajon has orientacion "H"; it locks landscape and
     * suppresses power-flip launches when swiping.
     */
    private boolean edicionEnHorizontal = false;
    /**
     * Target y positions for the comfortable-reading button layout, computed in mostrarDocumento
     * and recomputed on each orientation change.
     */
    private float trasladarPosicionOriginal;
    private float trasladarPosicionAjustada;
    private FloatingActionButton fabLecturaComoda;
    private Button botonLecturaComoda;
    private View layoutBotonLectura;

    // Coloca vistaToolbar
    private VistaToolbar vistaToolbar;

    // Ruta base para Analytics, a partir de ga_package_name
    private String packageGA;
    /**
     * Current banner task; taskBanners cancels it before starting a replacement.
     */
    private TaskBannersDoc taskBanners;
    private static boolean colocarBannerInt = false;
    private final Map<String, AdManagerInterstitialAd> intersticiales = new HashMap<>();
    /**
     * Records sections that already showed an interstitial, so mostrarIntersticial shows at most
     * one per section for this instance.
     */
    private final Map<Long, Boolean> seccionesIntersticialMostrado = new HashMap<>();
    /**
     * Holds the delayed interstitial runnable; clearing it with a null token drops every pending
     * request, so only the latest call can fire.
     */
    private final Handler handlerIntersticial = new Handler(Looper.getMainLooper());
    /**
     * seccionD as it stood when onCreate finished, exposed through getSeccionInicial and
     * setSeccionInicial.
     */
    private long seccionInicial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inicializar tema.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The theme is chosen by API level and applied before setContentView in
            // mostrarDocumento, so the views built there take it.
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        } else {
            setTheme(android.R.style.Theme_Material_NoActionBar);
        }

        // Cargar configuracion si la app se cierra completamente
        Configuracion.cargarConfiguracion(getApplicationContext());
        // Reloads configuration first, because the static state in Configuracion is empty when the
        // process was killed and restarted.
        Point t = Configuracion.tamanoPantalla(this);
        // Screens 540 px wide or narrower are flagged as low resolution, so a 480 px width sets
        // the flag and a 720 px width clears it.
        Configuracion.setPantallaBajaResolucion(t.x <= 540);

        context = Configuracion.appContext; // Obtengo el contexto de la aplicacion

        // Cargar las variables iniciales
        traslacionInicial = true;
        mostrandoCompartir = false;
        moviendoCompartir = false;

        // Obtengo los stickers
        if (Configuracion.getStickers().isEmpty()) {
            // Stickers are requested only when none are cached; ObtenerStickers stores the result
            // when the task finishes.
            new ObtenerStickers(Configuracion.getIdRevista(), false).execute();
        }

        // Cambiar posicion del contenegor de componentes
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Para dispositivos que funcionan en horizontal
        if (Configuracion.usa_solo_orientacion_vertical()) {
            // Apps restricted to portrait lock orientation here, before the orientation is read on
            // the next step.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Read once here; afterwards only onConfigurationChanged updates it.
        orientacion = getResources().getConfiguration().orientation;
        paginaAnterior = 0;
        numeroPagina = 0;

        boolean esSuscripcionExterna = Configuracion.esFreemium();
        boolean suscripcionValida = Configuracion.getPreferenciaBoolean(R.bool.suscripcion_vigente_ok, false);
        // The server check runs only for freemium apps, with connectivity, and when a previous
        // check already stored a valid subscription; a stored false is never rechecked here.
        if (esSuscripcionExterna && Conectividad.tieneInternet() && suscripcionValida) {
            verificarSuscripcionExterna();
        }

        // Zero means no document was requested, and nothing is loaded from the database.
        long idDocumento = 0;

        // Restaurar el estado guardado
        if (savedInstanceState != null) {
            // Saved state restores the slide and cajon; the intent extras read next can override
            // cajonAnterior.
            traslacionInicial = savedInstanceState.getBoolean(TRASLACION_INICIAL, traslacionInicial);
            numeroPagina = savedInstanceState.getInt(NUMERO_PAGINA, 0);
            paginaAnterior = savedInstanceState.getInt(PAGINA_ANTERIOR, 0);
            cajonAnterior = new BigDecimal(savedInstanceState.getString(CAJON_ANTERIOR, "0"));
        }

        // Si vengo de una notificacion, obtengo el cajon y la revista
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            idDocumento = extras.getLong(EXTRA_DOCUMENTO_ID);
            String cajonExtra = extras.getString(EXTRA_CAJON);
            if (cajonExtra != null) {
                try {
                    // A cajon coming from a notification replaces the restored one, so the
                    // notification target wins over saved state.
                    cajonAnterior = new BigDecimal(cajonExtra);
                } catch (Exception e){
                    Configuracion.v("No se puede procesar el cajon de notificacion " + cajonExtra);
                }
            }
        }

        if (idDocumento > 0) {
            try {
                documento = DatabaseHelper.get(Documento.class).queryForId(idDocumento);
                periodoD = String.valueOf(documento.periodoStr);
                cajones = Database.cajonesDeDocumento(documento.idDocumento);
                // Snapshot taken before any double-truck pruning, so copiaCajones holds the
                // complete order.
                copiaCajones.addAll(cajones);

                // indexOf uses BigDecimal equals, so the cajon must match in scale as well as
                // value; when it is not found, paginaAnterior keeps the restored position.
                int posicion = cajones.indexOf(cajonAnterior);
                if (posicion != -1) {
                    paginaAnterior = posicion;
                }

                efectos = new ArrayList<>(documento.efectos);
                // The pager does not exist yet, so cajonActual uses numeroPagina minus one when a
                // restored numeroPagina is at least 1, and otherwise paginaAnterior.
                List<Pagina> paginas = Database.paginasDeCajonEnDocumento(documento.idDocumento, cajonActual());
                pagina = paginas.get(0);
            } catch (IndexOutOfBoundsException | SQLException e) {
                Configuracion.v("Error obteniendo ejemplar para mostrar", e);
            }
        }

        // Dibujar documento
        paginasCajonesIniciales();
        mostrarDocumento();
        // destinoPaginaVertical is -1 at this point, so the reported page number is 1.
        analyticsEventosPager(destinoPaginaVertical + 2);
        // Mostrar power-flip
        if (tieneEfecto()) {
            // tieneEfecto already requires landscape, so a power-flip activity opens at start only
            // in landscape for a cajon with a launchable effect.
            if (orientacion == Configuration.ORIENTATION_LANDSCAPE) {
                mostrarPowerFlip();
            }
        }

        // Creo un FrameLayout para el Intersticial
        FrameLayout publicidad = new FrameLayout(this);
        RelativeLayout.LayoutParams parametros =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        publicidad.setLayoutParams(parametros);
        // mostrarIntersticial and removerIntersticial find the container by this id.
        publicidad.setId(R.id.contenedorAvisoIntersticial);
        layoutDoc.addView(publicidad);

        // Captures seccionD, which analyticsEventosPager has just set in portrait; in landscape it
        // still holds whatever an earlier call left.
        seccionInicial = seccionD;
        taskBanners();

        // Añadir barra de carrito.
        mostrarBarraCarrito();
    }

    /**
     * Adds the cart bar only when at least one element of the document is of type CARRITO; the
     * loop stops at the first one found.
     */
    private void mostrarBarraCarrito() {
        boolean tieneCarrito = false;

        ForeignCollection<Partida> partidas = documento.partidas;
        Configuracion.v("Partidas {0} {1}", partidas.size(), partidas.toArray());

        List<Elemento> acciones = Database.elementosDeDocumento(documento.idDocumento);
        for(Elemento a : acciones) {
            if (a.tipo() == Elemento.TipoElemento.CARRITO) {
                tieneCarrito = true;
                break;
            }
        }

        if(tieneCarrito) {
            // With attachToRoot true, inflate returns layoutDoc itself, so the lookup of the cart
            // button below searches the whole layout.
            View barra_carrito = getLayoutInflater().inflate(R.layout.barra_carrito, layoutDoc, true);
            actualizarContadorPaginas();
            actualizarCuentaCarrito();

            // The page counter is refreshed only when scrolling settles, not on every intermediate
            // frame.
            pager.addOnPageChangeListener(new CustomViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                    if (state == ViewPager.SCROLL_STATE_IDLE) {
                        actualizarContadorPaginas();
                    }
                }
            });

            ImageButton boton_carrito = barra_carrito.findViewById(R.id.boton_carrito);
            boton_carrito.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mostrarCarrito();
                }
            });
        }
    }

    private void actualizarContadorPaginas() {
        TextView contador_paginas = findViewById(R.id.contador_paginas);
        // Shows the one-based position over the slide count; item 2 of 10 slides reads "3 / 10".
        // Locale.US keeps the digits ASCII.
        contador_paginas.setText(String.format(Locale.US, "%d / %d",
                pager.getCurrentItem() + 1, pager.getAdapter().getCount()));
    }

    private void mostrarCarrito() {
        Intent carrito = new Intent(getApplicationContext(), ActividadCarrito.class);
        carrito.putExtra(EXTRA_DOCUMENTO_ID, documento.idDocumento);
        startActivity(carrito);
    }

    public void actualizarCuentaCarrito() {
        // The cart count view exists only when mostrarBarraCarrito inflated the bar, so this is a
        // no-op for documents without a cart; onResume calls it to refresh after returning from
        // the cart.
        TextView cuenta_carrito = layoutDoc.findViewById(R.id.cuenta_carrito);
        if (cuenta_carrito != null) {
            long items_carrito = Database.contarPartidasDeDocumento(documento.idDocumento);
            cuenta_carrito.setText(String.format(Locale.US, "%d", items_carrito));
        }
    }

    public void toolbarBack() {
        // On the first slide the toolbar's back closes the activity; on any other slide it scrolls
        // back to the first slide instead.
        if (pager.getCurrentItem() == 0) {
            onBackPressed();
        } else {
            pager.setCurrentItem(0, true);
        }
    }

    private void verificarSuscripcionExterna() {
        // The progress dialog is closed in both branches of the callback, and the stored
        // subscription flag is overwritten with the server's answer.
        final ProgressDialog progreso = new ProgressDialog(this);
        progreso.setMessage(Configuracion.getString(R.string.verficando_suscripcion));
        progreso.show();

        boolean suscripcionValida = Configuracion.getPreferenciaBoolean(R.bool.suscripcion_vigente_ok, false);
        if (suscripcionValida) {
            String usuario = Configuracion.getPreferenciaString(R.string.usuario_suscripcion_ext, "");
            String contrasena = Configuracion.getPreferenciaString(R.string.contrasena_suscripcion_ext, "");
            ServicioSuscripcion.verificarSuscripcion(usuario, contrasena, new Callback<RespuestaExterna>() {
                @Override
                public void callback(RespuestaExterna object) {
                    // A null response is treated like a rejection: the flag is cleared and the
                    // expiry toast is shown.
                    if (object != null && object.aceptado) {
                        progreso.dismiss();
                        Configuracion.setPreferenciaBoolean(R.bool.suscripcion_vigente_ok, true);
                        uiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, getResources().getString(R.string.suscripcion_activa), Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        progreso.dismiss();
                        Configuracion.setPreferenciaBoolean(R.bool.suscripcion_vigente_ok, false);
                        uiThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, getResources().getString(R.string.suscripcion_expirada), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Carga las paginas de un cajon y la fecha del period.
     */
    private void paginasCajonesIniciales() {
        try {
            // Obtengo la orientacion de la pagina
            List<Pagina> paginas = Database.paginasDeCajonEnDocumento(documento.idDocumento, cajones.get(0));
            Pagina p = paginas.get(0);
            edicionEnHorizontal = p.orientacion.equalsIgnoreCase("H");
            if (edicionEnHorizontal) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } catch (Exception e) {
            Configuracion.e(e);
        }

        // Builds the analytics base path as ga_package_name/periodoStr/cajon/cajonD. cajonD is
        // static, so it holds the value from the last analyticsEventosPager call, or 0 the first
        // time in a process; packageGA is not rebuilt later.
        packageGA = Configuracion.ga_package_name().concat("/").concat(documento.periodoStr).concat("/").concat("cajon").concat("/").concat(String.valueOf(cajonD));

        try {
            // Only when neither saved state nor the intent supplied a cajon, the cajon at
            // paginaAnterior is used, provided that index is within the list.
            if (cajonAnterior == null) {
                if (cajones.size() > paginaAnterior) {
                    cajonAnterior = cajones.get(paginaAnterior);
                }
            }
        } catch (Exception e) {
            Configuracion.e(e);
        }
    }

    /**
     * Verifica si el cajon actual tiene un efecto
     *
     * @return : si tiene o no tiene efecto el cajon
     */
    private boolean tieneEfecto() {
        Efecto e = efectoActual();
        // True only in landscape and only for effect types outside DOUBLE_TRUCK, OPPOSITE_TRAY and
        // STOP. Because efectoDeCajon turns PLAY and missing effects into STOP, this covers the
        // types that mostrarPowerFlip launches.
        return orientacion == Configuration.ORIENTATION_LANDSCAPE && e != null && EnumSet.complementOf(EnumSet.of(Efecto.TipoEfecto.DOUBLE_TRUCK, Efecto.TipoEfecto.OPPOSITE_TRAY, Efecto.TipoEfecto.STOP)).contains(e.tipo());
    }

    /**
     * Colocar el documento en pantalla
     */
    private void mostrarDocumento() {
        // El fondo como background a los lados
        layoutDoc = new RelativeLayout(context);
        // Sets the side background behind the slides, plain white or the edition drawable,
        // according to configuration.
        boolean whiteTheme = Configuracion.white_theme();
        if (whiteTheme) {
            layoutDoc.setBackgroundColor(Color.WHITE);
        } else {
            layoutDoc.setBackgroundResource(R.drawable.fondo_ediciones);
        }

        if (Configuracion.muestraLogoPublishDocumento()) {
            agregarLogoPublish();
        }

        // The centred progress bar is hidden by cancelarProgreso when a drag starts and shown
        // again by mostrarProgreso.
        bar = new ProgressBar(context);
        RelativeLayout.LayoutParams rlpProgreso = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlpProgreso.addRule(RelativeLayout.CENTER_IN_PARENT);
        bar.setLayoutParams(rlpProgreso);
        layoutDoc.addView(bar);

        // El adaptador de la rodajita de las paginas
        pager = new CustomViewPager(context);
        pager.setAdapter(new Adaptador());
        // The first position is set before CambiaPaginaListener is attached, so this initial jump
        // does not trigger its settle logic.
        pager.setCurrentItem(paginaAnterior, true);
        pager.addOnPageChangeListener(new CambiaPaginaListener());
        // Keeps up to three slides on each side alive, which bounds vistaParaPosicion and the
        // VistaCajon views in memory.
        pager.setOffscreenPageLimit(3);

        // Desplaza el pager hacia arriba
        if (Configuracion.tienePublicidad() && Configuracion.getIdRevista() == 517 && Conectividad.tieneInternet() && orientacion == Configuration.ORIENTATION_PORTRAIT) {
            pager.setTranslationY(Configuracion.dipApx(-33));
        }

        layoutDoc.addView(pager);

        // The toolbar is added after the pager, so it is drawn above the slides.
        vistaToolbar = new VistaToolbar(this);
        vistaToolbar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        vistaToolbar.setDocumento(documento);
        vistaToolbar.bringToFront();
        layoutDoc.addView(vistaToolbar);

        vistaCompartir = getLayoutInflater().inflate(R.layout.layout_dialog_compartir, layoutDoc, false);
        RelativeLayout.LayoutParams rlpCompartir = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlpCompartir.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rlpCompartir.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        vistaCompartir.setLayoutParams(rlpCompartir);
        vistaCompartir.setVisibility(View.INVISIBLE);
        // getHeight is still 0 before layout, so this sets no offset; INVISIBLE is what hides the
        // panel until mostrarCompartir animates it in.
        vistaCompartir.setTranslationY(vistaCompartir.getHeight());
        accionesBotones(vistaCompartir);

        layoutDoc.addView(vistaCompartir);

        // Landscape example: with a 1920 px screen width and 136 dp at 408 px, the original target
        // is 1512 and the adjusted target is 72 dp. In portrait the adjusted target is half the
        // screen height. Both values feed an animation of y.
        if (orientacion == Configuration.ORIENTATION_LANDSCAPE) {
            trasladarPosicionAjustada = Configuracion.dipApx(72);
            trasladarPosicionOriginal = Configuracion.tamanoPantalla(this).x - Configuracion.dipApx(136);
        } else {
            trasladarPosicionAjustada = Configuracion.tamanoPantalla(this).y / 2;
            trasladarPosicionOriginal = Configuracion.tamanoPantalla(this).y - Configuracion.dipApx(136);
        }

        layoutBotonLectura = getLayoutInflater().inflate(R.layout.layout_lectura_comoda_boton, layoutDoc, false);
        RelativeLayout.LayoutParams rlpLectura = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlpLectura.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rlpLectura.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        // setMargins sets top 100 and right 16 raw pixels; the following bottomMargin assignment
        // replaces the bottom value with 500 px.
        rlpLectura.setMargins(0, 100, 16, 0);
        rlpLectura.bottomMargin = 500;
        layoutBotonLectura.setLayoutParams(rlpLectura);

        fabLecturaComoda = layoutBotonLectura.findViewById(R.id.fab_lectura_comoda);
        // The floating button starts hidden; mostrarBotonLecturaComoda shows it and page changes
        // hide it again.
        fabLecturaComoda.hide();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            fabLecturaComoda.setElevation(24.0f);
        }
        botonLecturaComoda = layoutBotonLectura.findViewById(R.id.boton_lanzar_lectura_comoda);
        botonLecturaComoda.setVisibility(View.INVISIBLE);
        botonLecturaComoda.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        // Tapping the launch button hides it and asks for the comfortable-reading activity to
        // open.
        botonLecturaComoda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ocultarLanzarLecturaComoda(true);
            }
        });
        // The floating button toggles the launch button: it hides it without opening anything when
        // visible, and animates it in otherwise.
        fabLecturaComoda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (botonLecturaComoda.getVisibility() == View.VISIBLE) {
                    ocultarLanzarLecturaComoda(false);
                } else {
                    mostrarLanzarLecturaComoda();
                }
            }
        });

        layoutDoc.addView(layoutBotonLectura);

        // new Handler() binds to the current main looper; one second later the button layout is
        // moved to its original y position.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fabLCPosicionOriginal();
            }
        }, 1000);

        // La vista del ejemplar/crosscutting en pagina completa
        setContentView(layoutDoc);
        // Marks an issue as read in configuration once the document's view is set.
        Configuracion.setEjemplarLeido(true);

        if (orientacion == Configuration.ORIENTATION_LANDSCAPE) {
            // On a landscape start, the cajon following each double truck is removed before the
            // user sees the slides.
            verificarDoubleTruck();
        }
    }

    /**
     * Agrega el logo de publish al fondo del documento.
     */
    private void agregarLogoPublish() {
        // The logo bitmap is scaled to exactly 300×150 px, centred, and shifted down by 50 dp
        // through dipApx; cancelarProgreso and mostrarProgreso hide and show it together with the
        // progress bar.
        logo88 = new ImageViewRecicladora(context);
        RelativeLayout.LayoutParams rlpLogo88 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlpLogo88.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        // Colocar la imagen al centro, abajo.
        logo88.setLayoutParams(rlpLogo88);

        Bitmap logoD88 = BitmapFactory.decodeResource(getResources(), R.drawable.desktop_logo);
        Bitmap logoL88 = Bitmap.createScaledBitmap(logoD88, 300, 150, true);

        logo88.setImageBitmap(logoL88);
        logo88.setTranslationY(Configuracion.dipApx(50));
        layoutDoc.addView(logo88);
    }

    /**
     * Verifica cual efecto tiene el cajon.
     */
    private void mostrarPowerFlip() {
        // Starts the full-screen activity for the current cajon's effect type. PLAY,
        // OPPOSITE_TRAY, DOUBLE_TRUCK and STOP start nothing; VIDEO, RSS, GALLERY, CALENDAR, MAPS
        // and WEBSITE each start an activity, and the last four also log a Power-Flip event.
        final Efecto efecto = efectoActual();
        final Efecto.TipoEfecto tipo = Efecto.TipoEfecto.deTipo(efecto.tipo);

        Intent actividad;

        switch (tipo) {
            case VIDEO:
                actividad = new Intent(context, ActividadDeFragmentoPF.class);
                actividad.putExtra(ActividadDeFragmentoPF.EXTRA_CLASS, FragmentoVideo.class);
                actividad.putExtra("EXTRA_EFECTO", efecto.idEfecto);
                startActivity(actividad);
                break;
            case PLAY:
                break;
            case OPPOSITE_TRAY:
                break;
            case DOUBLE_TRUCK:
                break;
            case STOP:
                break;
            case GALLERY:
                actividad = new Intent(context, ActividadDeFragmentoPF.class);
                actividad.putExtra(ActividadDeFragmentoPF.EXTRA_CLASS, FragmentoGaleria.class);
                actividad.putExtra("EXTRA_EFECTO", efecto.idEfecto);
                startActivity(actividad);
                Analytics.evento("Power-Flip", "galeria", packageGA, 0l);
                break;
            case RSS:
                // dependiendo del tamano de pantalla usar el adecuado.
                if (Configuracion.tamanoScreen().equals("smartphone")) {
                    actividad = new Intent(context, ActividadDeFragmento.class);
                    actividad.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoRSS_SP.class);
                } else {
                    actividad = new Intent(context, ActividadDeFragmentoPF.class);
                    actividad.putExtra(ActividadDeFragmentoPF.EXTRA_CLASS, FragmentoRSS_TB.class);
                }
                actividad.putExtra("EXTRA_EFECTO", efecto.idEfecto);
                startActivity(actividad);
                break;
            case CALENDAR:
                actividad = new Intent(context, ActividadDeFragmentoPF.class);
                actividad.putExtra(ActividadDeFragmentoPF.EXTRA_CLASS, FragmentoCalendario.class);
                actividad.putExtra("EXTRA_EFECTO", efecto.idEfecto);
                startActivity(actividad);
                Analytics.evento("Power-Flip", "calendario", packageGA, 0l);
                break;
            case MAPS:
                // The effect is refreshed from the database before its datos are read; a map
                // effect without data gets an empty address string.
                efecto.refresh();
                Iterator<EfectoDato> datosMapa = efecto.datos.iterator();
                final String url = datosMapa.hasNext() ? datosMapa.next().url : "";
                actividad = new Intent(context, ActividadMapa.class);
                actividad.putExtra("DIRECCION", url);
                actividad.putExtra("EFECTO", efecto.idEfecto);
                Analytics.evento("Power-Flip", "mapa", packageGA, 0l);
                startActivity(actividad);
                break;
            case WEBSITE:
                // The configured website URL is the fallback, replaced by the effect's first data
                // URL when one exists; the analytics path appends /url/ and the chosen URL.
                String url_website = Configuracion.getString(R.string.url_website);
                efecto.refresh();
                Iterator<EfectoDato> datosWeb = efecto.datos.iterator();
                if (datosWeb.hasNext()) {
                    url_website = datosWeb.next().url;
                }

                actividad = new Intent(context, ActividadDeFragmentoPF.class);
                actividad.putExtra(ActividadDeFragmentoPF.EXTRA_CLASS, FragmentoWeb.class);
                actividad.putExtra("FragmentoWeb.URL", url_website);
                startActivity(actividad);
                Analytics.evento("Power-Flip", "website", packageGA.concat("/url/").concat(url_website), 0l);
                break;
        }
    }

    /**
     * Verifica si el cajon actual tiene efecto Double truck
     */
    private void verificarDoubleTruck() {
        // Validar si es double truck para colocarles el cajon borrado.
        for (int i = 0; i < cajones.size(); i++) {
            try {
                final BigDecimal v = cajones.get(i);
                Efecto efecto = efectoDeCajon(v);
                final int siguiente = i + 1;

                if (efecto.tipo() == Efecto.TipoEfecto.DOUBLE_TRUCK && siguiente < cajones.size()) {
                    cajones.remove(siguiente);
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }

        // getItemPosition always returns POSITION_NONE, so this notification rebuilds every slide
        // against the shortened list.
        pager.getAdapter().notifyDataSetChanged();
        boolean cajonPantallaCompleta = false;

        // Para evitar la terrible colocacion de la segunda pagina al cambiar de orientacion
        for (int i = 0; i < cajones.size(); i++) {
            try {
                final BigDecimal v = cajones.get(i);
                if (cajonAnterior.equals(v) && !cajonPantallaCompleta) {
                    cajonPantallaCompleta = true;
                    pager.setCurrentItem(i, false);
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }

        // When cajonAnterior was removed, for example as the second half of a double truck, the
        // position is estimated from paginaAnterior instead.
        if (!cajonPantallaCompleta) {
            ajustarPaginas();
        }
    }

    /**
     * Ajusta la pagina en horizontal para que no se muestre la doblepagina ni el efecto.
     */
    private void ajustarPaginas() {
        // Ajustar paginas
        if (orientacion == Configuration.ORIENTATION_LANDSCAPE && pager != null) {
            // Counts the DOUBLE_TRUCK cajones in the full order before paginaAnterior and moves
            // back by half of them, rounded down. From position 5 with two double trucks before
            // it, the result is 4; with only one it stays 5. The result is never below 0.
            double cantidadCajonesDobles = 0;

            for (int i = 0; i < copiaCajones.size(); i++) {
                try {
                    final BigDecimal v = copiaCajones.get(i);
                    Efecto efecto = efectoDeCajon(v);

                    if (i == paginaAnterior) {
                        break;
                    }

                    if (efecto.tipo() == Efecto.TipoEfecto.DOUBLE_TRUCK) {
                        cantidadCajonesDobles++;
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.getMessage();
                }
            }

            if (cantidadCajonesDobles > 0) {
                double paginaAjustada = paginaAnterior - Math.floor(cantidadCajonesDobles / 2);
                if (paginaAjustada > 0) {
                    paginaAnterior = (int) paginaAjustada;
                } else {
                    paginaAnterior = 0;
                }
            }

            pager.setCurrentItem(paginaAnterior, false);
        }


    }

    public Documento getDocumento() {
        return documento;
    }

    /**
     * Tells each attached Ocultable slide whether it is the current one: the current one gets
     * mostrar and the rest get ocultar. A pending vertical target is passed to the current
     * VistaCajon and then cleared even when that view was not found. Called on every adapter
     * update, on every settle and from gotoPage.
     */
    private void mostrarOcultar() {
        final int posicion = pager.getCurrentItem();
        final VistaCajon vistaCajon = vistaParaPosicion.get(posicion);

        for (int i = 0; i < pager.getChildCount(); i++) {
            final View v = pager.getChildAt(i);
            if (v instanceof Ocultable) {
                Ocultable oc = (Ocultable) v;
                if (oc == vistaCajon) {
                    oc.mostrar();
                    if (destinoPaginaVertical > -1) {
                        ((VistaCajon) oc).gotoPage(destinoPaginaVertical);
                    }
                } else {
                    oc.ocultar();
                }
            }
        }

        destinoPaginaVertical = -1;
    }

    /**
     * Verificar si el efecto no permite un giro de 360 grados.
     */
    private void verificarGirosPantalla() {
        // girar la pantalla si se puede cambiar la orientacion y si no esta en modo landscape.
        boolean opposite = efectoActual().tipo() == Efecto.TipoEfecto.OPPOSITE_TRAY;
        boolean permitirSensorVertical = Configuracion.usa_solo_orientacion_vertical();

        if (opposite && !permitirSensorVertical && edicionEnHorizontal) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        } else if (edicionEnHorizontal) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public void gotoPage(String url) {
        // Captures a decimal cajon and an optional "#n" suffix anywhere in the URL; for "12.5#3"
        // group 1 is "12.5" and group 3 is "#3", so the vertical target becomes 2, zero-based.
        // When nothing matches, nothing happens.
        String regex = "(\\d+(\\.\\d*)?)(#\\d*)?";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(url);

        if (m.find()) {
            String cajonStr = m.group(1);
            String paginaStr = m.group(3);
            final BigDecimal cajon = new BigDecimal(cajonStr);
            int i = 0;
            // Starts at the current slide, so a cajon that is not found leaves the pager where it
            // is.
            int posicion = pager.getCurrentItem();
            int conteoDobles = 0;

            while (i < copiaCajones.size()) {
                // In portrait the position is the cajon's index in the full order, which equals
                // its index in cajones because portrait restores the full list.
                if (orientacion == Configuration.ORIENTATION_PORTRAIT && copiaCajones.get(i).compareTo(cajon) == 0) {
                    posicion = i;
                    break;
                } else if (orientacion == Configuration.ORIENTATION_LANDSCAPE) {
                    if (copiaCajones.get(i).compareTo(cajon) != 0) {
                        if (efectoDeCajon(copiaCajones.get(i)).tipo() == Efecto.TipoEfecto.DOUBLE_TRUCK) {
                            conteoDobles++;
                        }
                    } else {
                        if (conteoDobles > 0) {
                            // In landscape, double trucks before the target shrink the index.
                            // conteoDobles / 2 is integer division before rint, so with two
                            // earlier double trucks a target at index 6 maps to 5, and with one it
                            // stays 6.
                            posicion = i - (int) Math.rint(conteoDobles / 2);
                        } else {
                            posicion = i;
                        }

                        break;
                    }
                }

                i++;
            }

            if (paginaStr != null && paginaStr.length() > 0) {
                if (paginaStr.contains("#")) {
                    destinoPaginaVertical = Integer.valueOf(paginaStr.replace("#", ""));
                    destinoPaginaVertical = destinoPaginaVertical - 1;
                } else {
                    destinoPaginaVertical = Integer.valueOf(paginaStr);
                }
                // Selecting the slide already shown does not change the page, so no adapter update
                // would run mostrarOcultar; it is called directly to deliver the vertical target.
                if (posicion == pager.getCurrentItem()) {
                    mostrarOcultar();
                }
            }

            pager.setCurrentItem(posicion, true);
            vistaToolbar.ocultarVista();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        // Refreshes the cart count every time, which covers returning from the cart activity.
        actualizarCuentaCarrito();
        if (traslacionInicial) {
            // The first resume uses the entering transition and every later resume the returning
            // one; the flag is saved, so recreation does not replay the entry.
            overridePendingTransition(R.anim.transicion_mover_derecha, R.anim.transicion_empujar_izquierda);
            traslacionInicial = false;
        } else {
            overridePendingTransition(R.anim.transicion_mover_izquierda, R.anim.transicion_empujar_derecha);
        }

        boolean over_process = Configuracion.esFreemium();
        // Freemium apps start the entitlements helper against this activity on every resume.
        if (over_process) {
            // OverProcess
            final Entitlements p = Entitlements.getEntitlements();
            p.startHelper(this);
        }

        // The banner view is a static field of TaskBannersDoc, so its resume, pause and destroy
        // are forwarded from this activity's lifecycle.
        if (TaskBannersDoc.adsView != null) {
            TaskBannersDoc.adsView.resume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if (TaskBannersDoc.adsView != null) {
            TaskBannersDoc.adsView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (TaskBannersDoc.adsView != null) {
            TaskBannersDoc.adsView.destroy();
        }

        if (layoutDoc != null) {
            // Detaches every child of the root layout on destroy.
            layoutDoc.removeAllViews();
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Prefers the live pager position; paginaAnterior covers the case where the pager was
        // never created.
        if (pager != null) {
            outState.putInt(PAGINA_ANTERIOR, pager.getCurrentItem());
        } else {
            outState.putInt(PAGINA_ANTERIOR, paginaAnterior);
        }

        outState.putInt(NUMERO_PAGINA, numeroPagina);
        outState.putBoolean(TRASLACION_INICIAL, traslacionInicial);
        // Saved through String.valueOf, so onCreate rebuilds it with new BigDecimal from that
        // text.
        outState.putString(CAJON_ANTERIOR, String.valueOf(cajonAnterior));
        super.onSaveInstanceState(outState);
    }

    /**
     * Obtiene el cajon de la posicion actual del pager.
     *
     * @return el cajon actual, o cero si la posicion no existe
     */
    private BigDecimal cajonActual() {
        // The position comes from the pager when it exists, otherwise numeroPagina minus one when
        // that is at least 0, otherwise paginaAnterior. A position outside the list yields zero: a
        // negative index throws IndexOutOfBoundsException and is caught, and an index past the end
        // fails the size check.
        int currentItem;

        if (pager != null) {
            currentItem = pager.getCurrentItem();
        } else if (numeroPagina - 1 >= 0) {
            currentItem = numeroPagina - 1;
        } else {
            currentItem = paginaAnterior;
        }

        BigDecimal valor = new BigDecimal("0");

        try {
            if (cajones.size() > currentItem) {
                valor = cajones.get(currentItem);
            }
        } catch (IndexOutOfBoundsException e) {
            Configuracion.e(e);
            return new BigDecimal("0");
        }

        return valor;
    }

    /**
     * Verifica si hay que mandar poner/pedir el efecto
     *
     * @return el Efecto en el cajon actual.
     */
    private Efecto efectoActual() {
        return efectoDeCajon(cajonActual());
    }

    /**
     * Si un cajon no tiene un efecto crear un default.
     *
     * @return el efecto para cajonActual o crear uno default si no lo tiene.
     */
    private Efecto efectoDeCajon(BigDecimal cajon) {
        // Returns the cached effect when there is one. Otherwise it scans efectos with compareTo,
        // remembering the cajon of the last non-matching effect seen, and adjusts a matching PLAY
        // effect. The result is cached even when it is the unsaved STOP default, so the database
        // work runs once per cajon key.
        Efecto retorno = efectoDeCajonCache.get(cajon);

        if (retorno != null) {
            return retorno;
        }

        BigDecimal cajonAnterior = null;

        for (Efecto e : efectos) {
            try {
                if (e.cajon.compareTo(cajon) == 0) {
                    retorno = e;
                    break;
                } else {
                    // When no effect matches, this ends up holding the cajon of the last effect in
                    // the list.
                    cajonAnterior = e.cajon;
                }
            } catch (NullPointerException npe) {
                Configuracion.e(npe);
            }
        }

        // añadir un RSS para algunas publicaciones donde el xml completo era ese RSS.
        List<Pagina> paginas = Database.paginasDeCajonEnDocumento(documento.idDocumento, cajon);

        // For a PLAY cajon whose first page has a section URL, a new RSS effect is stored in the
        // database with one EfectoDato carrying that URL. Without a URL the effect of the previous
        // effect's cajon is used, fetched recursively and cached under that other cajon too.
        if (retorno != null && retorno.tipo() == Efecto.TipoEfecto.PLAY && paginas.size() > 0) {
            Pagina pagina = paginas.get(0);

            try {
                // Buscar el cajon actual, y si tiene rss colocarlo
                if (pagina != null && !TextUtils.isEmpty(pagina.pagSeccionUrl)) {
                    retorno = new Efecto();
                    retorno.cajon = cajon;
                    retorno.tipo = Efecto.TipoEfecto.RSS.tipo;
                    retorno.documento = documento;
                    retorno.createOrUpdate();

                    // colocarle un URL
                    retorno.getDao().assignEmptyForeignCollection(retorno, "datos");

                    EfectoDato d = new EfectoDato();
                    d.url = pagina.pagSeccionUrl;
                    d.documento = documento.idDocumento;
                    d.efecto = retorno;
                    d.create();
                } else if (cajonAnterior != null) {
                    retorno = efectoDeCajon(cajonAnterior);
                }
            } catch (SQLException sqle) {
                Configuracion.e(sqle);
            }
        }

        // Missing effects and PLAY effects left unchanged become a STOP effect that is not saved,
        // so callers never receive null or PLAY.
        if (retorno == null || retorno.tipo() == Efecto.TipoEfecto.PLAY) {
            retorno = new Efecto();
            retorno.tipo = Efecto.TipoEfecto.STOP.tipo;
        }

        efectoDeCajonCache.put(cajon, retorno);
        return retorno;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The first back press only closes the share panel.
        if (mostrandoCompartir) {
            ocultarCompartir();
            return;
        }

        // The static banner view is detached and cleared so it does not stay referenced after this
        // activity ends.
        if (Configuracion.tienePublicidad() && TaskBannersDoc.adsView != null) {
            layoutDoc.removeView(TaskBannersDoc.adsView);
            TaskBannersDoc.adsView = null;
        }

        ocultarBotonLecturaComoda();

        if (botonLecturaComoda != null && botonLecturaComoda.getVisibility() == View.VISIBLE) {
            ocultarLanzarLecturaComoda(false);
        }

        // limpiarActividad may start RackND before finish, sending the user to the main screen
        // when memory is high.
        limpiarActividad();
        finish();
        System.gc();

        super.onBackPressed();
    }

    /**
     * Si llego el control de memoria me envia a la interfaz principal para vaciar la memoria RAM
     */
    public void limpiarActividad() {
        // verificando uso de RAM
        long mem_max = Configuracion.memoriaMaxima();
        // Uses 75 % of the maximum as the threshold. With a maximum of 512 the threshold is 384,
        // so a current use of 400 starts RackND with NEW_TASK and CLEAR_TOP.
        long con_25_mem_libre = mem_max - (long) (mem_max * 0.25);
        long mem_actual = Configuracion.memoriaDispositivo();

        if (con_25_mem_libre < mem_actual) {
            Intent intent = new Intent(getApplicationContext(), RackND.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Reinicia la actividad si el uso de memoria supera el 90% del maximo.
     */
    public void verificarVMHVista() {
        long mem_max = Configuracion.memoriaMaxima();
        // Uses 90 % of the maximum. With 512 the threshold is 512 - 51 = 461, because the cast
        // truncates 51.2. Above it, the activity's own intent is started again and the process is
        // killed, so this call does not return. It runs on every settled swipe.
        long con_10_mem_libre = mem_max - (long) (mem_max * 0.1);
        long mem_actual = Configuracion.memoriaDispositivo();

        if (con_10_mem_libre < mem_actual) {
            Intent intent = getIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            Process.killProcess(Process.myPid());
        }
    }

    /**
     * Registra en Analytics la pagina actual (solo en vertical).
     */
    public void analyticsEventosPager(int numeroPagina) {
        // Portrait only, and it needs the pager to exist. It sets the static cajonD, seccionD and
        // periodoD from the current slide's first page. The parameter shadows the numeroPagina
        // field and is what appears in the dimension path.
        if (orientacion == Configuration.ORIENTATION_PORTRAIT) {
            try {
                BigDecimal cajon = cajones.get(pager.getCurrentItem());
                List<Pagina> paginas = Database.paginasDeCajonEnDocumento(documento.idDocumento, cajon);
                Pagina pagina = paginas.get(0);

                Analytics.pagina(pagina);
                // intValue drops the fraction, so cajon 12.5 is reported as 12.
                cajonD = cajon.intValue();
                seccionD = pagina.pagSeccionId;
                periodoD = String.valueOf(documento.periodoStr);

                // When the page has no section name or a zero section id, the id is looked up from
                // the page's Seccion row, and the first row found fills seccionD.
                if (pagina.pagSeccionNombre == null || seccionD == 0) {
                    QueryBuilder<Seccion, Long> queryBuilder =
                            DatabaseHelper.get(Seccion.class).queryBuilder();
                    Where<Seccion, Long> where = queryBuilder.where();
                    where.in("idSeccion", pagina.seccion.idSeccion);

                    for (Seccion s : queryBuilder.query()) {
                        if (seccionD == 0) {
                            seccionD = s.idSeccion;
                        }
                    }
                }
                // Keeps only the last dot-separated part of the package name. For package "a.b.c",
                // cajon 4 and page 1, the dimension is "c/cajon/4/pagina/1", with periodoD as its
                // value.
                String[] bundleName = Configuracion.ga_package_name().split("\\.");
                Analytics.dimension(String.format("%s/cajon/%s/pagina/%d", bundleName[bundleName.length - 1], String.valueOf(cajonD), numeroPagina), periodoD);
            } catch (SQLException | NullPointerException | IndexOutOfBoundsException e) {
                Configuracion.e(e);
            }

        }
    }

    /**
     * Publicidad para el documento.
     */
    public void taskBanners() {
        boolean conAds = Configuracion.tienePublicidad();
        boolean hayInternet = Conectividad.tieneInternet();

        // Needs ads and connectivity. Any running banner task is cancelled before a new one starts
        // for the current seccionD, so only one loads at a time.
        if (conAds && hayInternet) {
            if (taskBanners != null) {
                taskBanners.cancel(true);
            }

            taskBanners = new TaskBannersDoc(this, layoutDoc, seccionD, vistaToolbar);
            taskBanners.execute();
        }
    }

    public long getSeccionInicial() {
        return seccionInicial;
    }

    public void setSeccionInicial(long seccionInicial) {
        this.seccionInicial = seccionInicial;
    }

    public long getSeccionActual() {
        return seccionD;
    }

    public boolean isColocarBannerInt() {
        return colocarBannerInt;
    }

    public static void setColocarBannerInt(boolean colocarBannerInt) {
        VistaDocumento.colocarBannerInt = colocarBannerInt;
    }

    /**
     * Para quitar el progress bar y el logo88
     */
    public void cancelarProgreso() {
        // Hides the progress bar and logo only when visible; the drag start of
        // CambiaPaginaListener calls this, and settle and rotation show them again through
        // mostrarProgreso.
        if (bar.getVisibility() == View.VISIBLE) {
            bar.setVisibility(View.GONE);
        }

        if (logo88 != null && logo88.getVisibility() == View.VISIBLE) {
            logo88.setVisibility(View.GONE);
        }
    }

    /**
     * Para mostrar el progress bar y el logo88
     */
    public void mostrarProgreso() {
        if (bar.getVisibility() == View.GONE) {
            bar.setVisibility(View.VISIBLE);
        }
        if (logo88 != null && logo88.getVisibility() == View.GONE) {
            logo88.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mostrara u ocultara compartir dependiendo del estado en el que este la accion.
     */
    public void mostrarOcultarCompartir() {
        // Ignored while a share animation runs. Opening also requires TaskPermisos to approve the
        // action for this document and the current page's privado flag.
        if (moviendoCompartir) {
            return;
        }

        if (mostrandoCompartir) {
            ocultarCompartir();
        } else if (TaskPermisos.EjecutarActionPoint(documento.getId(), pagina.privado)) {
            mostrarCompartir();
        }
    }

    /**
     * Traslada el boton de compartir para poder mostrar las opciones.
     */
    private void mostrarCompartir() {
        // este es el un lock de la actividad
        if (moviendoCompartir) {
            return;
        }

        if (!mostrandoCompartir) {
            // Slides the panel from its own height to 0; it becomes VISIBLE and is raised to the
            // front when the animation starts, and only at the end does mostrandoCompartir turn
            // true.
            final ValueAnimator animator =
                    ValueAnimator.ofFloat(vistaCompartir.getHeight(), 0);
            animator.setDuration(Configuracion.getInt(R.integer.duracion_media));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    final Float valor = (Float) animation.getAnimatedValue();
                    vistaCompartir.setTranslationY(valor);
                    moviendoCompartir = true;
                }
            });

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    vistaCompartir.setVisibility(View.VISIBLE);
                    moviendoCompartir = true;
                    vistaCompartir.bringToFront();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    moviendoCompartir = false;
                    mostrandoCompartir = true;

                }
            });

            animator.start();
        }
    }

    /**
     * Traslada las opciones de compartir para ocultarlas de la vista.
     */
    public void ocultarCompartir() {
        // este es el un lock de la actividad
        if (moviendoCompartir) {
            return;
        }

        if (mostrandoCompartir) {
            // Slides the panel down to twice its height, then sets it GONE and clears both flags;
            // mostrarCompartir sets it VISIBLE again on its next run.
            final ValueAnimator animator =
                    ValueAnimator.ofFloat(0, vistaCompartir.getHeight() * 2);
            animator.setDuration(Configuracion.getInt(R.integer.duracion_media));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    moviendoCompartir = true;
                    final Float valor = (Float) animation.getAnimatedValue();
                    vistaCompartir.setTranslationY(valor);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    moviendoCompartir = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    moviendoCompartir = false;
                    mostrandoCompartir = false;
                    vistaCompartir.setVisibility(View.GONE);
                }
            });

            animator.start();
        }
    }

    /**
     * Acciones de los botones para compartir.
     *
     * @param view layout de dialog de compartir
     */
    private void accionesBotones(View view) {
        // Each share button reads the pagina field at click time, so it shares whatever page is
        // current then, and then closes the panel.
        view.findViewById(R.id.compartir_facebook)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Facebook facebook = new Facebook(VistaDocumento.this, pagina);
                        facebook.share();
                        ocultarCompartir();
                    }
                });
        view.findViewById(R.id.compartir_twitter)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Twitter twitter = new Twitter(VistaDocumento.this, pagina);
                        twitter.share();
                        ocultarCompartir();
                    }
                }
                );
        view.findViewById(R.id.compartir_whatsapp)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Whatsapp whatsapp = new Whatsapp(VistaDocumento.this, pagina);
                        whatsapp.share();
                        ocultarCompartir();
                    }
                }
                );
        view.findViewById(R.id.compartir_correo)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Correo correo = new Correo(VistaDocumento.this, pagina);
                        correo.share();
                        ocultarCompartir();
                    }
                }
                );
        view.findViewById(R.id.compartir_insta)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Instagram instagram = new Instagram(VistaDocumento.this, pagina);
                        instagram.share();
                        ocultarCompartir();
                    }
                }
                );
    }

    public void setPaginaCajon(Pagina pagina) {
        this.pagina = pagina;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation is stored first, because tieneEfecto and the branches below read it.
        orientacion = newConfig.orientation;

        mostrarProgreso();

        // Landscape with a launchable effect, outside a horizontal edition, only opens the power
        // flip: no double-truck pruning happens in that case.
        if (orientacion == Configuration.ORIENTATION_LANDSCAPE && tieneEfecto() && !isEdicionEnHorizontal()) {
            mostrarPowerFlip();
        } else if (orientacion == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape otherwise prunes double trucks, removes the upward pager shift used for
            // revista 517, and hides the banner.
            verificarDoubleTruck();

            if (Configuracion.tienePublicidad() && Configuracion.getIdRevista() == 517) {
                pager.setTranslationY(Configuracion.dipApx(0));
            }

            TaskBannersDoc.ocultarBanner();
        } else {
            // Si las copias de cajones son diferentes re hacer la la pagina.
            if (cajones.size() != copiaCajones.size()) {
                cajones.clear();
                cajones.addAll(copiaCajones);
                pager.getAdapter().notifyDataSetChanged();

                // Para evitar la terrible colocacion de la segunda pagina al cambiar de orientacion
                for (int i = 0; i < cajones.size(); i++) {
                    try {
                        final BigDecimal v = cajones.get(i);
                        if (cajonAnterior.equals(v)) {
                            pager.setCurrentItem(i, false);
                            break;
                        }
                    } catch (Exception e) {
                        Configuracion.e(e);
                    }
                }

            }

            if (Configuracion.tienePublicidad() && Configuracion.getIdRevista() == 517 && Conectividad.tieneInternet()) {
                pager.setTranslationY(Configuracion.dipApx(-33));
            }

            TaskBannersDoc.mostrarBanner();
        }

        // Button targets are recomputed with the same formulas as mostrarDocumento, so later calls
        // to fabLCPosicionAjustada and fabLCPosicionOriginal use the new screen size.
        if (orientacion == Configuration.ORIENTATION_LANDSCAPE) {
            trasladarPosicionAjustada = Configuracion.dipApx(72);
            trasladarPosicionOriginal = Configuracion.tamanoPantalla(this).x - Configuracion.dipApx(136);
        } else {
            trasladarPosicionAjustada = Configuracion.tamanoPantalla(this).y / 2;
            trasladarPosicionOriginal = Configuracion.tamanoPantalla(this).y - Configuracion.dipApx(136);
        }
    }

    /**
     * Muestra un powertab si el cajon actual tiene uno.
     */
    public void mostrarPowerTab() {
        // Opens the power flip only when the current cajon, in landscape, has a launchable effect.
        if (tieneEfecto()) {
            mostrarPowerFlip();
        }
    }

    public void mostrarBotonLecturaComoda() {
        // The floating button is shown only when not already on screen, and
        // ocultarBotonLecturaComoda mirrors that check.
        if (fabLecturaComoda != null && !fabLecturaComoda.isShown()) {
            fabLecturaComoda.show();
        }
    }

    /**
     * Oculta el boton de lectura comoda.
     */
    public void ocultarBotonLecturaComoda() {
        if (fabLecturaComoda != null && fabLecturaComoda.isShown()) {
            fabLecturaComoda.hide();
        }
    }

    private void mostrarLanzarLecturaComoda() {
        if (botonLecturaComoda != null) {
            // The toolbar is hidden before the launch button is animated in.
            vistaToolbar.ocultarVista();
            Animacion.mostrarLanzarLecturaComoda(botonLecturaComoda);
        }
    }

    public void ocultarLanzarLecturaComoda(boolean abrirActividad) {
        if (botonLecturaComoda != null) {
            // Any open share panel is closed first. The hiding animation runs only when the launch
            // button is not already INVISIBLE, and it receives abrirActividad together with this
            // activity.
            ocultarCompartir();
            if (botonLecturaComoda.getVisibility() != View.INVISIBLE) {
                Animacion.ocultarLanzarLecturaComoda(botonLecturaComoda, abrirActividad, VistaDocumento.this);
            }
        }
    }

    public void fabLCPosicionAjustada() {
        if (layoutBotonLectura != null) {
            // Animates the button layout's y to the stored target, in pixels.
            layoutBotonLectura.animate().y(trasladarPosicionAjustada);
        }
    }

    public void fabLCPosicionOriginal() {
        if (layoutBotonLectura != null) {
            layoutBotonLectura.animate().y(trasladarPosicionOriginal);
        }
    }

    /**
     * La actividad de lectura comoda.
     *
     * @param vista si se abre la actividad de lectura comoda
     */
    public void actividadLecturaComoda(boolean vista) {
        // The launch button is hidden in both cases. When vista is true, the reader opens for this
        // document at the current page's numeroPagina, using literal extra keys rather than the
        // class constants.
        if (botonLecturaComoda != null) {
            botonLecturaComoda.setVisibility(View.INVISIBLE);
        }

        if (vista) {
            Intent actividadLecturaComoda = new Intent(context, ActividadLecturaComoda.class);
            actividadLecturaComoda.putExtra("EXTRA_DOCUMENTO_ID", documento.idDocumento);
            actividadLecturaComoda.putExtra("EXTRA_NUMERO_PAGINA", pagina.numeroPagina);
            startActivity(actividadLecturaComoda);
        }
    }

    public boolean isEdicionEnHorizontal(){
        return this.edicionEnHorizontal;
    }

    /**
     * Clase que maneja las 'slides' del Viewpager.
     */
    class Adaptador extends PagerAdapter {
        /**
         * True until the first finishUpdate, which records the starting cajon as cajonAnterior.
         */
        boolean primeraVez = true;

        @Override
        public int getCount() {
            return cajones.size();
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            final BigDecimal cajon = cajones.get(position);
            // Each slide gets its cajon's effect, passed to the VistaCajon at construction.
            final Efecto efecto = efectoDeCajon(cajon);
            final VistaCajon vistaCajon = new VistaCajon(VistaDocumento.this, documento, cajon, efecto);

            collection.addView(vistaCajon);
            vistaParaPosicion.put(position, vistaCajon);

            return vistaCajon;
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            super.finishUpdate(container);
            if (primeraVez) {
                primeraVez = false;
                cajonAnterior = cajonActual();
            }

            // Runs after every adapter update, so slide visibility and any pending vertical target
            // follow each change.
            VistaDocumento.this.mostrarOcultar();
        }

        @Override
        public void destroyItem(ViewGroup collection, final int position, Object view) {
            final VistaCajon vista = vistaParaPosicion.get(position);

            // The page is detached at once, while clearing its children is posted to a later pass
            // of the current looper, after the pager has finished its update.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (vista != null) {
                        vista.removeAllViews();
                    }
                }
            });

            collection.removeView((View) view);
            // Removing the mapping keeps vistaParaPosicion limited to attached slides, so
            // mostrarOcultar and onPageSelected see only live views.
            vistaParaPosicion.remove(position);
        }

        /**
         * Obtiene el tamano de la pagina
         */
        @Override
        public float getPageWidth(int position) {
            return super.getPageWidth(position);
        }

        /**
         * Esto invalida cada uno de los cajones al adaptador
         */
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and recreate every slide, which is
            // required because double-truck pruning shifts which cajon sits at each position.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Listener de las paginas del documento
     */
    public class CambiaPaginaListener extends ViewPager.SimpleOnPageChangeListener {
        // se utiliza el estado 0 para acciones que deben hacerse posterior al scroll
        // se utiliza el estado 1 al iniciar el scroll
        @Override
        public void onPageScrollStateChanged(int state) {
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    // On settle, position and cajon are recorded and analytics sent, then a double
                    // page may be built or the power flip started, then slides are shown or
                    // hidden. The memory check may restart the process, and the orientation lock
                    // is reapplied.
                    mostrarProgreso();
                    paginaAnterior = pager.getCurrentItem();
                    Efecto efecto = efectoActual();
                    cajonAnterior = cajonActual();
                    Configuracion.v("Efecto Actual: " + efecto.toString());
                    analyticsEventosPager(destinoPaginaVertical + 2);
                    // Hay que buscar la tapita buena
                    if (pagina != null && !pagina.pathPaginaDT().exists() &&
                            Configuracion.getTotalRAM() < 768) {
                        // Crear la doble pagina
                        if (efecto.tipo() == Efecto.TipoEfecto.DOUBLE_TRUCK &&
                                orientacion == Configuration.ORIENTATION_PORTRAIT){
                            // Obtener la pagina siguiente
                            Pagina paginaSiguiente = Database.paginaDocumento(documento.idDocumento, pagina.numeroPagina + 1);
                            if (paginaSiguiente != null) {
                                new DoblePagina(pagina, paginaSiguiente).execute();
                            }
                        }
                    }

                    // poner el power-flip
                    if (orientacion == Configuration.ORIENTATION_LANDSCAPE) {
                        // In landscape, double truck, opposite tray and stop only log their
                        // Power-Flip event; every other type opens the power flip unless the
                        // edition is horizontal. In portrait, banners are reloaded instead.
                        switch (efecto.tipo()) {
                            case OPPOSITE_TRAY:
                                Analytics.evento("Power-Flip", "opposite-tray", packageGA, 0l);
                                break;
                            case DOUBLE_TRUCK:
                                Analytics.evento("Power-Flip", "double-truck", packageGA, 0l);
                                break;
                            case STOP:
                                Analytics.evento("Power-Flip", "stop", packageGA, 0l);
                                break;
                            default:
                                if(!edicionEnHorizontal) {
                                    mostrarPowerFlip();
                                }
                                break;
                        }
                    } else {
                        taskBanners();
                    }

                    VistaDocumento.this.mostrarOcultar();
                    verificarVMHVista();
                    verificarGirosPantalla();
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    // A drag start hides the progress bar and logo.
                    cancelarProgreso();
                    break;
            }
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            // Runs when a slide is chosen, before the scroll settles. The slide's first page
            // becomes the current pagina and sets numeroPagina; a slide not yet instantiated sets
            // 0. Comfortable-reading controls are hidden on every selection.
            VistaCajon vista = vistaParaPosicion
                    .get(position);
            if (vista != null) {
                List<Pagina> paginas = Database.paginasDeCajonEnDocumento(documento.idDocumento, vista.getCajon());
                pagina = paginas.get(0);
                if (pagina != null) {
                    numeroPagina = pagina.numeroPagina;
                } else {
                    numeroPagina = 0;
                }

                cajonAnterior = cajonActual();
            } else {
                numeroPagina = 0;
            }

            ocultarBotonLecturaComoda();

            if (botonLecturaComoda != null && botonLecturaComoda.getVisibility() == View.VISIBLE) {
                ocultarLanzarLecturaComoda(false);
            }
        }
    }

    /**
     * Static, so the task holds no reference to the activity; a non-null result replaces the
     * stickers in Configuracion.
     */
    private static class ObtenerStickers extends TaskObtenerStickers {

        ObtenerStickers(long idRevista, boolean usuarioConectado) {
            super(idRevista, usuarioConectado);
        }

        @Override
        protected void onPostExecute(@Nullable List<Sticker> stickers) {
            super.onPostExecute(stickers);

            if (stickers != null) {
                Configuracion.setStickers(stickers);
            }
        }
    }

    public static class CustomViewPager extends ViewPager {
        boolean scrollEnabled = true;

        public CustomViewPager(Context context) {
            super(context);

        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Short-circuit evaluation means the ViewPager never sees the touch when either flag
            // is false, so swiping is disabled while setCurrentItem still moves the pager.
            return conHorizontal && scrollEnabled && super.onTouchEvent(event);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return conHorizontal && scrollEnabled && super.onInterceptTouchEvent(event);
        }

        public void setScrollEnabled(boolean scrollEnabled) {
            this.scrollEnabled = scrollEnabled;
        }

        /**
         * Read once when each pager is constructed, so later changes to the setting do not reach
         * an existing pager.
         */
        boolean conHorizontal = Configuracion.conNavegacionHorizontal();
    }

    public void setIntersticialMostrado(long idSeccion) {
        seccionesIntersticialMostrado.put(idSeccion, true);
    }

    public boolean isIntersticialMostrado(long idSeccion) {
        Boolean mostrado = seccionesIntersticialMostrado.get(idSeccion);
        // Comparing by identity works because put(idSeccion, true) autoboxes to the cached
        // Boolean.TRUE; a missing entry gives null and therefore false.
        return mostrado == Boolean.TRUE;
    }

    /**
     * Muestra un intersticial para la seccion actual tras una espera.
     *
     * @param adUnitID ID de la publicidad para el intersticial.
     */
    public void mostrarIntersticial(final String adUnitID) {
        // Si hay alguno anterior borrarlo primero
        removerIntersticial();
        // Any visible interstitial is removed and every pending delayed request is dropped, so
        // only this call can show one.
        handlerIntersticial.removeCallbacksAndMessages(null);

        // The section is captured now, so the delayed runnable marks the section that was current
        // when the call was made.
        final long seccion = seccionD;
        if (isIntersticialMostrado(seccion)) {
            return;
        }

        int espera = Configuracion.getInt(R.integer.espera_intersticial);
        handlerIntersticial.postDelayed(new Runnable() {
            @Override
            public void run() {
                try  {

                    // Skips the display if the activity began finishing during the delay.
                    if (isFinishing()) {
                        return;
                    }

                    FrameLayout layout = layoutDoc.findViewById(R.id.contenedorAvisoIntersticial);
                    layout.setVisibility(View.VISIBLE);
                    layout.bringToFront();

                    final FragmentoIntersticial fi = new FragmentoIntersticial();
                    Bundle args = new Bundle();
                    args.putString(FragmentoIntersticial.ARG_ADUNIT_ID, adUnitID);

                    fi.setArguments(args);
                    fi.setCerradoListener(new FragmentoIntersticial.FragentoIntersticialListener() {
                        @Override
                        public void cerrar() {
                            removerIntersticial();
                        }
                    });

                    // The fragment is added to the back stack, so back can pop it. A commit after
                    // state is saved throws, and the exception is logged by the catch below, which
                    // also stops the section being marked.
                    getSupportFragmentManager().beginTransaction()
                            .addToBackStack(null)
                            .add(R.id.contenedorAvisoIntersticial, fi, CONTENEDOR_AVISO_INTERSTICIAL)
                            .commit();
                    // The section is marked only after the commit, so a failed display can be
                    // retried for it.
                    setIntersticialMostrado(seccion);
                } catch(Exception e){
                    Configuracion.e(e);
                }
            }
        }, espera);
    }

    public void removerIntersticial() {
        // Hides the container in all cases, and removes the fragment only if one with the tag
        // exists.
        layoutDoc.findViewById(R.id.contenedorAvisoIntersticial).setVisibility(View.GONE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment f = fragmentManager.findFragmentByTag(CONTENEDOR_AVISO_INTERSTICIAL);
        if (f != null) {
            FragmentTransaction trans = fragmentManager.beginTransaction();
            trans.remove(f);
            trans.commit();
        }
    }

    /**
     * Esto es para saber si el usuario cuenta con una suscripcion, para saber
     * si hay que mostrar el aviso en las secciones.
     *
     * @param aviso avisos a ver si los muestro
     * @return true si es para el suscriptor
     */
    public boolean mostrarAvisoParaSuscriptor(Aviso aviso) {
        // An aviso flagged for subscribers is always shown. Otherwise it is shown only when
        // TaskPermisos does not grant the privileged action for this document. A failure reading
        // the flag is logged and falls through to that check.
        try {
            if (aviso.mostrarASuscriptor) {
                return true;
            }
        } catch (Exception e) {
            Configuracion.e(e);
        }

        return !TaskPermisos.EjecutarActionPoint(documento.idDocumento, true);
    }

    /**
     * Returns the root RelativeLayout built in mostrarDocumento, which is null before onCreate has
     * built the view.
     */
    public ViewGroup getViewParaInflate() {
        return layoutDoc;
    }
}
