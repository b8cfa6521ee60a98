/*
 * Runs the main rack screen. A drawer layout holds a list of rack actions (editions, my editions,
 * contact, help, FAQ, policies) and a multirack list, and the content frame swaps between the
 * editions fragments. onCreate loads configuration, builds the action bar and the rack list, then
 * starts an async task that fills the multirack entries and their header images, and finally shows
 * the editions fragment. Picking a multirack entry saves its position as a preference, posts a
 * change notification and repaints the action bar with that entry's header. Static fields expose
 * the live instance, the visible fragment kind and the multirack button to other code, and the
 * back key exits only on a second press within three seconds.
 */
package com.telrofen.ui.racknd;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.telrofen.Configuracion;
import com.telrofen.datos.UsuarioSesion;
import com.telrofen.datos.modelo.EdicionMultirack;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.ui.ActividadDeFragmento;
import com.telrofen.ui.ContactoAyuda;
import com.telrofen.ui.ContactoFaq;
import com.telrofen.ui.ContactoPoliticas;
import com.telrofen.ui.rack.FragmentoTestMode;
import com.telrofen.ui.widget.FragmentoWeb;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Bitmaps;
import com.telrofen.utils.Conectividad;
import com.telrofen.utils.CustomDialog;
import com.telrofen.utils.NotifyDataChange;
import com.telrofen.web.TaskObtenerParametros;
import com.telrofen.web.TaskObtenerStickers;
import com.telrofen.web.TaskVerificarLogin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class RackND extends Activity {
    /**
     * Bundle key used to carry traslacionInicial across instance-state save and restore.
     */
    private static  final  String TRASLACION_INICIAL = "TRASLACION_INICIAL";
    /**
     * Set by mostrarEdiciones and mostrarMisEdiciones so that exactly one of the two is true once
     * either has run; dialogoRack reads fragmento_ediciones to decide whether to show the loading
     * dialog.
     */
    public static  boolean fragmento_ediciones;
    public static  boolean fragmento_misediciones;
    /**
     * Assigned only as the last step of onCreate and cleared in onDestroy, so it is null while
     * onCreate is still running and after destruction.
     */
    public static  RackND inst;
    /**
     * Passed to TaskColocarMultirack and later indexed by multirack position in headerMultirack;
     * it is empty until that task has populated it.
     */
    private ArrayList<File> arrayHeaders = new ArrayList<>();
    /**
     * Static and replaced with a fresh list on every multirackOpciones call; a size greater than
     * one is what enables the multirack button and drawer.
     */
    private static ArrayList<RackMultirackItems> multiNavItems;
    private String[] titulos;
    private Fragment fragmentosRack;
    private View headerMenu;
    private DrawerLayout rackDrawerLayout;
    private ListView multirackList;
    private ListView rackList;
    private RelativeLayout layoutLista;
    private ImageView footerMenu;
    private ActionBarDrawerToggle rackDrawerToggle;
    private ActionBar actionBar;
    private RackMultirackAdapter multiRackAdapter;
    private Toast toastSalir;
    /**
     * Time of the last back press that showed the exit toast; starting at 0 means the first press
     * always shows the toast instead of exiting.
     */
    private long timerSalir = 0;
    /**
     * Multirack position read from preferences at creation, used by colocarHeader to paint the
     * initial action bar header.
     */
    private int multirackAnterior;
    /**
     * Static and only set once the options menu is created, so every use checks for null.
     */
    private static MenuItem botonMultirack;
    /**
     * Copy of the task result, kept index-aligned with the multirack list so a tapped position
     * selects the matching edition.
     */
    private List<EdicionMultirack> listaMultiClick;
    /**
     * True until the first onResume picks the entry animation; it is restored from the saved state
     * so a recreated activity keeps using the return animation.
     */
    private boolean traslacionInicial = true;
    /**
     * Request code matched in onRequestPermissionsResult to recognise the storage permission
     * answer.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1024;


    @SuppressWarnings("ConstantConditions")
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("FLL RackND", " onCreate");
        super.onCreate(savedInstanceState);
        // Configuration must be loaded first, because every following step reads values from
        // Configuracion.
        Configuracion.cargarConfiguracion(getApplicationContext());
        // Screens 540 px wide or narrower count as low resolution: a 480 px width sets the flag, a
        // 720 px width clears it.
        Configuracion.setPantallaBajaResolucion(Configuracion.tamanoPantalla(this).x <=540);
        traslacionInicial = true;
        multirackAnterior = Configuracion.getPreferenciaInt(R.integer.multirack_actual,0);
        // The window feature has to be requested before setContentView, otherwise the platform
        // throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The theme is chosen by API level before the layout is inflated, so the views pick up the
        // right styles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTheme(R.style.Theme_RackLTheme);
        }
        else {
            setTheme(R.style.Theme_RackKTheme);
        }
        setContentView(R.layout.rack_navigation_drawer);

        // Inflated with no parent because rackOpciones adds it as a list header; it must exist
        // before that call.
        headerMenu = getLayoutInflater().inflate(R.layout.rack_navigation_drawer_header,null);

        // The mobile-data warning is scheduled only when the connection is over mobile networks
        // and the publication id is one of a fixed set; the 3 second delay lets the screen settle
        // before the dialog appears.
        if(Conectividad.tieneInternet() && Conectividad.esPorRedesMoviles() &&
                (Configuracion.getIdRevista() == 1379 || Configuracion.getIdRevista() == 1368 ||
                Configuracion.getIdRevista() == 1378 || Configuracion.getIdRevista() == 1330 || Configuracion.getIdRevista() == 1356)) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    alertaConexionMovil();
                }
            },3000);
        }

        if(Configuracion.white_theme()) {
            FrameLayout background = findViewById(R.id.content_frame);
            background.setBackgroundColor(Color.WHITE);
        }

        TaskObtenerParametros.cargarParametros();

        // The order of the setup calls matters: the action bar must exist before the multirack
        // task paints headers, and the rack list, titles and drawer must exist before
        // mostrarEdiciones checks an item and closes the drawer.
        redesSociales();

        prepararActionBar();

        rackOpciones();

        multirackOpciones();

        mostrarEdiciones();

        Analytics.evento("aplicacion", "inicio", "", 0);
        Analytics.pantalla("Home Screen", this);

        // Runtime permission requests only apply from Android M, where permission handling can
        // also trigger an editions refresh.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permisoAlmcenamiento();
        }

        inst = this;
    }

    /**
     * Syncs the drawer toggle indicator after the drawer state has been restored, so the home icon
     * matches whether the drawer is open.
     */
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d("FLL RackND", " onPostCreate");
        rackDrawerToggle.syncState();
    }


    /**
     * Forwarded so the toggle can reload its resources for the new configuration.
     */
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Log.d("FLL RackND", " onConfigurationChanged");
        rackDrawerToggle.onConfigurationChanged(configuration);
    }

    /**
     * Builds the menu and locks the multirack drawer closed; colocarBotonMultirack unlocks it once
     * there is more than one multirack entry.
     */
    @SuppressWarnings("ConstantConditions")
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("FLL RackND", " onCreateOptionsMenu");

        getMenuInflater().inflate(R.menu.racknd_menu, menu);

        MenuItem cerrarSesion = menu.findItem(R.id.cerrar_sesion);
        rackDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, multirackList);

        // Kept in the static field so later posted runnables can show the button or swap in a
        // progress view.
        botonMultirack = menu.findItem(R.id.multirackMenu);

        // The logout item is made visible only when the rack login is in use; before Jelly Bean
        // the text flag is added so the label appears beside the icon.
        if(Configuracion.usa_p88_login_rack()) {
            cerrarSesion.setVisible(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                cerrarSesion.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            } else {
                cerrarSesion.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            cerrarSesion.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    alertaCerrarSesionUsuario();
                    return true;
                }
            });
        }

        if(Configuracion.usa_p88_login_rack() && UsuarioSesion.get().isLogged()) {
            cerrarSesion.setVisible(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                cerrarSesion.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            } else {
                cerrarSesion.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            cerrarSesion.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    alertaCerrarSesionUsuario();
                    return true;
                }
            });
        }

        // This listener is attached whatever the configuration; whether the user can reach it
        // depends on the visibility set above.
        cerrarSesion.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                alertaCerrarSesionUsuario();
                return true;
            }
        });

        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * The home button goes to the drawer toggle and also closes the multirack drawer if it is
     * open. Any other item that reaches this method toggles the multirack drawer, closing the rack
     * drawer when it opens. The logout item's own listener returns true, which consumes the click
     * before it gets here.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("FLL RackND", " onOptionsItemSelected");

        if (item.getItemId() == android.R.id.home) {
            rackDrawerToggle.onOptionsItemSelected(item);

            if (rackDrawerLayout.isDrawerOpen(multirackList)) {
                rackDrawerLayout.closeDrawer(multirackList);
            }

            return true;
        } else {
            if (rackDrawerLayout.isDrawerOpen(multirackList)) {
                rackDrawerLayout.closeDrawer(multirackList);
            }
            else {
                rackDrawerLayout.openDrawer(multirackList);
                if(rackDrawerLayout.isDrawerOpen(layoutLista)) {
                    rackDrawerLayout.closeDrawer(layoutLista);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * From Jelly Bean MR2 the icon is made transparent and the title hidden. Older versions keep
     * the title enabled but paint the platform title and subtitle text transparent, finding those
     * views by their system id name.
     */
    private void prepararActionBar(){
        Log.d("FLL RackND", " prepararActionBar");
        actionBar = getActionBar();
        if(actionBar!=null){
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
                actionBar.setDisplayShowTitleEnabled(false);
            }else{
                actionBar.setDisplayShowTitleEnabled(true);
                int idTitle = getResources().getIdentifier("action_bar_title", "id", "android");
                int idSubtitle = getResources().getIdentifier("action_bar_subtitle", "id", "android");
                TextView tvTitle = findViewById(idTitle);
                TextView tvSubtitle = findViewById(idSubtitle);
                tvTitle.setTextColor(Color.TRANSPARENT);
                tvSubtitle.setTextColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * Builds the rack drawer. titulos indices are fixed per action (0 editions through 5
     * policies), while list positions shift when optional entries are left out. Because the header
     * view occupies position 0, editions is always position 1 and my editions is always position
     * 2.
     */
    private void rackOpciones() {
        Configuracion.d("rackOpciones");
        rackDrawerLayout = findViewById(R.id.drawer_layout);

        layoutLista = findViewById(R.id.layout_lista);
        Configuracion.d("layoutLista {0}", layoutLista);

        footerMenu = findViewById(R.id.footer_publish88);
        // When the logo is turned off, the image is cleared but the view stays, so its click and
        // long-click handlers still exist.
        if(!Configuracion.muestraLogoPublishRack()) {
            footerMenu.setImageDrawable(null);
        }

        titulos = getResources().getStringArray(R.array.strings_botones);
        Configuracion.d("titulos {0}", Arrays.toString(titulos));

        rackList = findViewById(R.id.lista);
        Configuracion.d("rackList {0}", rackList);

        if(Configuracion.white_theme()) {
            rackList.setBackgroundColor(Color.WHITE);
        }
        // The header is added before setAdapter, which older ListView versions require.
        rackList.addHeaderView(headerMenu);

        rackDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        rackDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow_rotate, Gravity.END);

        // With a transparent scrim, the content under an open drawer is not dimmed.
        rackDrawerLayout.setScrimColor(Color.TRANSPARENT);
        ArrayList<RackNDItems> listaRackND = new ArrayList<>();
        listaRackND.add(new RackNDItems(titulos[0], R.drawable.ediciones, new Runnable() {
            @Override
            public void run() {
                mostrarEdiciones();
            }
        }));
        listaRackND.add(new RackNDItems(titulos[1], R.drawable.mis_ediciones, new Runnable() {
            @Override
            public void run() {
                mostrarMisEdiciones();
            }
        }));
        if(Configuracion.mostrar_contacto_contacto()) {
            listaRackND.add(new RackNDItems(titulos[2], R.drawable.ico_contacto, new Runnable() {
                @Override
                public void run() {
                    contactoMail();
                }
            }));
        }
        if(Configuracion.mostrar_contacto_ayuda()) {
            listaRackND.add(new RackNDItems(titulos[3], R.drawable.ico_ayuda, new Runnable() {
                @Override
                public void run() {
                    ayuda();
                }
            }));
        }
        if(Configuracion.mostrar_contacto_faq()) {
            listaRackND.add(new RackNDItems(titulos[4], R.drawable.ico_faq, new Runnable() {
                @Override
                public void run() {
                    faq();
                }
            }));
        }
        if(Configuracion.mostrar_contacto_politicas()) {
            listaRackND.add(new RackNDItems(titulos[5], R.drawable.ico_privacidad, new Runnable() {
                @Override
                public void run() {
                    politicas();
                }
            }));
        }
        RackNDAdapter adaptadorRack = new RackNDAdapter(this, listaRackND);
        rackList.setAdapter(adaptadorRack);
        // The toggle's open and close callbacks are empty; it is used only to drive the home
        // indicator and forward home presses.
        rackDrawerToggle = new ActionBarDrawerToggle(this, rackDrawerLayout, R.string.app_name, R.string.app_name) {
            public void onDrawerOpened(View drawerView) {
            }

            public void onDrawerClosed(View view) {
            }
        };
        rackDrawerLayout.addDrawerListener(rackDrawerToggle);
        // Requires rackList, footerMenu and headerMenu to be assigned already, since it installs
        // listeners on all three.
        clickListeners();
    }

    /**
     * Runs TaskColocarMultirack with arrayHeaders and multiNavItems. Its onPostExecute runs on the
     * main thread after the base class handling, copies the result, paints the header, schedules
     * the button and then attaches the adapter and click handling.
     */
    private void multirackOpciones() {
        Log.d("FLL RackND", " multirackOpciones");
        multirackList = findViewById(R.id.multirack);
        if(Configuracion.white_theme()) {
            multirackList.setBackgroundColor(Color.WHITE);
        }
        multiNavItems = new ArrayList<>();

        new TaskColocarMultirack(arrayHeaders, multiNavItems) {
            @Override
            protected void onPostExecute(List<EdicionMultirack> result) {
                Log.d("FLL TaskColocarMult", "onPostExecute Override");
                super.onPostExecute(result);
                listaMultiClick = new ArrayList<>(result);

                // colocarHeader reaches dialogoRack, which reads listaMultiClick, so the copy has
                // to be made before this call.
                colocarHeader();
                colocarBotonMultirack();

                multiRackAdapter = new RackMultirackAdapter(RackND.this, multiNavItems);
                multirackList.setAdapter(multiRackAdapter);
                multirackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Tapping the entry that is already selected only closes the drawer. Any
                        // other position posts the change first, then saves it, then repaints the
                        // header for that position.
                        if (Configuracion.getPreferenciaInt(R.integer.multirack_actual, 0) == position) {
                            cerrarDrawerMultirack();
                        } else {
                            NotifyDataChange.postNotification("CAMBIO_MULTIRACK", listaMultiClick.get(position));
                            Configuracion.setPreferenciaInt(R.integer.multirack_actual, position);

                            if (actionBar != null) {
                                actionBar.setBackgroundDrawable(headerMultirack(position));
                                // On Jelly Bean MR1 and older the title stays visible, so it is
                                // set to the entry's title there.
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    actionBar.setTitle(multiNavItems.get(position).getTitulo());
                                }
                            }
                            cerrarDrawerMultirack();
                            // When getAjustePortadas reports 0, verificarConteo is called again
                            // after the switch.
                            if (QuitarAnimBotonMultiRack.getAjustePortadas() == 0) {
                                QuitarAnimBotonMultiRack.verificarConteo();
                            }
                        }
                    }
                });
            }
        }.execute();
    }

    /**
     * Shows the progress spinner right away, then after one second reveals the multirack button
     * and unlocks its drawer. This happens only when there is more than one entry and multirack is
     * enabled.
     */
    private void colocarBotonMultirack() {
        Log.d("FLL RackND", " colocarBotonMultirack");
        animarBotonMultirack();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if ((multiNavItems.size() > 1) && Configuracion.tiene_multirack()) {
                    if (botonMultirack != null) {
                        botonMultirack.setVisible(true);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            botonMultirack.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                        } else {
                            botonMultirack.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        }
                    }
                    rackDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, multirackList);
                    QuitarAnimBotonMultiRack.verificarConteo();
                }
            }
        }, 1000);
    }

    /**
     * Posting to the main looper lets any thread call this. It replaces the button with a progress
     * view and locks the drawer, only under the same entry-count and configuration conditions used
     * to show the button.
     */
    public void animarBotonMultirack() {
        Log.d("FLL RackND", " animarBotonMultirack");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((botonMultirack != null) && (multiNavItems.size() > 1) && Configuracion.tiene_multirack()) {
                    botonMultirack.setActionView(R.layout.action_bar_progress);
                    rackDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, multirackList);
                }
            }
        });
    }

    /**
     * Reverses animarBotonMultirack on the main thread: it removes the progress view, unlocks the
     * drawer and resets the finished-covers counter to 0.
     */
    public void detenerBotonMultirack() {
        Log.d("FLL RackND", " detenerBotonMultirack");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if ((botonMultirack != null) && (multiNavItems.size() > 1) && Configuracion.tiene_multirack()) {
                    botonMultirack.setActionView(null);
                    rackDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, multirackList);
                    QuitarAnimBotonMultiRack.setPortadasTerminadas(0);
                }
            }
        });
    }

    /**
     * Rack list positions include the header at 0. Each item runs its own action, and only
     * positions 1 and 2 take part in the selection highlight.
     */
    private void clickListeners() {
        Log.d("FLL RackND", " clickListeners");
        rackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RackNDItems itemRack = (RackNDItems) parent.getItemAtPosition(position);

                if (itemRack.getAccion() != null) {
                    itemRack.getAccion().run();
                }

                // Positions above 2 open other screens or apps, so the current highlight is left
                // as it is.
                if (position > 2) {
                    return;
                }

                // Example: tapping position 2 paints child 2 with the selected colour and makes
                // child 1 transparent.
                for (int i = 1; i <= 2; i++) {
                    if (position == i) {
                        parent.getChildAt(i).setBackgroundColor(Configuracion.white_theme() ? Color.LTGRAY : getResources().getColor(R.color.btn_rack_regular));
                    } else {
                        parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                    }
                }
            }
        });

        // The base context is not an activity, which is why NEW_TASK is needed. Returning false
        // leaves the long press unconsumed, so the click listener can also run on release.
        footerMenu.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(getBaseContext(), ActividadDeFragmento.class);
                intent.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoTestMode.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getBaseContext().startActivity(intent);
                Analytics.evento("Rack", "long-click", "modo-test", 0);
                cerrarDrawer();
                return false;
            }
        });

        footerMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cerrarDrawer();
            }
        });

        // Tapping the drawer header opens the store page for rating.
        headerMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calificarApp();
            }
        });
    }

    private void calificarApp() {
        Log.d("FLL RackND", " calificarApp");
        // The market URI uses this app's package name. If no store app can handle it, the
        // exception is logged, and the drawer closes either way.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        cerrarDrawer();
    }


    /**
     * Paints the header for the saved position at once. After 1.5 seconds it highlights the
     * checked rack row, a light or dark grey depending on the theme. If no row is checked or that
     * child is not laid out, getChildAt gives null and the resulting exception is caught.
     */
    private void colocarHeader() {
        Log.d("FLL RackND", " colocarHeader");
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(headerMultirack(multirackAnterior));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (Configuracion.white_theme()) {
                            rackList.getChildAt(rackList.getCheckedItemPosition()).setBackgroundColor(Color.LTGRAY);
                        } else {
                            rackList.getChildAt(rackList.getCheckedItemPosition()).setBackgroundColor(Color.DKGRAY);
                        }
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            actionBar.setTitle(Configuracion.app_name());
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            }, 1500);
        }
    }

    /**
     * A new fragment is created on every call, so switching back discards the previous fragment's
     * state; 1 is the list position of this entry.
     */
    private void mostrarEdiciones() {
        fragmentosRack = new FragmentoEdiciones();
        fragmento_misediciones = false;
        fragmento_ediciones = true;
        Analytics.evento("Rack", "click", "ediciones", 0);
        animarFragmentoRack(1);
    }

    /**
     * Same as mostrarEdiciones, but for the my-editions fragment at list position 2.
     */
    private void mostrarMisEdiciones() {
        fragmentosRack = new FragmentoMisEdiciones();
        fragmento_misediciones = true;
        fragmento_ediciones = false;
        Analytics.evento("Rack", "click", "mis-ediciones", 0);
        animarFragmentoRack(2);
    }

    /**
     * Replaces the content, then checks and scrolls to the given list position. Because of the
     * header offset, the subtitle uses titulos[position - 1]: position 1 gives titulos[0] and
     * position 2 gives titulos[1].
     */
    private void animarFragmentoRack(int position) {
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragmentosRack).commit();
        rackList.setItemChecked(position, true);
        rackList.setSelection(position);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            actionBar.setSubtitle(titulos[position - 1]);
        }
        cerrarDrawer();
    }

    /**
     * The 250 ms delay lets the tap feedback show before the rack drawer closes.
     */
    private void cerrarDrawer() {
        Log.d("FLL RackND", " cerrarDrawer");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rackDrawerLayout.closeDrawer(layoutLista);
            }
        }, 250);
    }

    private void cerrarDrawerMultirack() {
        Log.d("FLL RackND", " cerrarDrawerMultirack");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rackDrawerLayout.closeDrawer(multirackList);
            }
        }, 250);
    }


    protected void onStart() {
        Log.d("FLL RackND", " onStart");
        super.onStart();
        // Analytics is started here and stopped in onStop, so the session covers the visible
        // lifetime.
        Analytics.iniciar(this);
    }


    /**
     * The first resume plays the entry animation, and later resumes play the mirrored return
     * animation.
     */
    protected void onResume() {
        Log.d("FLL RackND", " onResume");
        super.onResume();
        if (traslacionInicial) {
            overridePendingTransition(R.anim.transicion_mover_derecha, R.anim.transicion_empujar_izquierda);
            traslacionInicial = false;
        } else {
            overridePendingTransition(R.anim.transicion_mover_izquierda, R.anim.transicion_empujar_derecha);
        }

        // The entitlements helper is started on every resume, not just once.
        Entitlements helper  = Entitlements.getEntitlements();
        helper.startHelper(this);
    }

    protected void onPause() {
        super.onPause();
    }


    protected void onStop() {
        super.onStop();
        Analytics.parar(this);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static instance keeps other code from reaching a destroyed activity;
        // temporary share files are deleted at the same time.
        inst = null;
        Almacenamiento.eliminarArchivosCompartir();
    }


    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // When the key is missing, the current value is kept as the default.
        traslacionInicial = savedInstanceState.getBoolean(TRASLACION_INICIAL, traslacionInicial);
        super.onRestoreInstanceState(savedInstanceState);
    }


    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(TRASLACION_INICIAL, traslacionInicial);
        super.onSaveInstanceState(outState);
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI narrows the chooser to email apps. The address comes
     * from configuration, the subject is the app name plus " Android" and the body is "App " plus
     * the app name.
     */
    private void contactoMail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String emailContactoAPP = Configuracion.mail_contacto();
        String[] emailDirecciones = new String[]{emailContactoAPP};
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, emailDirecciones);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, Configuracion.app_name().concat(" Android"));
        emailIntent.putExtra(Intent.EXTRA_TEXT, "App " + Configuracion.app_name());
        startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.enviar_email)));
        overridePendingTransition(R.anim.transicion_mover_derecha, R.anim.transicion_empujar_izquierda);
        Analytics.evento("Rack", "click", "contacto", 0);
    }

    /**
     * ayuda, faq and politicas each start their screen with NEW_TASK and CLEAR_TOP and log a click
     * event.
     */
    private void ayuda() {
        Intent intentAyuda = new Intent(this, ContactoAyuda.class);
        intentAyuda.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentAyuda);
        Analytics.evento("Rack", "click", "ayuda", 0);
    }

    private void faq() {
        Intent intentFaq = new Intent(this, ContactoFaq.class);
        intentFaq.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentFaq);
        Analytics.evento("Rack", "click", "faq", 0);
    }

    private void politicas() {
        Intent intentPoliticas = new Intent(this, ContactoPoliticas.class);
        intentPoliticas.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentPoliticas);
        Analytics.evento("Rack", "click", "politicas", 0);
    }

    /**
     * Back closes whichever drawers are open. With none open, the first press shows a toast and
     * records the time, and a press within 3000 ms of it exits. Example: a toast at t=10000 then a
     * press at t=12000 exits, because 10000 is not below 9000, while a press at t=14000 shows the
     * toast again. Back is always consumed here.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("FLL RackND", " onKeyDown");
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(rackDrawerLayout.isDrawerOpen(layoutLista)){
                rackDrawerLayout.closeDrawer(layoutLista);
            }
            if(rackDrawerLayout.isDrawerOpen(multirackList)){
                rackDrawerLayout.closeDrawer(multirackList);
            }
            if(!rackDrawerLayout.isDrawerOpen(layoutLista) && !rackDrawerLayout.isDrawerOpen(multirackList)) {
                if (timerSalir < (System.currentTimeMillis() - 3000)) {
                    toastSalir = Toast.makeText(this, R.string.atras_salir, Toast.LENGTH_SHORT);
                    toastSalir.setDuration(Toast.LENGTH_SHORT);
                    toastSalir.show();
                    timerSalir = System.currentTimeMillis();
                } else {
                    if (toastSalir != null) {
                        toastSalir.cancel();
                        // The multirack spinner is stopped before finishing so the drawer lock and
                        // counter are reset.
                        detenerBotonMultirack();
                        finish();
                    }
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Also triggers the loading dialog for the position. The target size is the screen width by
     * the theme's action bar height in pixels, falling back to the current bar height when the
     * attribute is missing.
     */
    private Drawable headerMultirack(int position) {
        Log.d("FLL RackND", " headerMultirack");
        dialogoRack(position);
        int width = Configuracion.tamanoPantalla(this).x;
        TypedValue typedValue = new TypedValue();
        int actionBarHeight;
        if(getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            actionBarHeight=TypedValue.complexToDimensionPixelSize(typedValue.data,getResources().getDisplayMetrics());
        } else {
            actionBarHeight = actionBar.getHeight();
        }


        Drawable drawable;
        Bitmap imagenOriginal = null;
        try {
            // The downloaded header is used only when headers exist, the file at this position is
            // readable and multirack is on; otherwise the bundled bar image is decoded.
            if ((!arrayHeaders.isEmpty()) && arrayHeaders.get(position).canRead() && Configuracion.tiene_multirack()){
                imagenOriginal = BitmapFactory.decodeFile(arrayHeaders.get(position).getAbsolutePath());
            } else {
                imagenOriginal = BitmapFactory.decodeResource(getResources(), R.drawable.barra_publicacion);
            }
            Bitmap imagen = Bitmaps.scaleCropToFit(imagenOriginal, width, actionBarHeight);

            drawable = new BitmapDrawable(getResources(), imagen);
            // The original is recycled only when scaling produced a different bitmap, since
            // recycling the same object would free the bitmap the drawable shows.
            if (imagen != imagenOriginal) imagenOriginal.recycle();
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.barra_publicacion, null);
        }

        return drawable;
    }

    /**
     * The loading message gets the entry's name appended only when there is more than one entry.
     * The dialog appears only while the editions fragment is shown, and when it ends the multirack
     * spinner is started again. A null list is caught and skips the dialog.
     */
    private void dialogoRack(final int position) {
        Log.d("FLL RackND", " dialogoRack");
        try {
            String cargando;
            if (listaMultiClick.size() > 1) {
                cargando = Configuracion.getString(R.string.cargando_portadas).concat(listaMultiClick.get(position).nombre);
            } else {
                cargando = Configuracion.getString(R.string.cargando_portadas);
            }
            if (fragmento_ediciones) {
                new CustomDialog(RackND.this, null, cargando, 2) {
                    @Override
                    protected void onPostExecute(Void result) {
                        super.onPostExecute(result);
                        animarBotonMultirack();
                    }
                }.execute();
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Returns at once if the user asked not to be warned. Otherwise it shows a non-cancelable
     * alert with a checkbox, and the opt-out is stored in the private "RackND" preferences only
     * when the box is checked on accept.
     */
    private void alertaConexionMovil() {
        Log.d("FLL RackND", " alertaConexionMovil");
        if (getAlertaInternetMovil()) {
            return;
        }
        final CheckBox noMostrar = new CheckBox(this);
        noMostrar.setText(Configuracion.getString(R.string.no_mostrar_alerta_internet_movil));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(Configuracion.getString(R.string.alerta));
        builder.setMessage(Configuracion.getString(R.string.conexion_mobile));
        builder.setCancelable(false);
        builder.setView(noMostrar);
        builder.setPositiveButton(Configuracion.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (noMostrar.isChecked()) {
                    SharedPreferences prefs = getBaseContext().getSharedPreferences("RackND", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(Configuracion.getString(R.string.no_alerta_internet_movil), true);
                    editor.apply();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Reads the same preference key the checkbox writes; it defaults to false, so the warning
     * shows until opted out.
     */
    private boolean getAlertaInternetMovil() {
        Log.d("FLL RackND", " getAlertaInternetMovil");
        SharedPreferences prefs = getBaseContext().getSharedPreferences("RackND", Context.MODE_PRIVATE);
        return prefs.getBoolean(Configuracion.getString(R.string.no_alerta_internet_movil), false);
    }

    /**
     * Asks for confirmation first; only the accept button goes on to cerrarSesionUsuario, and
     * cancel just dismisses the dialog.
     */
    private void alertaCerrarSesionUsuario() {
        Log.d("FLL RackND", " alertaCerrarSesionUsuario");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(Configuracion.getString(R.string.alerta));
        builder.setMessage(Configuracion.getString(R.string.pregunta_cerrar_sesion));
        builder.setCancelable(false);
        builder.setPositiveButton(Configuracion.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cerrarSesionUsuario();
            }
        });
        builder.setNegativeButton(Configuracion.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.create().show();
    }

    private void cerrarSesionUsuario() {
        Log.d("FLL RackND", " cerrarSesionUsuario");

        // The subscription flag is cleared in every case, even when the login branch below does
        // not run.
        Configuracion.setPreferenciaBoolean(R.bool.suscripcion_vigente_ok, false);

        // The full logout runs only when rack login is in use and a user is logged in. It clears
        // the in-memory session, deletes the stored login JSON, blanks the saved email and
        // password and then relaunches the app.
        if(Configuracion.usa_p88_login_rack() && UsuarioSesion.get().isLogged()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(RackND.this, R.string.cerrando_sesion, Toast.LENGTH_LONG).show();
                }
            });

            UsuarioSesion.get().setId(0);
            UsuarioSesion.get().setName("");
            UsuarioSesion.get().setToken("");
            UsuarioSesion.get().setUsuarioAudiencias(new ArrayList<>());
            UsuarioSesion.get().setLogged(false);

            try {
                File archivoLogin = TaskVerificarLogin.archivoJsonLogin();
                if (archivoLogin.exists()) {
                    FileUtils.forceDelete(archivoLogin);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            Configuracion.setPreferenciaString(R.string.email_p88_login, "");
            Configuracion.setPreferenciaString(R.string.password_p88_login, "");

            Context context = this.getApplicationContext();
            String packageName = Configuracion.packageName();
            // The app's launch intent with CLEAR_TOP restarts from the entry screen. If no launch
            // intent is found, this activity stays open.
            Intent mStartActivity = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (mStartActivity != null) {
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mStartActivity);
                finish();
            }
        }

    }

    /**
     * The permission is requested only if it has not been granted yet; when it already is, the
     * editions are refreshed immediately.
     */
    private void permisoAlmcenamiento() {
        final String[] PERMISOS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { //Verifica si ya se aprobo el permiso
                requestPermissions(PERMISOS, REQUEST_WRITE_EXTERNAL_STORAGE);
            }
            else {
                actualizarEdiciones();
            }

        }
    }

    /**
     * An empty result array, which happens when the request is interrupted, is treated as a
     * denial. The refresh runs in either case, after the medium duration resource delay.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Configuracion.setPermisoDeAlmacenamiento(true);
            }
            else {
                Configuracion.setPermisoDeAlmacenamiento(false);
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    actualizarEdiciones();
                }
            }, Configuracion.getInt(R.integer.duracion_media));
        }
    }

    /**
     * Acts only while the current fragment is FragmentoEdiciones: it rebuilds that fragment's
     * view, then fetches stickers for the current publication id.
     */
    private void actualizarEdiciones() {
        Log.d("FLL RackND", " actualizarEdiciones");
        if(fragmentosRack instanceof FragmentoEdiciones) {
            ((FragmentoEdiciones) fragmentosRack).colocarVista();
            new TaskObtenerStickers(Configuracion.getIdRevista(), true).execute();
        }
    }

    /**
     * The social buttons may be absent from the layout, so each one gets a listener only when it
     * is found.
     */
    private void redesSociales() {

        ImageView twitter = this.findViewById(R.id.boton_twitter);
        if(twitter!=null){
            twitter.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    abrirTwitter();
                }
            });
        }
        
        ImageView facebook = this.findViewById(R.id.boton_facebook);
        if(facebook!=null) {
            facebook.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    abrirFacebook();
                }
            });
        }

        ImageView url = this.findViewById(R.id.boton_website);
        if(url!=null) {
            url.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    abrirWebsite();
                }
            });
        }
    }

    /**
     * Opens the configured URL inside the app through the web fragment host, passing the URL under
     * the "FragmentoWeb.URL" extra.
     */
    private void abrirTwitter() {
        Intent intent = new Intent(this, ActividadDeFragmento.class);
        intent.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoWeb.class);
        intent.putExtra("FragmentoWeb.URL", Configuracion.urlTwitter());
        startActivity(intent);
        Analytics.evento("Rack", "click", "twitter", 0);
    }

    /**
     * Same as abrirTwitter but with the configured Facebook URL.
     */
    private void abrirFacebook() {
        Intent intent = new Intent(this, ActividadDeFragmento.class);
        intent.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoWeb.class);
        intent.putExtra("FragmentoWeb.URL", Configuracion.urlFacebook());
        startActivity(intent);
        Analytics.evento("Rack", "click", "facebook", 0);
    }

    /**
     * Same pattern, using the contact website URL.
     */
    private void abrirWebsite() {
        Intent intent = new Intent(this, ActividadDeFragmento.class);
        intent.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoWeb.class);
        intent.putExtra("FragmentoWeb.URL", Configuracion.urlContactoWebsite());
        startActivity(intent);
        Analytics.evento("Rack", "click", "facebook", 0);
    }
}
