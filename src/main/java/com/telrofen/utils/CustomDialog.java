/*
 * Shows an indeterminate, cancelable progress dialog for a fixed number of seconds. It does this
 * through an AsyncTask whose background step does nothing, and onPostExecute schedules the
 * dismissal.
 */
package com.telrofen.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

public class CustomDialog extends AsyncTask<Void, Void, Void> {
    private Context activity;
    private String titulo;
    private String mensaje;
    private int duracion;

    /**
     * Shared by all instances: each onPreExecute overwrites it, and each delayed dismiss closes
     * whichever dialog it holds at that moment.
     */
    public static ProgressDialog progressDialog;

    public CustomDialog(Activity act, String titulo, String mensaje, int duracionSegundos) {
        this.activity = act;
        this.titulo = titulo;
        this.mensaje = mensaje;
        this.duracion = duracionSegundos;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(activity);

        if (titulo != null)
            progressDialog.setTitle(titulo);

        if (mensaje != null)
            progressDialog.setMessage(mensaje);

        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    @Override
    protected Void doInBackground(Void... params) {

        return null;

    }

    /**
     * The delay is duracion seconds times 1000 ms, so 3 gives 3000 ms; the Handler is created on
     * the thread that runs onPostExecute.
     */
    @Override
    protected void onPostExecute(Void result) {
        // Cierra el dialogo pasados los segundos indicados
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                progressDialog.dismiss();

            }

        }, duracion * 1000);

    }

}
