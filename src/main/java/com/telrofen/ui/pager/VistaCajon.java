/*
 * Shows the pages of one drawer of a document as stacked child views, one view-height apart, and
 * moves between them by scrolling this view vertically. The constructor loads the drawer's pages
 * from the database and notes whether any page has scrolling content and whether the effect is an
 * opposite tray. It then builds the children. Those two flags and the landscape flag decide
 * whether only one page view is built and whether flings may change page. A vertical fling, fed to
 * the gesture detector from both touch hooks, animates the scroll to the neighbouring page and
 * informs the hosting VistaDocumento. A lock overlay covers the drawer while the action-point
 * check fails, and a fling then starts a purchase.
 */
package com.telrofen.ui.pager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.entitlements.TaskPermisos;
import com.telrofen.ui.Ocultable;
import com.telrofen.ui.OverlayCajonBloqueado;
import com.telrofen.utils.Callback;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public class VistaCajon extends ViewGroup implements Ocultable {
    public static final String OVERLAY_TAG = "OVERLAY_TAG";

    /**
     * <p>Solución para saltarse el scroll si hay una página con zoom</p>
     */
    public static boolean paginaEnZoom = false;

    private boolean tieneOppositeTray;
    /**
     * Set to true in setCajon when any page holds a SCROLL or SLIDER element; then only the first
     * page view is built, and gotoPage and flings are ignored.
     */
    private boolean tieneScroll = false;
    private GestureDetector swipeDetector;
    private boolean mostrando;
    private BigDecimal cajon;
    /**
     * Index of the current page, compared with the children's view ids; it starts at 0, or at 1 in
     * landscape with an opposite tray.
     */
    private int pagina;
    private List<Pagina> paginas;
    private Documento documento;
    private Efecto efecto;
    /**
     * Read at construction and refreshed in onConfigurationChanged; together with
     * tieneOppositeTray it decides which single page is shown.
     */
    private boolean enLandscape;

    public VistaCajon(Context context) {
        super(context);
    }

    /**
     * The fields must be set before setCajon runs, because that call and actualizar read
     * documento, efecto, enLandscape and tieneOppositeTray.
     */
    public VistaCajon(Context context, Documento documento, BigDecimal cajon, Efecto efecto) {
        super(context);
        swipeDetector = new GestureDetector(context, new GestureListener());
        this.documento = documento;
        this.efecto = efecto;
        enLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        tieneOppositeTray = efecto.tipo() == Efecto.TipoEfecto.OPPOSITE_TRAY;
        setCajon(cajon);
    }

    private void setCajon(BigDecimal cajon) {
        this.cajon = cajon;
        paginas = Database.paginasDeCajonEnDocumento(documento.idDocumento, cajon);

        //Verificar si tiene scroll
        final EnumSet set = EnumSet.of(Elemento.TipoElemento.SCROLL, Elemento.TipoElemento.SLIDER);
        for (Pagina p : paginas) {
            DatabaseUtils.iterarCollecion(p.elementos, new Callback<Elemento>() {
                @Override
                public void callback(Elemento e) {
                    if (set.contains(e.tipo())) {
                        tieneScroll = true;
                    }
                }
            });
        }

        // In landscape with an opposite tray, the shown page is the next one, so the index is
        // moved ahead by one to match the page that actualizar picks.
        if (enLandscape && tieneOppositeTray) {
            pagina++;
        }

        actualizar();
    }

    /**
     * Adds the lock overlay once, finding it again by its tag, when the action-point check fails
     * for this document and its privacy, and removes it when the check passes; repeated calls
     * never stack overlays.
     */
    private void overlay() {
        View v = findViewWithTag(OVERLAY_TAG);

        if (TaskPermisos.EjecutarActionPoint(documento.getId(), esPrivado())) {
            if (v != null) {
                removeView(v);
            }
        } else {
            if (v == null) {
                v = new OverlayCajonBloqueado(getContext(), documento, "");
                v.setTag(OVERLAY_TAG);
                addView(v);
            }
        }
    }

    public BigDecimal getCajon() {
        return cajon;
    }

    private void actualizar() {
        // removeAllViews also drops the overlay, so overlay() runs at the end to add it back when
        // needed.
        removeAllViews();

        if (tieneOppositeTray) {
            Collections.sort(paginas);
        }

        for (int i = 0; i < paginas.size(); i++) {
            Pagina p = paginas.get(i);

            // In landscape with an opposite tray, the first view shows the following page instead;
            // for example, with 3 sorted pages it shows paginas[1], and the loop stops after that
            // one view.
            if (tieneOppositeTray && enLandscape && i + 1 < paginas.size()) {
                p = paginas.get(i + 1);
            }

            VistaPagina vp = new VistaPagina(getContext(), esPrivado());
            vp.setPagina(p, efecto);
            // The view id doubles as the page index that onLayout uses for position and that
            // ajustarPaginas matches against pagina.
            vp.setId(i);
            addView(vp);

            if (tieneScroll || (tieneOppositeTray && enLandscape)) {
                break;
            }
        }

        overlay();
    }

    private List<View> getChildren() {
        List<View> children = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            children.add(getChildAt(i));
        }
        return children;
    }

    /**
     * Places each page view one full view height below the previous one by its id, so with a
     * height of 800 the view with id 2 starts 1600 down; the overlay is laid out over a single
     * page area at the origin.
     */
    @Override
    protected void onLayout(boolean cambiado, int izquierda, int arriba, int derecha, int abajo) {
        int altoPagina = getHeight(),
                anchoTotal = getWidth();
        for (View v : getChildren()) {
            if (v instanceof VistaPagina) {
                int posY = altoPagina * v.getId();
                v.layout(0, arriba + posY, anchoTotal, posY + abajo);
            }
            if (v instanceof OverlayCajonBloqueado) {
                v.layout(0, 0, anchoTotal, altoPagina);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        // Page views may measure up to 10000 pixels in each direction, while the overlay gets the
        // same specs as this view.
        int grandeWidthSpec = MeasureSpec.makeMeasureSpec(10000, MeasureSpec.AT_MOST);
        int grandeHeightSpec = MeasureSpec.makeMeasureSpec(10000, MeasureSpec.AT_MOST);

        // La vista que debe obtener todo el tamaño
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof OverlayCajonBloqueado) {
                v.measure(widthMeasureSpec, heightMeasureSpec);
            } else {
                v.measure(grandeWidthSpec, grandeHeightSpec);
            }
        }
    }


    /**
     * Shows the child whose id equals pagina and hides the others; with an opposite tray, the
     * first Ocultable child is shown and the loop stops there, leaving any later children
     * unchanged.
     */
    private void ajustarPaginas() {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof Ocultable) {
                Ocultable o = (Ocultable) v;

                if (v.getId() == pagina) {
                    o.mostrar();
                } else {
                    o.ocultar();
                }

                if (tieneOppositeTray) {
                    o.mostrar();
                    break;
                }
            }
        }
    }


    /**
     * Ignored for drawers with scrolling content, and for an index past the last page: with 3
     * pages, gotoPage(3) does nothing, while gotoPage(2) scrolls to twice the view height.
     */
    public void gotoPage(int page) {
        if (tieneScroll) {
            return;
        }

        if (page < paginas.size()) {
            pagina = page;
            scrollTo(0, getHeight() * page);
            ajustarPaginas();
        }
    }

    @Override
    public void mostrar() {
        // Guarded by mostrando, so repeated calls do nothing until ocultar has run.
        if (mostrando) {
            return;
        }

        mostrando = true;
        ajustarPaginas();

        overlay();
    }

    @Override
    public void ocultar() {
        if (!mostrando) {
            return;
        }

        mostrando = false;
        // Hiding resets to the first page and the scroll origin, so the next mostrar starts from
        // page 0.
        pagina = 0;
        scrollTo(0, 0);

        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof Ocultable) {
                ((Ocultable) v).ocultar();
            }
        }
    }

    /**
     * Set while a page animation runs, so further flings are refused until onAnimationEnd clears
     * it.
     */
    private boolean animando = false;

    /**
     * Controla el swipe vertical entre páginas
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Target of the animator's "animado" property, which ObjectAnimator writes through
         * setAnimado; the actual scrolling happens in the update listener.
         */
        private int animado;

        public int getAnimado() {
            return animado;
        }

        public void setAnimado(int val) {
            animado = val;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, final float velocityY) {
            if (animando || tieneScroll || paginaEnZoom || tieneOppositeTray) {
                return false;
            }

            // Only fast flings count: below -700 (upward, to the next page) or above 600
            // (downward, to the previous page) pixels per second.
            if (velocityY < -700 || velocityY > 600) {
                if (TaskPermisos.EjecutarActionPoint(documento.getId(), esPrivado())) {
                    if (activarFling(velocityY)) {
                        return true;
                    }
                } else {
                    // necesitamos el producto de esta edicion
                    String producto = "";
                    // Without access, the document's product is looked up and a purchase is
                    // started; if the callback grants entry, the same fling is replayed and
                    // overlay() removes the lock.
                    try {
                        producto = Database.productoDeDocumento(documento.getId());
                        Entitlements.getEntitlements().comprar(producto, new Callback<Entitlements.Acceso>() {
                            @Override
                            public void callback(Entitlements.Acceso acceso) {
                                if (acceso.puedeEntrar) {
                                    activarFling(velocityY);
                                    overlay();
                                }
                            }
                        });
                    } catch (SQLException exception) {
                        Configuracion.v("Error obtener portada {0}", exception.getLocalizedMessage());
                    }
                }
            }
            // Also returns false after a purchase starts, or when the fling would go past the
            // first or last page.
            return false;
        }

        private boolean activarFling(float velocityY) {
            // Picks the neighbouring page clamped to 0..size-1; at page 0 a downward fling gives
            // max(0, -1) = 0, which equals anterior, so nothing moves and false is returned.
            int anterior = pagina;
            int moverAPagina;
            if (velocityY > 0) {
                moverAPagina = Math.max(0, pagina - 1);
            } else {
                moverAPagina = Math.min(pagina + 1, paginas.size() - 1);
            }

            //Solo rebotar si es una página diferente
            if (moverAPagina != anterior) {
                animando = true;

                int altoHijo = getHeight();
                // pagina changes before the animation so that ajustarPaginas, run when the
                // animation ends, shows the new page.
                pagina = moverAPagina;

                // Animates from the old page's offset to the new one; with a height of 800, going
                // from page 1 to page 2 runs from 800 to 1600.
                ObjectAnimator anim = ObjectAnimator.ofInt(this, "animado", anterior * altoHijo, moverAPagina * altoHijo);
                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int val = (Integer) animation.getAnimatedValue();
                        scrollTo(0, val);
                    }
                });

                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animando = false;
                        ajustarPaginas();
                    }
                });

                anim.start();

                // The context must be a VistaDocumento; when the animation starts, it receives the
                // 1-based page number for analytics and the new Pagina, and its banners are
                // refreshed.
                VistaDocumento vd = ((VistaDocumento) getContext());

                vd.analyticsEventosPager(pagina + 1);
                vd.setPaginaCajon(paginas.get(pagina));
                vd.taskBanners();
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean consumed = super.onTouchEvent(event);
        // The detector sees events both here and while intercepting, so flings are noticed whether
        // or not a child handles the touch; the return values come from ViewGroup alone.
        swipeDetector.onTouchEvent(event);

        return consumed;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        //Permite detectar un gesto swipe
        swipeDetector.onTouchEvent(event);

        return super.onInterceptTouchEvent(event);
    }


    public static void setPaginaEnZoom(boolean enZoom) {
        paginaEnZoom = enZoom;
    }

    /**
     * True when any page of the drawer is private and false for an empty list; the result feeds
     * the access check and each page view.
     */
    public boolean esPrivado() {
        for (Pagina pag: paginas) {
            if (pag.privado) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Children are rebuilt for the new orientation; pages are shown again only if the
        // document's current drawer equals this one by BigDecimal compareTo, which ignores scale
        // (1.0 equals 1.00), or if this drawer has an opposite tray.
        enLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        actualizar();

        if (((VistaDocumento)getContext()).pagina.cajon.compareTo(cajon) == 0
            || tieneOppositeTray) {
            ajustarPaginas();
        }
    }
}
