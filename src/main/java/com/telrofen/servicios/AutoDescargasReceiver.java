/*
 * Responds to boot-completed and user-present broadcasts by refreshing remote parameters and then,
 * if configuration enables auto-downloads, scheduling periodic work. The work has two unique
 * periodic jobs: every 10 minutes on unmetered networks and every hour on metered ones. Each run
 * builds an AutoDescargas with the application context and runs one update check.
 */
package com.telrofen.servicios;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.telrofen.Configuracion;
import com.telrofen.web.TaskObtenerParametros;

import java.util.concurrent.TimeUnit;

public class AutoDescargasReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Configuration is loaded first because the parameter task and the auto-download flag read
		// it.
		Configuracion.cargarConfiguracion(context);

		// Broadcasts with no action are ignored. Any action other than the two checked here does
		// nothing.
		if (intent.getAction() != null) {
			boolean bootCompleted = intent.getAction().equals("android.intent.action.BOOT_COMPLETED");
			boolean userPresent = intent.getAction().equals("android.intent.action.USER_PRESENT");
			if (bootCompleted || userPresent) {
				TaskObtenerParametros obtenerParametros =  new TaskObtenerParametros();
				try {
					// get() blocks onReceive until the parameter task finishes, so the flag
					// checked next can reflect the server's answer. Any failure is swallowed and
					// scheduling is attempted anyway.
					obtenerParametros.execute().get();
				} catch (Exception e) {
				}
				iniciarServicioAutodescargas(context);
			}
		}
	}

	/**
	 * Public and static, so it can be called without a broadcast. Parameters are loaded before
	 * usa_autodescargas is read.
	 */
	public static void iniciarServicioAutodescargas(Context context) {
		TaskObtenerParametros.cargarParametros();
		if (Configuracion.usa_autodescargas()) {
			Configuracion.v("Ejecutando servicio Autodescargas: " + AutoDescargas.class.getName());
			AutodescargasWorker.schedule();
		} else {
			Configuracion.v("App sin servicio de Autodescargas: " + AutoDescargas.class.getName());
		}
	}


	public static class AutodescargasWorker extends Worker {

		public AutodescargasWorker(Context context, WorkerParameters params) {
			super(context, params);
		}

		@Override
		public ListenableWorker.Result doWork() {
			AutoDescargas autoDescargas = new AutoDescargas(getApplicationContext());
			autoDescargas.buscarActualizacion();
			// Always reports success, so WorkManager never retries a run. Errors are handled and
			// logged inside buscarActualizacion.
			return ListenableWorker.Result.success();
		}

		/**
		 * Unique names with the KEEP policy make repeated calls, such as on every unlock, leave
		 * already-queued jobs and their periods untouched.
		 */
		static void schedule() {
			// Runs only while an unmetered network such as Wi-Fi is available.
			PeriodicWorkRequest autodescargasWifi =
					new PeriodicWorkRequest.Builder(AutodescargasWorker.class, 10, TimeUnit.MINUTES)
							.setConstraints(new Constraints.Builder()
									.setRequiredNetworkType(NetworkType.UNMETERED)
									.build()
							)
							.build();

			// This hourly job runs on metered networks. The download itself still stops there
			// unless the Wi-Fi check in AutoDescargas passes.
			PeriodicWorkRequest autodescargasCell =
					new PeriodicWorkRequest.Builder(AutodescargasWorker.class, 1, TimeUnit.HOURS)
							.setConstraints(new Constraints.Builder()
									.setRequiredNetworkType(NetworkType.METERED)
									.build()
							)
							.build();

			WorkManager workManager = WorkManager.getInstance();
			workManager.enqueueUniquePeriodicWork("autodescargas wifi", ExistingPeriodicWorkPolicy.KEEP, autodescargasWifi);
			workManager.enqueueUniquePeriodicWork("autodescargas cell", ExistingPeriodicWorkPolicy.KEEP, autodescargasCell);
		}

	}
}
