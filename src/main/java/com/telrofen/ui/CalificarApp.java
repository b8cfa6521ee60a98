/*
 * Decides, from counters kept in a private SharedPreferences file, when to ask the user to rate
 * the app, and shows that request as a dialog. verificar is meant to run on each launch: it counts
 * launches, keeps the time of the last showing and, when enabled in Configuracion, resets
 * everything after versionCode rises. The rate and never-show buttons set DESHABILITADA, which
 * stops verificar from counting or showing again; the remind button only dismisses, so the
 * counters keep running.
 */
package com.telrofen.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;

import java.util.concurrent.TimeUnit;

public class CalificarApp extends DialogFragment {

  private static final String PRIMERA_VEZ = "PRIMERA_VEZ";
  private static final String DESHABILITADA = "DESHABILITADA";
  private static final String APP_EJECUTADA = "APP_EJECUTADA";
  private static final String ULTIMA_EJECUCION = "ULTIMA_EJECUCION";
  private static final String CALIFICAR_APP = "CALIFICAR_APP";
  /**
   * Both thresholds are read from Configuracion once, when the class is loaded.
   */
  private static final int NUMERO_DE_EJECUCIONES_APP = Configuracion.calificar_numero_ejecuciones();
  private static final int NUMERO_INTERVALO_DIAS_MOSTRAR = Configuracion.calificar_numero_dias();
  private static final String VERSION_ANTERIOR = "VERSION_ANTERIOR";

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {

    String titulo = Configuracion.getString(R.string.calificar_titulo);
    String mensaje = Configuracion.getString(R.string.calificar_mensaje);

    String botonCalificar = Configuracion.getString(R.string.calificar_boton_calificar);
    String botonRecordarme = Configuracion.getString(R.string.calificar_boton_recordarme);
    String botonNoMostrar = Configuracion.getString(R.string.calificar_boton_no_mostrar);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    // Not cancelable, so the dialog only closes through one of its buttons.
    builder.setCancelable(false);
    builder.setIcon(android.R.drawable.ic_menu_info_details);
    builder.setTitle(titulo);
    builder.setMessage(mensaje);

    builder.setPositiveButton(botonCalificar, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

        // Opens the store app's page for this package; if no activity handles that scheme it falls
        // back to the store's web page.
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        try {
          startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
          Uri uri2 = Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
          Intent goToMarket2 = new Intent(Intent.ACTION_VIEW, uri2);
          startActivity(goToMarket2);
        }

        getPreferenciasAlerta(getActivity()).edit().putBoolean(DESHABILITADA, true).commit();
        dismiss();
      }
    });

    builder.setNeutralButton(botonRecordarme, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dismiss();
      }
    });

    if (Configuracion.calificar_boton_no_mostrar()) {
      builder.setNegativeButton(botonNoMostrar, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          getPreferenciasAlerta(getActivity()).edit().putBoolean(DESHABILITADA, true).commit();
          dismiss();
        }
      });
    }

    return builder.create();
  }

  public static void verificar(Context context, FragmentManager manager) {
      SharedPreferences prefs = getPreferenciasAlerta(context);
      SharedPreferences.Editor edit = prefs.edit();

      // PRIMERA_VEZ becomes true once the dialog has been shown on launch count alone, before the
      // day interval passed.
      boolean primeraVez = prefs.getBoolean(PRIMERA_VEZ, false);
      long milis = System.currentTimeMillis();
      long diasEnMilisegundos = TimeUnit.DAYS.toMillis(NUMERO_INTERVALO_DIAS_MOSTRAR);

      if (Configuracion.calificar_en_cada_actualizacion()) {
          // Zero means no version recorded yet: the current one is stored so a first install never
          // triggers the reset.
          int versionAnterior = prefs.getInt(VERSION_ANTERIOR, 0);
          if (versionAnterior == 0) {
              edit.putInt(VERSION_ANTERIOR, versionAnterior = Configuracion.versionCode());
          }
          // On an upgrade all counters are reset; apply updates the in-memory values at once, so
          // the reads below already see them.
          if (versionAnterior < Configuracion.versionCode()) {
              edit.putBoolean(DESHABILITADA, false);
              edit.putBoolean(PRIMERA_VEZ, false);
              edit.putLong(ULTIMA_EJECUCION, 0);
              edit.putInt(APP_EJECUTADA, 0);
              edit.putInt(VERSION_ANTERIOR, Configuracion.versionCode());
              edit.apply();
          }
      }

      // Holds the time of the last showing, or of the first launch; 0 means unset, so the current
      // time is recorded.
      long primeraEjecucion = prefs.getLong(ULTIMA_EJECUCION, 0);
      if (primeraEjecucion == 0) {
          edit.putLong(ULTIMA_EJECUCION, primeraEjecucion = milis);
      }

      boolean abrirDialogo = false;
      if (!prefs.getBoolean(DESHABILITADA, false)) {
          int appEjecutada = prefs.getInt(APP_EJECUTADA, 0);

          ++appEjecutada;
          // Example with 5 launches and 3 days: the fifth launch more than 3 days after the stored
          // time shows the dialog; an earlier fifth launch shows it once and sets PRIMERA_VEZ,
          // after which only the time condition can show it, while the count keeps growing.
          if (appEjecutada >= NUMERO_DE_EJECUCIONES_APP && milis > primeraEjecucion + diasEnMilisegundos) {
              appEjecutada = 0;
              abrirDialogo = true;
          } else if (appEjecutada < NUMERO_DE_EJECUCIONES_APP || primeraVez) {
              abrirDialogo = false;
          } else {
              edit.putBoolean(PRIMERA_VEZ, true);
              abrirDialogo = true;
          }
          edit.putInt(APP_EJECUTADA, appEjecutada);
      }

      // Showing restarts both the day interval and the launch count.
      if (abrirDialogo) {
          edit.putLong(ULTIMA_EJECUCION, milis);
          edit.putInt(APP_EJECUTADA, 0);
          new CalificarApp().show(manager, CALIFICAR_APP);
      }

      edit.apply();

  }

  private static SharedPreferences getPreferenciasAlerta(Context context) {
    return context.getSharedPreferences(CALIFICAR_APP, Context.MODE_PRIVATE);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The animation style is set on the window attributes once the dialog exists.
    getDialog().getWindow().getAttributes().windowAnimations = R.style.animacion_dialog_video;
  }

}
