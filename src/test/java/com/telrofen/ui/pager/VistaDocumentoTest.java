/*
 * Robolectric tests of the reader: opening an edition at a drawer, moving between drawers and
 * between pages inside a drawer, pinch zoom and pan, locked drawers, the toolbar menu, sharing,
 * landscape double pages, the cart and the back key. Views are found by a depth-first walk of the
 * view tree with a predicate. The current drawer is the VistaCajon whose left edge matches the
 * pager's scroll offset, and the current page is the VistaPagina whose top matches that drawer's
 * scrollY. The local esperar draws the window between polls, so scrolls and animations move
 * forward while a condition is awaited.
 */
package com.telrofen.ui.pager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.datos.modelo.Partida;
import com.telrofen.host.Anfitrion;
import com.telrofen.host.Ejemplar;
import com.telrofen.nativo.R;
import com.telrofen.ui.ActividadCarrito;
import com.telrofen.ui.ActividadDeFragmentoPF;
import com.telrofen.ui.OverlayCajonBloqueado;
import com.telrofen.ui.widget.FragmentoGaleria;
import com.telrofen.ui.widget.VistaSecciones;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VistaDocumentoTest {

    private final Anfitrion anfitrion = new Anfitrion();
    private VistaDocumento lector;
    private VistaDocumento.CustomViewPager pager;

    @Before
    public void servidor() {
        ServidorStub.iniciar();
        ServidorStub.reiniciar();
    }

    /**
     * Passing a null cajon opens the edition's default drawer; the tests that do so see "1 / 10"
     * and pager item 0. Opening succeeds only when the current page shows its full image within 30
     * seconds.
     */
    private void abrir(long id, String cajon) throws Exception {
        lector = Ejemplar.abrir(anfitrion, id, cajon);
        pager = buscar(lector.getWindow().getDecorView(), VistaDocumento.CustomViewPager.class::isInstance);
        assertTrue(esperar(() -> imagen(cajonActual()) != null, 30000));
    }


    /** Runs the app as Anfitrion does, drawing the screen between steps as a device draws its frames (scrolls and view animations advance when drawn). */
    private boolean esperar(BooleanSupplier condicion, long milisegundos) {
        // Each round lets Anfitrion poll for 100 ms and then draws one frame. The loop stops when
        // the condition holds, the deadline passes or no activity is on top, and the condition is
        // read once more so a late success still counts.
        long fin = System.currentTimeMillis() + milisegundos;
        while (!anfitrion.esperar(condicion, 100) && System.currentTimeMillis() < fin && anfitrion.arriba() != null) {
            View raiz = anfitrion.arriba().getWindow().getDecorView();
            // Math.max(1, …) is needed because Bitmap.createBitmap rejects a zero width or height,
            // which the decor view has before its first layout.
            raiz.draw(new Canvas(Bitmap.createBitmap(Math.max(1, raiz.getWidth()), Math.max(1, raiz.getHeight()), Bitmap.Config.ARGB_8888)));
        }
        return condicion.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V buscar(View v, Predicate<View> condicion) {
        // Pre-order search: the root itself is tested first, then each child in index order. The
        // first match wins, and null means no match. The unchecked cast means a wrong target type
        // fails as a ClassCastException at the caller.
        if (condicion.test(v)) {
            return (V) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View encontrada = buscar(((ViewGroup) v).getChildAt(i), condicion);
            if (encontrada != null) {
                return (V) encontrada;
            }
        }
        return null;
    }

    private VistaCajon cajon(int posicion) {
        // Drawers sit side by side, one pager width apart, so drawer posicion has its left edge at
        // scrollX + (posicion − currentItem) × width. Example: width 320, current item 2, scrollX
        // 640 gives drawer 0 a left edge of 640 − 640 = 0. Drawers the pager has not built give
        // null.
        return buscar(pager, v -> v instanceof VistaCajon && v.getLeft() == pager.getScrollX() + (posicion - pager.getCurrentItem()) * pager.getWidth());
    }

    private VistaCajon cajonActual() {
        return cajon(pager.getCurrentItem());
    }

    /** The page on screen in the drawer, once its full image is placed (the controls come with it). */
    private static VistaPagina pagina(VistaCajon cajon) {
        // A null drawer gives null, so callers can chain cajonActual() before the pager has built
        // the drawer.
        return cajon == null ? null : buscar(cajon, v -> v instanceof VistaPagina && v.getTop() == cajon.getScrollY());
    }

    private static ImageView imagen(VistaCajon cajon) {
        VistaPagina pagina = pagina(cajon);
        // The start index is −1 when no page is found or the page has no VistaControles yet, so
        // the loop is skipped and null comes back until the controls are attached.
        for (int i = pagina == null || buscar(pagina, VistaControles.class::isInstance) == null ? -1 : pagina.getChildCount() - 1; i >= 0; i--) {
            View v = pagina.getChildAt(i); // the full image comes after the thumbnail
            // The width above 100 px, together with a non-null drawable, is what excludes the
            // thumbnail.
            if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && v.getWidth() > 100) {
                return (ImageView) v;
            }
        }
        return null;
    }

    private void tocar(MotionEvent... eventos) {
        for (MotionEvent e : eventos) {
            lector.dispatchTouchEvent(e);
        }
    }

    /**
     * One down, five evenly spaced moves 10 ms apart, then up at 60 ms. Example: x from 280 to 20
     * passes 228, 176, 124, 72 and 20.
     */
    private void deslizar(float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        tocar(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 5; i++) {
            tocar(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        tocar(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private void tocarElemento(Elemento.TipoElemento tipo, int orden) {
        // Matches on the Elemento stored as the view's tag, by type and orden. If nothing matches,
        // performClick throws a NullPointerException.
        View elemento = buscar(cajonActual(), v -> v.getTag() instanceof Elemento && ((Elemento) v.getTag()).tipo() == tipo && ((Elemento) v.getTag()).orden == orden);
        elemento.performClick();
    }

    private void tocarTexto(View raiz, String texto) {
        View v = buscar(raiz, t -> t instanceof TextView && texto.equals(((TextView) t).getText().toString()));
        // Climbs from the matching TextView to the nearest clickable ancestor, because the label
        // itself often does not handle clicks.
        while (!v.isClickable()) {
            v = (View) v.getParent();
        }
        v.performClick();
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void muestraLasPaginasYNavegaEntreCajones() throws Exception {
        // GOTO_PAGE element 6 leads to the second drawer. A left swipe then reaches the third
        // drawer, whose page record has numeroPagina 4, so page numbers are not drawer positions.
        abrir(5001, null);
        assertTrue(anfitrion.textos().contains("1 / 10"));
        tocarElemento(Elemento.TipoElemento.GOTO_PAGE, 6);
        assertTrue(esperar(() -> anfitrion.textos().contains("2 / 10"), 15000));
        deslizar(280, 200, 20, 200);
        assertTrue(esperar(() -> anfitrion.textos().contains("3 / 10") && imagen(cajonActual()) != null, 20000));
        assertEquals(4, lector.pagina.numeroPagina);
        tocarElemento(Elemento.TipoElemento.GOTO_PAGE, 3); // 4#2: the next drawer, on its second page
        assertTrue(esperar(() -> anfitrion.textos().contains("4 / 10") && pagina(cajonActual()) != null
                && pagina(cajonActual()).getPagina().numeroPagina == 12, 15000));
    }

    @Test
    public void pasaDePaginaDentroDelCajon() throws Exception {
        abrir(5001, "4");
        // An upward swipe inside drawer "4" reaches its second page, 12. The drawer ends up
        // scrolled by exactly one drawer height, since its pages are stacked vertically.
        deslizar(160, 400, 160, 100);
        assertTrue(esperar(() -> lector.pagina.numeroPagina == 12 && imagen(cajonActual()) != null, 20000));
        assertEquals(cajonActual().getHeight(), cajonActual().getScrollY());
    }

    @Test
    @Config(qualifiers = "mcc999")
    public void sinNavegacionHorizontalNoCambiaDeCajon() throws Exception {
        // Under the mcc999 resource qualifier, the same left swipe must leave the pager on item 0.
        // esperar(() -> false, …) only lets frames run for a second.
        abrir(5001, null);
        deslizar(280, 200, 20, 200);
        esperar(() -> false, 1000);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void cajonPrivadoMuestraSuBotonDeCompra() throws Exception {
        // The "freemium" stub variant makes drawer "2" show the locked overlay with its purchase
        // button, while drawer 0 carries no overlay.
        ServidorStub.variantes("freemium");
        abrir(5002, "2");
        View overlay = buscar(cajonActual(), OverlayCajonBloqueado.class::isInstance);
        assertTrue(overlay.findViewById(R.id.boton_opciones_compra).isShown());
        assertNull(buscar(cajon(0), OverlayCajonBloqueado.class::isInstance));
    }

    @Test
    public void pellizcoAmpliaLaPaginaYElToqueOcultaLosControles() throws Exception {
        abrir(5001, null);
        ImageView imagen = imagen(cajonActual());
        int ancho = imagen.getWidth();
        MotionEvent.PointerProperties[] dedos = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        dedos[1].id = 1;
        long t = SystemClock.uptimeMillis();
        // A one-element array, because the lambda below must read a value that is assigned later
        // in the loop.
        int[] arriba = new int[1];
        for (int i = 0; i <= 11; i++) { // two fingers spread apart (zoom), then move down together (pan)
            MotionEvent.PointerCoords[] puntos = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            puntos[0].x = puntos[1].x = 160;
            // Steps 0–6 spread the fingers from y 200/260 (60 px apart) to 80/380 (300 px apart).
            // Steps 7–11 move both fingers down 20 px per step, to 180/480.
            puntos[0].y = i <= 6 ? 200 - i * 20 : 80 + (i - 6) * 20;
            puntos[1].y = i <= 6 ? 260 + i * 20 : 380 + (i - 6) * 20;
            if (i == 0) {
                tocar(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, dedos, puntos, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            // The first finger is sent alone as ACTION_DOWN. At step 0 the second finger joins
            // through ACTION_POINTER_DOWN, with pointer index 1 shifted into the action.
            int accion = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            tocar(MotionEvent.obtain(t, t + i * 20, accion, 2, dedos, puntos, 0, 0, 1, 1, 0, 0, 0, 0));
            if (i == 6) {
                assertTrue(esperar(() -> imagen.getWidth() > ancho * 1.5, 10000));
                // While zoomed, the pager's scrolling must be off, so the pinch does not also page
                // sideways.
                assertFalse(pager.scrollEnabled);
                arriba[0] = imagen.getTop();
            }
        }
        assertTrue(esperar(() -> imagen.getTop() > arriba[0], 10000));
        View controles = buscar(cajonActual(), VistaControles.class::isInstance);
        // A click on the zoomed page must hide the controls (GONE).
        pagina(cajonActual()).performClick();
        assertTrue(esperar(() -> controles.getVisibility() == View.GONE, 10000));
        tocar(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_CANCEL, 160, 300, 0)); // the fingers leave; then one pans
        deslizar(200, 300, 100, 300);
        esperar(() -> false, 300);
        int izquierda = imagen.getLeft();
        pagina(cajonActual()).requestLayout(); // a later layout keeps the page where the pan left it
        esperar(() -> false, 300);
        assertEquals(izquierda, imagen.getLeft());
    }

    @Test
    public void laBarraAbreSitioInfoAyudaSeccionesYEdiciones() throws Exception {
        // The toolbar button opens a menu whose section list includes "Cultura". Web, Info and
        // Ayuda each add a dialog fragment under their own tag, which is dismissed before the next
        // one is tapped.
        abrir(5001, null);
        View boton = lector.findViewById(R.id.boton_toolbar);
        assertTrue(esperar(boton::isShown, 15000));
        boton.performClick();
        assertTrue(esperar(() -> anfitrion.textos().contains("Cultura"), 10000));
        for (String[] b : new String[][] {{"Web", "website"}, {"Info", "info"}, {"Ayuda", "ayuda"}}) {
            tocarTexto(lector.getWindow().getDecorView(), b[0]);
            assertTrue(esperar(() -> lector.getSupportFragmentManager().findFragmentByTag(b[1]) != null, 10000));
            ((androidx.fragment.app.DialogFragment) lector.getSupportFragmentManager().findFragmentByTag(b[1])).dismiss();
            esperar(() -> false, 300);
        }
        boton.performClick();
        assertTrue(esperar(() -> anfitrion.textos().contains("Cultura"), 10000));
        View secciones = buscar(lector.getWindow().getDecorView(), VistaSecciones.class::isInstance);
        View cultura = (View) buscar(secciones, v -> v instanceof TextView && "Cultura".equals(((TextView) v).getText().toString())).getParent();
        // Tapping the image of the "Cultura" section must move the reader to drawer 4. "Ediciones"
        // then finishes the reader.
        cultura.findViewById(R.id.imagenSeccion).performClick();
        assertTrue(esperar(() -> anfitrion.textos().contains("4 / 10"), 15000));
        tocarTexto(lector.getWindow().getDecorView(), "Ediciones");
        assertTrue(lector.isFinishing());
    }

    @Test
    public void compartePorRedesYCorreo() throws Exception {
        abrir(5001, null);
        tocarTexto(lector.getWindow().getDecorView(), "Compartir");
        assertTrue(esperar(() -> lector.mostrandoCompartir, 10000));
        // The first network button shows an alert. Its positive button starts an intent whose data
        // is the market details link checked below.
        tocarTexto(lector.getWindow().getDecorView(), "Facebook");
        AlertDialog alerta = (AlertDialog) Anfitrion.dialogo();
        alerta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.facebook.katana", app().getNextStartedActivity().getDataString());

        ComponentName whatsapp = new ComponentName("com.whatsapp", "com.whatsapp.ContactPicker");
        shadowOf(lector.getPackageManager()).addActivityIfNotPresent(whatsapp);
        IntentFilter filtro = new IntentFilter(Intent.ACTION_SEND);
        filtro.addCategory(Intent.CATEGORY_DEFAULT);
        filtro.addDataType("image/*");
        shadowOf(lector.getPackageManager()).addIntentFilterForActivity(whatsapp, filtro);
        // The share panel closes after the first choice, so it is reopened before the next button
        // is tapped.
        assertTrue(esperar(() -> !lector.mostrandoCompartir, 10000));
        lector.mostrarOcultarCompartir();
        assertTrue(esperar(() -> lector.mostrandoCompartir, 10000));
        tocarTexto(lector.getWindow().getDecorView(), "WhatsApp");
        Intent enviado = app().getNextStartedActivity();
        assertEquals(whatsapp, enviado.getComponent());
        android.net.Uri imagen = enviado.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared image travels as a content URI from the app's sharing provider, and opening
        // it must yield a decodable bitmap.
        assertEquals("com.telrofen.conexion.sharing.provider", imagen.getAuthority());
        try (java.io.InputStream archivo = lector.getContentResolver().openInputStream(imagen)) {
            assertNotNull(BitmapFactory.decodeStream(archivo));
        }

        tocarTexto(lector.getWindow().getDecorView(), "Correo");
        // "Correo" starts a wrapper intent: the mail intent itself is in EXTRA_INTENT, with action
        // SENDTO and data "mailto:".
        Intent correo = app().getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, correo.getAction());
        assertEquals("mailto:", correo.getDataString());
    }

    @Test
    @Config(qualifiers = "land")
    public void enHorizontalUneLaDoblePaginaYMuestraLaBandejaOpuesta() throws Exception {
        Ejemplar.guardar(anfitrion, 5001);
        // Page 10's file is downloaded first, and anfitrion.esperar is used because no activity
        // exists yet to draw.
        Pagina derecha = Database.paginaDocumento(5001, 10); // stored with the edition, as DescargaDeDocumento stores its pages
        boolean[] descargada = new boolean[1];
        Descargas.descargar(derecha.urlPagina(), derecha.pathPagina(), new DescargaListener() {
            @Override
            public void exito(URL fuente) {
                descargada[0] = true;
            }
        }, null);
        assertTrue(anfitrion.esperar(() -> descargada[0], 10000));
        abrir(5001, "10");
        // In landscape the pager holds 9 drawers, and drawer "10" opens on page 13.
        assertEquals(9, pager.getAdapter().getCount());
        assertEquals(13, pagina(cajonActual()).getPagina().numeroPagina);
        // Drawer 7 must eventually show an image that is wider than tall.
        assertTrue(esperar(() -> buscar(cajon(7), v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && ((ImageView) v).getDrawable().getIntrinsicWidth() > ((ImageView) v).getDrawable().getIntrinsicHeight()) != null, 30000));
        BitmapFactory.Options opciones = new BitmapFactory.Options();
        opciones.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(Database.paginaDocumento(5001, 9).pathPaginaDT().getPath(), opciones);
        // Only the bounds are decoded. The joined file for page 9 must be 600 + 640 px wide, two
        // images placed side by side.
        assertEquals(600 + 640, opciones.outWidth);
    }

    @Test
    @Config(qualifiers = "land")
    public void enHorizontalElCajonAbreSuEfecto() throws Exception {
        // In landscape, opening drawer "3" straight away starts ActividadDeFragmentoPF, carrying
        // FragmentoGaleria as the class extra.
        Ejemplar.abrir(anfitrion, 5001, "3");
        Intent efecto = app().getNextStartedActivity();
        assertEquals(ActividadDeFragmentoPF.class.getName(), efecto.getComponent().getClassName());
        assertEquals(FragmentoGaleria.class, efecto.getSerializableExtra("ActividadDeFragmentoPF.CLASS"));
    }

    @Test
    public void laBandejaOpuestaConservaElOrdenDeSusPaginasHorizontales() {
        // The configuration is loaded before the pages are compared.
        Configuracion.cargarConfiguracion(RuntimeEnvironment.getApplication());
        List<Pagina> paginas = new ArrayList<>();
        // Pages 1, 2 and 3 with orientations V, H and H. After sorting, the second slot must still
        // hold page 2, so the two horizontal pages keep their order.
        for (String orientacion : new String[] {"V", "H", "H"}) {
            Pagina p = new Pagina();
            p.orientacion = orientacion;
            p.numeroPagina = paginas.size() + 1;
            paginas.add(p);
        }
        Collections.sort(paginas); // as VistaCajon orders an opposite tray's pages
        assertEquals(2, paginas.get(1).numeroPagina);
    }

    @Test
    @Config(qualifiers = "land")
    public void enHorizontalLaBandejaOpuestaDeUnaSolaPagina() throws Exception {
        Ejemplar.guardar(anfitrion, 5001);
        Pagina trece = Database.paginaDocumento(5001, 13);
        // With page 13 removed, drawer "10" must show page 11. The finally block puts the record
        // back even if the assertion fails.
        DatabaseHelper.get(Pagina.class).delete(trece); // drawer 10 keeps its first page alone
        try {
            abrir(5001, "10");
            assertEquals(11, pagina(cajonActual()).getPagina().numeroPagina);
        } finally {
            DatabaseHelper.get(Pagina.class).create(trece); // the stored edition stays whole for the next test
        }
    }

    @Test
    public void elCarritoSumaPartidasYEnviaElPedido() throws Exception {
        Ejemplar.guardar(anfitrion, 5001);
        // Deletes every stored Partida, so the cart count starts from zero.
        DatabaseHelper.get(Partida.class).deleteBuilder().delete();
        abrir(5001, "8");
        tocarElemento(Elemento.TipoElemento.CARRITO, 1);
        // The second cart element opens a list dialog, and choosing position 1 must bring the cart
        // count to "2".
        tocarElemento(Elemento.TipoElemento.CARRITO, 2);
        ListView opciones = ((AlertDialog) Anfitrion.dialogo()).getListView();
        opciones.performItemClick(null, 1, 0);
        assertEquals("2", ((TextView) lector.findViewById(R.id.cuenta_carrito)).getText().toString());
        lector.findViewById(R.id.boton_carrito).performClick();
        ActividadCarrito carrito = anfitrion.esperarActividad(ActividadCarrito.class, 10000);
        // Totals move by line prices. Adding one of the first line's item gives 749.50 + 499.00 =
        // 1,248.50 for 3 items. Removing one of the second line's item gives 1,248.50 − 250.50 =
        // 998.00 for 2 items, which the order text repeats as 2 × 499.00.
        assertTrue(esperar(() -> anfitrion.textos().contains("$749.50"), 10000));
        ListView lineas = carrito.findViewById(R.id.lista_carrito);
        lineas.getChildAt(0).findViewById(R.id.agregar).performClick();
        assertTrue(esperar(() -> anfitrion.textos().containsAll(java.util.Arrays.asList("3 elementos", "$1,248.50")), 10000));
        lineas.getChildAt(1).findViewById(R.id.remover).performClick();
        assertTrue(esperar(() -> anfitrion.textos().containsAll(java.util.Arrays.asList("2 elementos", "$998.00")), 10000));
        tocarTexto(carrito.getWindow().getDecorView(), "Enviar pedido");
        // "Enviar pedido" starts an intent whose EXTRA_TEXT holds the order lines and the total.
        String pedido = app().getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(pedido, pedido.contains("2 x REV-001 - Suscripción impresa $499.00\n") && pedido.contains("Total: $998.00"));
        tocarTexto(carrito.getWindow().getDecorView(), "Cerrar");
        assertTrue(carrito.isFinishing());
    }

    @Test
    public void atrasCierraPrimeroCompartirYLuegoElLector() throws Exception {
        // The first back press only hides the share panel. The second finishes the reader and
        // starts no other activity.
        abrir(5001, null);
        lector.mostrarOcultarCompartir();
        assertTrue(esperar(() -> lector.mostrandoCompartir, 10000));
        lector.onBackPressed();
        assertFalse(lector.isFinishing());
        assertTrue(esperar(() -> !lector.mostrandoCompartir, 10000));
        lector.onBackPressed();
        assertTrue(lector.isFinishing());
        assertNull(app().getNextStartedActivity());
    }
}
