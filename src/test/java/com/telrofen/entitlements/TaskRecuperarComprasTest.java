/*
 * Checks that restoring purchases brings back an edition whose local record is gone. A test store
 * holds one purchase, and the rack is opened with that store in place. The test then deletes
 * document 5002 and taps an entry in the rack's list. It waits for the result dialog, then checks
 * that the dialog's title shows a count of one and that the document exists again.
 */
package com.telrofen.entitlements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.ListView;
import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.host.Anfitrion;
import com.telrofen.nativo.R;
import com.telrofen.ui.racknd.RackND;
import org.junit.Test;
import org.junit.runner.RunWith;
import servidor.ServidorStub;

@RunWith(Anfitrion.Ejecutor.class)
public class TaskRecuperarComprasTest {

    @Test
    public void misEdicionesRecuperaLasComprasYMuestraLaCuenta() throws Exception {
        ServidorStub.iniciar();
        ServidorStub.reiniciar();
        // One purchase, of sku "edicion_5002" at purchase time 1, is what the store reports when
        // purchases are queried.
        TiendaDePrueba.instalar(TiendaDePrueba.compra("edicion_5002", 1));
        Anfitrion anfitrion = new Anfitrion();
        RackND rack = EntitlementsTest.abrirRack(anfitrion);
        // Deleting 5002 after the rack opens means the final idExists check can only pass if
        // recovery recreated the record.
        DatabaseHelper.get(Documento.class).deleteById(5002L);

        ListView lista = rack.findViewById(R.id.lista);
        // Position 2 of the rack's list starts the recovery; the view and id arguments are unused
        // by the click.
        lista.performItemClick(null, 2, 0);
        // ProgressDialog is itself an AlertDialog, so it is excluded; otherwise the progress shown
        // while recovering would end the wait early.
        anfitrion.esperar(() -> Anfitrion.dialogo() instanceof AlertDialog && !(Anfitrion.dialogo() instanceof ProgressDialog), 15000);
        // The title is the recovered-purchases text followed by the count, here 1 for the single
        // installed purchase.
        assertEquals(Configuracion.getString(R.string.compras_recuperadas) + 1, shadowOf((AlertDialog) Anfitrion.dialogo()).getTitle().toString());
        assertTrue(DatabaseHelper.get(Documento.class).idExists(5002L));
    }
}
