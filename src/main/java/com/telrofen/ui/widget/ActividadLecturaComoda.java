/*
 * Shows a page's articles in a swipeable, tabbed reader. onCreate reads the document id and page
 * number from the intent extras, loads that page and keeps only its ACTION_POINT elements in a
 * static list, then builds the toolbar and the pager. The pager adapter creates one
 * FragmentoLecturaComoda per kept element and passes it the element's article id. The static list
 * is read directly by the adapter and by tieneElementos and is cleared in onDestroy, so it has to
 * be filled before setupPager runs.
 */
package com.telrofen.ui.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.nativo.R;
import com.telrofen.utils.Bitmaps;
import com.telrofen.utils.Callback;
import com.telrofen.utils.ParseHTML;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ActividadLecturaComoda extends AppCompatActivity {

    /**
     * Intent extra keys: the document id is read as a long and the page number as an int.
     */
    public final static String EXTRA_DOCUMENTO_ID = "EXTRA_DOCUMENTO_ID";
    public final static String EXTRA_NUMERO_PAGINA = "EXTRA_NUMERO_PAGINA";
    private ViewPager pager;
    /**
     * Static, so it is shared by every instance and by tieneElementos; each entry becomes one
     * pager page, in the order it was added.
     */
    private static List<Elemento> elementos = new ArrayList<>();
    public Pagina pagina;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.transicion_mover_derecha, R.anim.transicion_empujar_izquierda);
        setContentView(R.layout.layout_lectura_comoda);

        // With no extras, or when no page is found, the list is left as it is and the pager is
        // built over it, possibly with no pages.
        if ( getIntent().getExtras() != null ) {

            pagina = Database.paginaDocumento(getIntent().getExtras().getLong(EXTRA_DOCUMENTO_ID), getIntent().getExtras().getInt(EXTRA_NUMERO_PAGINA));

            if( pagina != null ) {
                // Only elements whose type maps to ACTION_POINT are appended; every other type is
                // ignored.
                DatabaseUtils.iterarCollecion(pagina.elementos, new Callback<Elemento>() {
                    @Override
                    public void callback(Elemento elemento) {
                        Elemento.TipoElemento tipoElemento = Elemento.TipoElemento.deTipo(elemento.tipoElemento);
                        switch (tipoElemento) {
                            case ACTION_POINT:
                                elementos.add(elemento);
                                break;
                        }
                    }
                });
            }
        }

        setupToolBar();
        setupPager();
    }

    private void setupToolBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar background is sized to the full screen width and the action bar height.
        int width = Configuracion.tamanoPantalla(this).x;
        int height;

        TypedValue tv = new TypedValue();
        // Uses the theme's actionBarSize when it resolves, otherwise the toolbar's height at this
        // moment.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            height = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        } else {
            height = toolbar.getHeight();
        }

        // The decoded drawable is scaled and cropped to width by height, and the scaled bitmap
        // becomes the background; the decoded original is recycled once scaling is done, unless it
        // already had that size and is itself the background.
        Bitmap original_image = BitmapFactory.decodeResource(getResources(), R.drawable.barra_publicacion);
        Bitmap new_image = Bitmaps.scaleCropToFit(original_image, width, height);

        // setBackground exists only from API 16, so earlier devices keep the layout's own
        // background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            toolbar.setBackground(new BitmapDrawable(getResources(), new_image));
        }

        if (new_image != original_image) original_image.recycle();

        // The support action bar exists only after setSupportActionBar above, which is why these
        // calls come after it.
        if ( getSupportActionBar() != null ) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }

    private void setupPager() {
        pager = findViewById(R.id.pager);
        // The adapter must be set before setupTabs, because setupWithViewPager takes the tab
        // titles from it.
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new PageChanger());
        setupTabs();


    }

    private void setupTabs() {

        // Tab titles come from PagerAdapter.getPageTitle; scrollable mode keeps many long titles
        // in one row.
        TabLayout tabs = findViewById(R.id.tabs);

        tabs.setTabTextColors(ContextCompat.getColorStateList(this, R.color.selector_tabs_lectura_comoda));
        tabs.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.textColorPrimary));
        tabs.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));

        tabs.setupWithViewPager(pager);

        Window window = this.getWindow();

        // On API 21 and above the window draws its own system bar backgrounds and drops
        // translucent status so the status and navigation bar colors below take effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
            window.setNavigationBarColor(ContextCompat.getColor(this, R.color.navigationBarColor));
        }

        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    /**
     * instantiateItem returns the fragment already held for an index or creates it through
     * getItem, so every page, visible or not, gets hacerGrande.
     */
    public void fragmentsTextoGrande() {
        PagerAdapter adapter = (PagerAdapter) pager.getAdapter();

        for ( int indice = 0; indice  < adapter.getCount(); indice++ ) {
            FragmentoLecturaComoda fragmento = (FragmentoLecturaComoda) adapter.instantiateItem(pager, indice);
            if ( fragmento != null ){
                fragmento.hacerGrande();
            }
        }
    }

    /**
     * Same loop as fragmentsTextoGrande, calling hacerChico instead.
     */
    public void fragmentsTextoChico() {
        PagerAdapter adapter = (PagerAdapter) pager.getAdapter();

        for ( int indice = 0; indice  < adapter.getCount(); indice++ ) {
            FragmentoLecturaComoda fragmento = (FragmentoLecturaComoda) adapter.instantiateItem(pager, indice);
            if ( fragmento != null ){
                fragmento.hacerChico();
            }
        }
    }

    /**
     * Static, so it reports on whatever the last loaded page left in the shared list; it returns
     * false after onDestroy has cleared it.
     */
    public static boolean tieneElementos() {
        return elementos != null && !elementos.isEmpty();
    }


    /**
     * Builds pages straight from the shared list by position, so the list must not change while
     * the pager shows it.
     */
    private class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Bundle args = new Bundle();
            // The fragment receives only the article id, under the "EXTRA_ARTICULO" key.
            args.putLong("EXTRA_ARTICULO", elementos.get(position).articulo.idArticulo);

            FragmentoLecturaComoda fragment = new FragmentoLecturaComoda();
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            return elementos.size();

        }

        @Override
        public CharSequence getPageTitle(int position) {

            try {
                // The title is fetched from the database on every call and its HTML turned into
                // plain text. Titles over 35 characters are cut to 32 plus "...": a 40-character
                // title becomes 35 characters. A missing article or a failed query falls back to
                // the 1-based position, e.g. "3" for position 2.
                Articulo articulo = DatabaseHelper.get(Articulo.class).queryForId(elementos.get(position).articulo.idArticulo);

                if (articulo != null) {
                    String title = ParseHTML.aTexto(articulo.title);
                    if (title.length() > 35) {
                        title = title.substring(0, 32).concat("...");
                    }

                    return title;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return String.valueOf(position + 1);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every page as removed on notifyDataSetChanged
            // and rebuild them all.
            return POSITION_NONE;
        }
    }


    /**
     * On every page change, walks the adapter from index 0 and calls detenerAudio on the first
     * non-null fragment it gets, then returns.
     */
    private class PageChanger extends ViewPager.SimpleOnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            PagerAdapter adapter = (PagerAdapter) pager.getAdapter();

            for ( int indice = 0; indice  < adapter.getCount(); indice++ ) {
                FragmentoLecturaComoda fragmento = (FragmentoLecturaComoda) adapter.instantiateItem(pager, indice);
                if ( fragmento != null ){
                    fragmento.detenerAudio();
                    return;
                }
            }

        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Emptying the shared static list makes tieneElementos return false and lets the next
        // instance start with no entries.
        if ( elementos != null ) {
            elementos.clear();
        }
    }
}
