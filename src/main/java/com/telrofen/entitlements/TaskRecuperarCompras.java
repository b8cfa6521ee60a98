/*
 * Restores a user's purchases. While a blocking progress dialog is shown, the task loads the
 * magazine's covers in the background. Back on the UI thread it matches them against store
 * purchases and known subscriptions to build a list of cover ids. recuperarDocumento then starts a
 * download for each id whose Documento is not yet stored. It either closes the dialog with a toast
 * or waits an estimated time before reporting the pending count. If the weakly held context has
 * been released, no dialog is built and recuperarDocumento is not called.
 */
package com.telrofen.entitlements;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.Suscripcion;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.nativo.R;
import com.telrofen.ui.rack.VistaRack;
import com.telrofen.ui.racknd.FragmentoMisEdiciones;
import com.telrofen.ui.racknd.RackND;
import com.telrofen.web.TaskDescargarDocumento;

import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskRecuperarCompras extends AsyncTask<Long, Void, List<Portada>> {
    private WeakReference<Context> context;
    private int conteoPortadasDescargadas = 0;
    private ProgressDialog dialogo;
    private final Handler uiThreadHandler = new Handler(Looper.getMainLooper());

    public TaskRecuperarCompras(Context context) {
        this.context = new WeakReference<>(context);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        Context c = context.get();
        // With the context gone no dialog is created, and dialogo stays null.
        if (c == null) return;
        dialogo = new ProgressDialog(c);
        dialogo.setTitle(Configuracion.getString(R.string.recuperando_compras));
        dialogo.setMessage(Configuracion.getString(R.string.espere));
        dialogo.setCancelable(false);
        // Disable touches outside of dialog
        dialogo.setCanceledOnTouchOutside(false);
        dialogo.setIndeterminate(true);
        dialogo.show();
    }

    @Override
    protected List<Portada> doInBackground(Long... longs) {

        try {
            return Database.portadas(Configuracion.getIdRevista(), true);
        } catch (SQLException e) {
            // A query failure is logged and turns into an empty list, so onPostExecute finds
            // nothing to restore.
            e.printStackTrace();
        }

        return Collections.emptyList();
    }

    @Override
    protected void onPostExecute(List<Portada> portadas) {
        //Aqui recuperamos las compras ligadas a los SKU
        List<Purchase> compras = Entitlements.listaDeCompras();
        List<Suscripcion> suscripciones = Entitlements.suscripciones();

        // Ids may repeat. A cover that matches both a SKU and a subscription window, or that
        // matches several purchases, is added once per match, and each entry is later processed on
        // its own.
        final List<Long> documentoDescargar = new ArrayList<>();

        try {
        for (Purchase purchase: compras) {
            for(Portada portada: portadas){
                // Direct purchase: any purchase whose SKU list holds the cover's productoAndroid
                // restores that cover, whatever its purchase state.
                if(purchase.getSkus().contains(portada.productoAndroid)){
                    documentoDescargar.add(portada.idPortada);
                    Configuracion.i("Recuperar por Compra: " + portada.periodoStr);
                }

                // When this flag is set, subscription purchases never restore covers here; only
                // direct SKU matches count.
                boolean ilimitadosLey = Configuracion.getBoolean(R.bool.suscripcion_wallet_ilimitada);

                //Aqui buscamos las suscripciones que estén activas
                for (Suscripcion suscripcion: suscripciones) {
                    if(purchase.getSkus().contains(suscripcion.getSku()) && !ilimitadosLey && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                    {
                        Date fechaEjemplar = portada.periodo;

                        Date fechaCompra = new Date(purchase.getPurchaseTime());

                        //Fecha del periodo del ejemplar
                        Calendar calPeriodoEjemplar = Calendar.getInstance(Configuracion.locale());
                        calPeriodoEjemplar.setTime(fechaEjemplar);
                        // Setting the issue time to 01:01:01.001 puts it strictly after a start at
                        // midnight of the same day, so an issue dated on the purchase day passes
                        // the after test.
                        calPeriodoEjemplar.set(Calendar.HOUR_OF_DAY, 1);
                        calPeriodoEjemplar.set(Calendar.SECOND, 1);
                        calPeriodoEjemplar.set(Calendar.MINUTE, 1);
                        calPeriodoEjemplar.set(Calendar.MILLISECOND, 1);

                        //Fecha donde empieza la suscripción
                        Calendar calStart = Calendar.getInstance(Configuracion.locale());
                        calStart.setTime(fechaCompra);
                        calStart.set(Calendar.HOUR_OF_DAY, 0);
                        calStart.set(Calendar.SECOND, 0);
                        calStart.set(Calendar.MINUTE, 0);
                        calStart.set(Calendar.MILLISECOND, 0);

                        //Fecha donde termina la suscripción
                        //Si no vuelves a renovar la suscripcion, ésta expira en esta fecha
                        Calendar calEnd = Calendar.getInstance(Configuracion.locale());
                        calEnd.setTime(fechaCompra);
                        calEnd.set(Calendar.HOUR_OF_DAY, 23);
                        calEnd.set(Calendar.SECOND, 59);
                        calEnd.set(Calendar.MINUTE, 59);
                        // With neither anual nor mensual in the description, the end stays at
                        // 23:59:59 of the purchase day, so in daily mode only that day's issue
                        // fits. A description with both words adds a year and a month.
                        calEnd.set(Calendar.MILLISECOND, 0);

                        //Si la renovación es anual agregamos un año a la fecha de compra
                        if(suscripcion.getDescripcion().toLowerCase().contains("anual")){
                            calEnd.add(Calendar.YEAR, 1);
                        }
                        //Si la renovación es mensual agregamos un mes a la fecha de compra
                        if(suscripcion.getDescripcion().toLowerCase().contains("mensual")){
                            calEnd.add(Calendar.MONTH, 1);
                        }

                        if(!Configuracion.getBoolean(R.bool.suscripcion_wallet_ejemplares_diarios))
                        {
                            // Sí el contenido es mensual entonces le damos acceso a los ejemplares que tienen el mismo mes y año
                            calPeriodoEjemplar.set(Calendar.DATE, 1);
                            calStart.set(Calendar.DATE, 1);
                            calEnd.set(Calendar.DATE, calEnd.getActualMaximum(Calendar.DATE));
                            boolean descargar = calPeriodoEjemplar.getTime().after(calStart.getTime()) && calPeriodoEjemplar.getTime().before(calEnd.getTime());
                            if(descargar){
                                documentoDescargar.add(portada.idPortada);
                            }

                        }else{
                            //Solo se descargan los ejemplares que pertenezcan a la fecha de compra
                            boolean descargar = calPeriodoEjemplar.getTime().after(calStart.getTime()) && calPeriodoEjemplar.getTime().before(calEnd.getTime());
                            if(descargar)
                            {
                                documentoDescargar.add(portada.idPortada);
                            }
                        }

                    }
                }
            }
        }
        }catch(NullPointerException ne){
            // A null anywhere, such as a cover without periodo, ends the whole matching loop; the
            // ids gathered up to that point are still used.
            ne.printStackTrace();
        }


        Context cntx = context.get();
        // Without a context there is nowhere to show results, so nothing is downloaded.
        if (cntx == null) return;
        recuperarDocumento(documentoDescargar, cntx, dialogo);
    }

    /**
     * Descarga las publicaciones compradas
     * @param documentoDescargar IDs de las publicaciones compradas por el usuario
     * @param context Context donde se muestran los avisos
     * @param dialogo ProgressDialog que se cierra al terminar
     */
    private static void recuperarDocumento(final List<Long> documentoDescargar, final Context context, final ProgressDialog dialogo){
        AtomicInteger conteoPortadasDescargadas;

        // A holder the anonymous task can update, since captured locals must stay effectively
        // final.
        conteoPortadasDescargadas = new AtomicInteger(0);
        // The work runs in onPreExecute on the calling UI thread, because doInBackground does
        // nothing; onPostExecute therefore sees the final count.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                for (int i = 0; i < documentoDescargar.size() ; i++) {
                    Documento doc = null;
                    try {

                        // A stored Documento means the purchase was already downloaded; a lookup
                        // error leaves doc null and triggers a download.
                        doc = (Documento) DatabaseHelper.get(Documento.class).queryForId(documentoDescargar.get(i));

                    } catch (SQLException e) {
                        Configuracion.v("No se pudo guardar ejemplar", e);
                    }

                    if(doc == null){
                        // Each missing id starts its own download task and is not counted, so the
                        // counter holds only ids already stored.
                        TaskDescargarDocumento descargarDocumento = new TaskDescargarDocumento(documentoDescargar.get(i), true);
                        descargarDocumento.execute();
                    }else {
                        conteoPortadasDescargadas.incrementAndGet();
                        Configuracion.v("Portada documento ya descargado: " + documentoDescargar.get(i));
                    }
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Refreshes the rack only when VistaRack.tab_ediciones or
                // RackND.fragmento_ediciones is false and the context is that screen.
                if (!VistaRack.tab_ediciones && context instanceof VistaRack) {
                    VistaRack.recrear();
                }

                if (!RackND.fragmento_ediciones && context instanceof RackND) {
                    FragmentoMisEdiciones.actualizar();
                }

                // An empty list also lands here, since 0 equals 0, so having nothing to restore
                // shows the already-downloaded toast.
                if (conteoPortadasDescargadas.get() == documentoDescargar.size()) { //se ejecuta ésta condición cuando ya estan descargados todos los ejemplares de compras.
                    dialogo.dismiss();

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, Configuracion.getString(R.string.compras_ya_descargadas), Toast.LENGTH_LONG).show();
                        }
                    });

                } else { //Se enseña el dialogo tras esperar las descargas pendientes
                    // Five ids with two already stored give 3 pending, a 9000 ms wait and a title
                    // ending in 3.
                    final int finalConteoPortadas = documentoDescargar.size() - conteoPortadasDescargadas.get();

                    // Bound to the current UI thread's looper. The dialog appears after the fixed
                    // delay whether or not the downloads have finished.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            dialogo.dismiss();

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setTitle(Configuracion.getString(R.string.compras_recuperadas) + finalConteoPortadas);
                            builder.setMessage(Configuracion.getString(R.string.mensaje_compras_recuperadas));
                            builder.setCancelable(false);
                            builder.setPositiveButton(Configuracion.getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Accepting runs the same rack refresh again.
                                    if (!VistaRack.tab_ediciones && context instanceof VistaRack) {
                                        VistaRack.recrear();
                                    }

                                    if (!RackND.fragmento_ediciones && context instanceof RackND) {
                                        FragmentoMisEdiciones.actualizar();
                                    }
                                }
                            });
                            builder.create().show();
                        }
                    }, finalConteoPortadas * 3 * 1000); //se esperan 3 segundos por cada portada pendiente de descargar
                }
            }

        }.execute();

    }


}
