/*
 * Robolectric UI tests that start the app at the splash screen, wait for the rack and work with
 * edition 5002. They check that opening it needs an edition purchase, a subscription, a redeemed
 * code or an external subscription verified by the server stub. Helpers find views by walking the
 * view tree, open the purchase menu and its dialogs, fill in the form fields and return the toast
 * that reports the result.
 */
package com.telrofen.entitlements;

import static com.telrofen.entitlements.TiendaDePrueba.OK;
import static com.telrofen.entitlements.TiendaDePrueba.compra;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import com.telrofen.Configuracion;
import com.telrofen.host.Anfitrion;
import com.telrofen.nativo.R;
import com.telrofen.ui.OverlayCajonBloqueado;
import com.telrofen.ui.VistaSplash;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.ui.rack.VistaPortada;
import com.telrofen.ui.racknd.RackND;
import com.telrofen.utils.SavePreferences;
import java.util.Collections;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
public class EntitlementsTest {

    private final Anfitrion anfitrion = new Anfitrion();

    @Before
    public void preparar() {
        // The stub server is started and reset before each test, so requests and variants from one
        // test do not carry over.
        ServidorStub.iniciar();
        ServidorStub.reiniciar();
        // Clears the static field named entitlements, so an Entitlements instance made by an
        // earlier test is not reused.
        ReflectionHelpers.setStaticField(Entitlements.class, "entitlements", null);
    }

    static <V extends View> V buscar(View v, Class<V> clase, long idPortada) {
        // Depth-first, the first shown view of the class in preorder wins. idPortada 0 matches any
        // instance. A non-zero id casts to VistaPortada and compares its cover's id, so a non-zero
        // id is only meaningful with that class.
        if (clase.isInstance(v) && v.isShown() && (idPortada == 0 || ((VistaPortada) v).getPortada() != null && ((VistaPortada) v).getPortada().idPortada == idPortada)) {
            return clase.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V hallada = buscar(((ViewGroup) v).getChildAt(i), clase, idPortada);
            if (hallada != null) return hallada;
        }
        return null;
    }

    static RackND abrirRack(Anfitrion anfitrion) {
        anfitrion.iniciar(VistaSplash.class, new Intent());
        // First waits for the rack activity, then until cover 5002 is visible, so callers can tap
        // it straight away.
        RackND rack = anfitrion.esperarActividad(RackND.class, 40000);
        anfitrion.esperar(() -> buscar(rack.getWindow().getDecorView(), VistaPortada.class, 5002) != null, 15000);
        return rack;
    }

    private void tocarPortada(long id) {
        // Searches the top activity's window. If the cover is not shown, the lookup returns null
        // and the call fails.
        buscar(anfitrion.arriba().getWindow().getDecorView(), VistaPortada.class, id).findViewById(R.id.imagen_portada).performClick();
    }

    private Dialog tocarEnDialogo(int id) {
        Dialog anterior = Anfitrion.dialogo();
        anterior.findViewById(id).performClick();
        // Waits for a dialog different from the one just tapped and returns it, so the caller gets
        // the screen that follows.
        anfitrion.esperar(() -> Anfitrion.dialogo() != null && Anfitrion.dialogo() != anterior, 5000);
        return Anfitrion.dialogo();
    }

    /**
     * Opens edition 5002 and waits for the locked-content overlay inside the reader.
     */
    private OverlayCajonBloqueado cajonBloqueado() {
        tocarPortada(5002);
        VistaDocumento lector = anfitrion.esperarActividad(VistaDocumento.class, 20000);
        anfitrion.esperar(() -> buscar(lector.getWindow().getDecorView(), OverlayCajonBloqueado.class, 0) != null, 10000);
        return buscar(lector.getWindow().getDecorView(), OverlayCajonBloqueado.class, 0);
    }

