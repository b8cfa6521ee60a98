/*
 * Checks whether the edition offered by the server differs from the newest one stored locally. If
 * it does, and the device is on Wi-Fi with download rights, it downloads the document, then its
 * resources, then the cover image, and finally posts a notification. Control passes down a chain:
 * buscarActualizacion, iniciarProceso, validarPortadasNuevas, descargarDocumento,
 * descargarRecursos, descargarPortada, notificar. From the resource download onward, each later
 * step is started from a progress callback or a download listener rather than by a return value.
 * The only state the steps share is the context passed to the constructor.
 */
package com.telrofen.servicios;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.entitlements.TaskPermisos;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.notificaciones.CanalesDeNotificacion;
import com.telrofen.ui.VistaSplash;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Callback;
import com.telrofen.utils.Conectividad;
import com.telrofen.utils.Progreso;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;
import com.telrofen.web.TaskDescargarDocumento;
import com.telrofen.web.TaskObtenerPortadas;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class AutoDescargas {

	/**
	 * Used for the notification service, app resources and the pending intent that opens the app.
	 */
	private Context contexto;
	private int contadorDescargas;
	/**
	 * Channel id. The channel is checked with this id before any notification is built with it.
	 */
	private static final String CANAL_AUTODESCARGAS = "CANAL_AUTODESCARGAS";


	public AutoDescargas(Context contexto) {
		this.contexto = contexto;
	}

	/**
	 * Nothing is returned. Progress and errors show up only as log lines, analytics events and, at
	 * the end, a notification.
	 */
	public void buscarActualizacion() {
		iniciarProceso();
	}

	private void iniciarProceso() {
		Configuracion.v("Inicio de Proceso para verificar nuevas portadas");
		try {
			// Element 0 is treated as the most recent stored cover.
			List<Portada> portadasAnteriores = Database.portadasDescendientes(Configuracion.getIdRevista());
			// With no stored covers there is nothing to compare with, so the server is not asked
			// at all.
			if (portadasAnteriores.isEmpty()) {
				Configuracion.v("No había portadas anteriores");
			} else {
				Portada portadaAnterior = portadasAnteriores.get(0);
				Configuracion.v("Ultima Portada Anterior: " + portadaAnterior.periodoStr);

				Configuracion.v("Buscando nuevas Portadas");
				// Element 0 of this list is the candidate new edition. An empty list ends the
				// check.
				List<Portada> portadasNuevas = TaskObtenerPortadas.tarea();

				if (!portadasNuevas.isEmpty()) {
					validarPortadasNuevas(portadasNuevas, portadaAnterior);
				}
			}
		} catch (SQLException e) {
			Configuracion.v("Error al verificar ejemplares anteriores " + e.getMessage());
		} catch (IndexOutOfBoundsException e) {
			Configuracion.v("No existen datos, registrando portadas y reiniciando");
		} catch (Exception e) {
			Configuracion.v("Error al obtener portadas de web: " + e.getMessage());
		}
	}

	private void validarPortadasNuevas(final List<Portada> portadas, final Portada portadaAnterior) {
		final Portada portadaNueva = portadas.get(0);
		Configuracion.v("Ultima Portada Descargada: " + portadaNueva.periodoStr);

		// Covers are compared by id only, not by order. Any mismatch starts the download path,
		// whether or not the server's id is newer. For example, local 40 and remote 41 go on,
		// while 41 and 41 stop here.
		if (portadaAnterior.idPortada !=  portadaNueva.idPortada) {//Si la portada es diferente
			Configuracion.v("Portadas Diferentes");

			Analytics.evento("Servicios", "Autodescarga", "Inicio", 0L);

			// Si esta conectado por WIFI, Descarcar Documento
			if (Conectividad.tieneInternet() && Conectividad.esPorWifi()) {

				// Needs internet over Wi-Fi plus a download entitlement for this id. Otherwise the
				// run stops silently, even though the start event has already been sent.
				if (TaskPermisos.descargar(portadaNueva.idPortada)) {
					Configuracion.v("Tiene Internet Wifi y permiso de Descarga");
					descargarDocumento(portadaNueva);
				}
			}
		}
	}

	private void descargarDocumento(Portada portada) {
		try {
			// A document already stored under this id is not fetched again, so later runs after a
			// completed download stop here.
			if (!DatabaseHelper.get(Documento.class).idExists(portada.idPortada)) {
				Configuracion.v("No existe documento, descargandolo");
				final Documento documentoDescargado = TaskDescargarDocumento.descargarDocumento(portada.idPortada, true);

				if(documentoDescargado != null) {
					// Resources and cover are fetched only when storage reports enough room.
					// Otherwise no notification is posted.
					if(Almacenamiento.tieneSuficiente()) {
						descargarRecursos(documentoDescargado, portada);
					}
				}
			}

		}  catch (Exception e) {
		}
	}


	private void descargarRecursos(final Documento documentoDescargado, final Portada nuevaPortada) {
		// The callback may be called many times. Only the finished state saves the document and
		// moves on to the cover.
		documentoDescargado.descargar(new Callback<Progreso>() {
			@Override
			public void callback(Progreso progreso) {
				if (progreso.terminado()) {
					Configuracion.v("Documento descargado " + documentoDescargado.periodoStr);
					try {
						// The flag is saved before the cover download starts, so a failed cover
						// still leaves the document marked complete. A save error is logged, and
						// the cover step runs anyway.
						documentoDescargado.recursosCompletos = true;
						documentoDescargado.update();
					} catch (SQLException e) {
						Configuracion.v("Error al actualizar documento en BD {0}", e);
					}
					descargarPortada(nuevaPortada);
				}
			}
		});
	}

	private void descargarPortada(final Portada portada) {
		try {
			// The image URL is the configured base, then ruta, then ".jpg". For example, ruta
			// "abc/p1" gives base + "abc/p1.jpg".
			final URL urlPortada = new URL(String.format("%s%s.jpg", Configuracion.getURLBaseImagenes(), portada.ruta));
			// The local file takes only the last segment of ruta, with no ".jpg" added. For
			// example, "abc/p1" is saved as "p1" in the covers folder.
			final File path = FileUtils.getFile(Almacenamiento.pathPortadas(), FilenameUtils.getName(portada.ruta));

			// Success and failure both end in a notification. On failure the default image is
			// used.
			Descargas.descargar(urlPortada, path, new DescargaListener(true) {
				@Override
				public void exito(URL urlDescarga) {
					Bitmap imagen = BitmapFactory.decodeFile(path.getAbsolutePath());
					notificar(imagen);
				}

				@Override
				public void fracaso(URL urlDescarga, String mensajeError) {
					notificar(null);
				}
			});

		} catch (MalformedURLException e) {
			// A malformed URL also results in a notification, just without the cover.
			notificar(null);
			e.printStackTrace();
		}
	}



	private void notificar(Bitmap imagenPortada) {
		Configuracion.v("Notificando nueva edicion");
		Analytics.evento("Servicios", "Autodescarga", "Finalizado", 0L);

		NotificationManager notificationManager = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
		// Without the notification service nothing is shown, although the finish event has already
		// been recorded.
		if (notificationManager == null) {
			return;
		}

		Intent intent = new Intent(contexto, VistaSplash.class);
		// Tapping the notification opens the splash screen. With request code 0 and
		// FLAG_UPDATE_CURRENT, the same pending intent is reused each time.
		PendingIntent pendingIntent = PendingIntent.getActivity(contexto, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		CanalesDeNotificacion.verificarCanal(contexto, CANAL_AUTODESCARGAS, Configuracion.getString(R.string.nueva_edicion));
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(contexto, CANAL_AUTODESCARGAS);

		// The cover may be missing: no download, or a file that could not be decoded. In that case
		// the splash drawable is used instead.
		if (imagenPortada == null) {
			imagenPortada = BitmapFactory.decodeResource(contexto.getResources(), R.drawable.splash);
		}

		// Each side is halved with integer division. For example, 801x1200 becomes 400x600.
		int ancho = imagenPortada.getWidth() / 2;
		int alto = imagenPortada.getHeight() / 2;
		Bitmap imagenReducida = Bitmap.createScaledBitmap(imagenPortada, ancho, alto, true);

		builder.setSmallIcon(android.R.drawable.arrow_down_float);
		builder.setLargeIcon(BitmapFactory.decodeResource(contexto.getResources(), R.drawable.ic_launcher));
		builder.setContentTitle(Configuracion.app_name());
		builder.setContentText(Configuracion.getString(R.string.nueva_edicion));
		// The values alternate wait and vibrate times in milliseconds: wait 1 s, then vibrate for
		// 1 s and pause for 1 s.
		builder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
		// The white light stays on for 3000 ms and off for 3000 ms.
		builder.setLights(Color.WHITE, 3000, 3000);
		builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		builder.setAutoCancel(true);

		NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
		bigPictureStyle.bigPicture(imagenReducida);
		bigPictureStyle.setSummaryText(Configuracion.getString(R.string.nueva_edicion));
		builder.setStyle(bigPictureStyle);


		builder.setContentIntent(pendingIntent);
		// The fixed id 1 means a new edition notice replaces any earlier one still showing.
		notificationManager.notify(1, builder.build());

		// Only the full-size source is recycled, after the build. The halved bitmap handed to the
		// style is left alone.
		imagenPortada.recycle();
	}

}