    private String responder(Runnable menuDeCompra, int boton, String... textos) {
        menuDeCompra.run();
        anfitrion.esperar(() -> Anfitrion.dialogo() != null && Anfitrion.dialogo().findViewById(boton) != null, 10000);
        Dialog d = tocarEnDialogo(boton);
        // The code button leads to a form with text_codigo and the subscription button to one with
        // text_usuario. The parent of that field holds all the inputs.
        ViewGroup campos = (ViewGroup) d.findViewById(boton == R.id.boton_usar_codigo ? R.id.text_codigo : R.id.text_usuario).getParent();
        // The child at index 0 is skipped, so textos[0] goes into child 1, textos[1] into child 2
        // and so on.
        for (int i = 0; i < textos.length; i++) {
            ((EditText) campos.getChildAt(i + 1)).setText(textos[i]);
        }
        // Clearing toasts first means the wait below sees only the reply to this submit.
        ShadowToast.reset();
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        anfitrion.esperar(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void laEdicionDePagoSoloSeAbreConSuCompra() {
        abrirRack(anfitrion);
        // With no purchase, edition 5002 may not be downloaded, and tapping it does not open the
        // reader within the wait.
        assertFalse(TaskPermisos.descargar(5002));
        tocarPortada(5002);
        assertFalse(anfitrion.esperar(() -> anfitrion.arriba() instanceof VistaDocumento, 3000));

        // A purchase update for the edition's SKU unlocks it, and the next tap opens the reader
        // with document id 5002.
        Entitlements.getEntitlements().onPurchasesUpdated(OK, Collections.singletonList(compra("edicion_5002", 1)));
        assertTrue(TaskPermisos.descargar(5002));
        tocarPortada(5002);
        VistaDocumento lector = anfitrion.esperarActividad(VistaDocumento.class, 20000);
        assertEquals(5002, lector.getIntent().getLongExtra("com.telrofen.DOCUMENTO_ID", 0));
    }

    @Test
    public void elMenuDeCompraOfreceEdicionYSuscripcionesConPrecio() {
        TiendaDePrueba.instalar();
        abrirRack(anfitrion);
        // a code and an external subscription, refused, from the rack's menu: the rack keeps opening editions
        assertEquals("Producto expirado", responder(() -> tocarPortada(5002), R.id.boton_usar_codigo, "VENCIDO1"));
        assertEquals(Configuracion.getString(R.string.suscripcion_user_pass_incorrrecto), responder(() -> tocarPortada(5002), R.id.boton_tengo_suscripcion, "vencido@revista.example", "sus456"));
        tocarPortada(5002);
        anfitrion.esperar(() -> Anfitrion.dialogo() != null && Anfitrion.dialogo().findViewById(R.id.boton_comprar_ejemplar) != null, 10000);
        // The menu lists the edition price with every purchase option, all compared by their
        // visible text.
        assertTrue(anfitrion.textos().containsAll(java.util.Arrays.asList("Comprar ejemplar $3.00", "Suscribirme", "Tengo suscripción", "Usar código", "Cancelar")));

        tocarEnDialogo(R.id.boton_comprar_suscripcion);
        assertTrue(anfitrion.textos().containsAll(java.util.Arrays.asList("Suscripción mensual (30 días) ($3.00)", "Suscripción anual (365 días) ($30.00)")));
        // Taps the first shown button in the subscription dialog, then reports a monthly purchase
        // made now, which must open the reader.
        buscar(Anfitrion.dialogo().getWindow().getDecorView(), android.widget.Button.class, 0).performClick();
        Entitlements.getEntitlements().onPurchasesUpdated(OK, Collections.singletonList(compra("suscripcion_mensual", System.currentTimeMillis())));
        assertEquals(5002, anfitrion.esperarActividad(VistaDocumento.class, 20000).getIntent().getLongExtra("com.telrofen.DOCUMENTO_ID", 0));
    }

    @Test
    public void unCodigoSeCanjeaEnElServidorYAbreLosCajones() {
        // In the freemium variant the edition opens with locked sections, so the purchase menu is
        // reached from the overlay instead of from the cover.
        ServidorStub.variantes("freemium");
        TiendaDePrueba.instalar();
        abrirRack(anfitrion);
        OverlayCajonBloqueado cajon = cajonBloqueado();
        Runnable opciones = cajon.findViewById(R.id.boton_opciones_compra)::performClick;

        // An expired code leaves the overlay in place. A valid one hides it and permits the action
        // point check for 5002.
        assertEquals("Producto expirado", responder(opciones, R.id.boton_usar_codigo, "VENCIDO1"));
        assertTrue(cajon.isShown());
        assertEquals(Configuracion.getString(R.string.codigo_activo), responder(opciones, R.id.boton_usar_codigo, "ABC123"));
        anfitrion.esperar(() -> !cajon.isShown(), 3000);
        assertFalse(cajon.isShown());
        assertTrue(TaskPermisos.EjecutarActionPoint(5002, true));
    }

    @Test
    public void elCodigoGuardadoSeVerificaAlAbrirLaEdicion() {
        // Saves a code directly in preferences. Opening the edition must then send that code to
        // the server, which is checked on the first recorded request to the subscription test
        // service.
        SavePreferences.guardarString(RuntimeEnvironment.getApplication(), "codigo_BBMundo", "ABC123");
        abrirRack(anfitrion);
        tocarPortada(5002);
        assertEquals(5002, anfitrion.esperarActividad(VistaDocumento.class, 20000).getIntent().getLongExtra("com.telrofen.DOCUMENTO_ID", 0));
        assertEquals("ABC123", ServidorStub.peticiones("servicio_suscripcion_test.php").get(0).get("codigo"));
    }

    @Test
    public void laSuscripcionExternaSeVerificaEnElServidor() {
        ServidorStub.variantes("freemium");
        TiendaDePrueba.instalar();
        abrirRack(anfitrion);
        OverlayCajonBloqueado cajon = cajonBloqueado();
        Runnable opciones = cajon.findViewById(R.id.boton_opciones_compra)::performClick;

        // Wrong credentials keep the overlay. Correct ones hide it and store a
        // current-subscription flag in preferences.
        assertEquals(Configuracion.getString(R.string.suscripcion_user_pass_incorrrecto), responder(opciones, R.id.boton_tengo_suscripcion, "vencido@revista.example", "sus456"));
        assertTrue(cajon.isShown());
        assertEquals(Configuracion.getString(R.string.suscripcion_acceso_completo), responder(opciones, R.id.boton_tengo_suscripcion, "suscriptor@revista.example", "sus123"));
        anfitrion.esperar(() -> !cajon.isShown(), 3000);
        assertFalse(cajon.isShown());
        assertTrue(Configuracion.getPreferenciaBoolean(R.bool.suscripcion_vigente_ok, false));

        // Replacing the stored user with an expired account and opening the reader directly makes
        // it verify again. It must report expiry and clear the flag.
        Configuracion.setPreferenciaString(R.string.usuario_suscripcion_ext, "vencido@revista.example");
        ShadowToast.reset();
        anfitrion.iniciar(VistaDocumento.class, new Intent().putExtra("com.telrofen.DOCUMENTO_ID", 5002L));
        anfitrion.esperar(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(Configuracion.getString(R.string.suscripcion_expirada), ShadowToast.getTextOfLatestToast());
        assertFalse(Configuracion.getPreferenciaBoolean(R.bool.suscripcion_vigente_ok, false));
    }
}
