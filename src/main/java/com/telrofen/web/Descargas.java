/*
 * Queues file downloads by URL on a shared priority thread pool and reports each outcome to
 * DescargaListener objects. descargar keeps one Descarga per URL in a lock-guarded map and a group
 * map, and adds further listeners and destination files to a pending entry instead of fetching
 * twice. The pool runs Descarga.run, which fetches into the first destination, copies it to the
 * others, unregisters itself and notifies listeners. cancelar, cambiarPrioridad and the listener
 * methods act only on entries still in the map. cadenaDeURL is a separate blocking helper that
 * returns a page as text.
 */
package com.telrofen.web;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;
import com.telrofen.utils.Almacenamiento;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class Descargas {
	/**
	 * Lower values leave the queue first, so PRIORIDAD_MAS_ALTA outranks ALTA, then MEDIA, BAJA
	 * and MAS_BAJA; new downloads start at 0.
	 */
	public static final int PRIORIDAD_BAJA = 1000;
	public static final int PRIORIDAD_MAS_BAJA = 2000;
	public static final int PRIORIDAD_ALTA = -1000;
	public static final int PRIORIDAD_MEDIA = 0;
	public static final int PRIORIDAD_MAS_ALTA = -2000;
	public static final String GRUPO_GENERAL = "Descargas.GENERAL";
	/**
	 * Set to true when a download stops because storage lacks room for its Content-Length; this
	 * class never clears it.
	 */
	public static boolean cancelarPorEspacio = false;
	private static Toast toastEspacio = null;
	/**
	 * Pending or running downloads keyed by source URL; this map and grupos are only read or
	 * changed while holding lock.
	 */
	private static Map<URL, Descarga> descargas = new HashMap<URL, Descarga>();
	/**
	 * Group name to its downloads; remover drops single entries, but the lists themselves are
	 * kept.
	 */
	private static Map<String, List<Descarga>> grupos = new HashMap<String, List<Descarga>>();
	private static final int nucleos = Runtime.getRuntime()
			.availableProcessors();
	private static final int tiempo = 1;
	private static final TimeUnit unidad = TimeUnit.SECONDS;
	private static ThreadPoolExecutor ejecutor = null;
	static {
		// Core and maximum size both equal the processor count and the queue is unbounded, so up
		// to nucleos downloads run at once and the rest wait in compareTo order; a task handed
		// straight to a new thread skips the queue. Idle threads end after one second.
		BlockingQueue<Runnable> blockingQueue = new PriorityBlockingQueue<Runnable>();
		ejecutor = new ThreadPoolExecutor(nucleos, nucleos, tiempo, unidad,
				blockingQueue);
		ejecutor.allowCoreThreadTimeOut(true);
		ejecutor.setThreadFactory(new MiThreadFactory());
	}
	private static ReentrantLock lock = new ReentrantLock();
	private static android.os.Handler uiThreadHandler = new android.os.Handler(
			Looper.getMainLooper());
	/**
	 * cadenaDeURL compares against this to reject blocking network calls on the main thread.
	 */
	private static Thread uiThread = Looper.getMainLooper().getThread();

	public static void descargar(URL fuente, File destino,
			DescargaListener oyente, String grupo) {
		lock.lock();
		try {
			// An existing entry for the URL is reused, so a second request for a pending URL only
			// adds its listener and destination.
			Descarga descarga = descargas.get(fuente);
			// With the file already on disk no request is made: if there is a listener, a new
			// Descarga reports success at once, while lock is held and on the calling thread
			// unless the listener asks for the main thread; it is grouped but not put in
			// descargas.
			if (destino.exists()) {
				// si el archivo ya fue descargado y tiene un listener para
				// informar su existencia
				if (oyente != null) {
					descarga = new Descarga(fuente, destino);
					descarga.addListener(oyente);
					descarga.notificarListenersExito();
					descarga.grupo = (grupo != null) ? grupo : GRUPO_GENERAL;
					agregarAGrupo(descarga);

				}
			} else {
				if (descarga == null) {
					descarga = new Descarga(fuente, destino);
					descarga.addListener(oyente);
					descargas.put(fuente, descarga);
					descarga.grupo = (grupo != null) ? grupo : GRUPO_GENERAL;
					agregarAGrupo(descarga);
					// execute may hand this to an idle thread at once; run cannot unregister it
					// before this method releases lock, because remover takes the same lock.
					ejecutor.execute(descarga);
				} else {
					descarga.addListener(oyente);
				}
			}
			// Adds the caller's file as an extra destination unless an equal File is already
			// listed; copiarIO fills it from the first one.
			if (descarga != null) {
				descarga.agregarDestino(destino);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Descarga un recurso en el grupo {@link #GRUPO_GENERAL}
	 * 
	 * @param fuente
	 * @param destino
	 * @param oyente
	 * @see Descargas#descargar(URL, File, DescargaListener, String)
	 */
	public static void descargar(URL fuente, File destino,
			DescargaListener oyente) {
		descargar(fuente, destino, oyente, GRUPO_GENERAL);
	}

	/**
	 * Descarga un recurso web especificado como parametro
	 * 
	 * @param recurso
	 * @param oyente
	 * @see Descargas#descargar(URL, File, DescargaListener, String)
	 */
	public static void descargar(RecursoWeb recurso, DescargaListener oyente) {
		descargar(recurso.getFuente(), recurso.getDestino(), oyente,
				recurso.getGrupo());
	}

	/**
	 * Agrega un listener a una descarga determinada
	 * 
	 * @param fuente
	 * @param oyente
	 */
	public static void addListener(URL fuente, DescargaListener oyente) {
		lock.lock();
		try {
			// Has no effect once the download has left the map, so a listener added after the
			// outcome is not told of it.
			Descarga descarga = descargas.get(fuente);
			if (descarga != null) {
				descarga.addListener(oyente);
			}
		} finally {
			lock.unlock();
		}
	}

	public static void removeListener(DescargaListener listener) {
		lock.lock();
		try {
			// Only downloads still in the map are scanned; each one drops the first matching
			// instance from its list.
			for (Descarga descarga : descargas.values()) {
				descarga.removeListener(listener);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Cancela una descarga
	 * 
	 * @param fuente
	 * @return true si se pudo cancelar la descarga, false de otro modo
	 */
	public static boolean cancelar(URL fuente) {
		lock.lock();
		try {
			Descarga descarga = descargas.get(fuente);
			if (descarga == null) {
				return false;
			}
			// run checks this flag only before starting, so a queued download ends with fracaso
			// "Cancelada" while one already running completes; the return value tells these cases
			// apart.
			descarga.cancelada = true;
			return !descarga.iniciada;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Cancela todas las descargas en un grupo
	 * 
	 * @param grupo
	 */
	public static void cancelar(String grupo) {
		lock.lock();
		try {
			// Flags every download in the group, running ones included, though these are not
			// stopped; an unknown name returns without effect.
			List<Descarga> descargas = grupos.get(grupo);
			if (descargas == null) {
				return;
			}
			Iterator<Descarga> iterator = descargas.iterator();
			while (iterator.hasNext()) {
				Descarga descarga = iterator.next();
				descarga.cancelada = true;
			}
		} finally {
			lock.unlock();
		}
	}

	public static String cadenaDeURL(URL url) throws IOException {
		return cadenaDeURL(url, Charsets.UTF_8);
	}

	public static String cadenaDeURL(URL url, Charset charset)
			throws IOException {
		// Rejects the main thread before any connection is opened.
		if (Thread.currentThread() == uiThread) {
			throw new IllegalStateException(
					"No se puede acceder a internet desde el thread de UI");
		}
		HttpsURLConnection conexion = (HttpsURLConnection) url
				.openConnection();
		conexion.setRequestProperty("User-Agent",
				Configuracion.agenteDescargas());
		conexion.setRequestMethod("GET");
		conexion.setReadTimeout(10000);
		conexion.setConnectTimeout(5000);
		conexion.setDoOutput(false);
		conexion.setDoInput(true);
		conexion.setUseCaches(true);
		// Any status other than 200 returns null; the whole body is read into memory and decoded
		// with the given charset, UTF-8 by default. Connecting waits up to 5 s and each read up to
		// 10 s.
		if (conexion.getResponseCode() == HttpURLConnection.HTTP_OK
				&& conexion.getInputStream() != null) {
			return IOUtils.toString(new InputStreamReader(
					conexion.getInputStream(), charset));
		}
		return null;
	}

	/**
	 * Cambia la prioridad de una descarga
	 * 
	 * @param fuente
	 * @param prioridad
	 *            nueva prioridad, mientras menor el valor mayor el la
	 *            prioridad. Positivo es baja prioridad, negativo alta
	 *            prioridad, 0 neutral
	 * @return true si la descarga existe, false de otro modo
	 */
	public static boolean cambiarPrioridad(URL fuente, int prioridad) {
		lock.lock();
		try {
			Descarga descarga = descargas.get(fuente);
			if (descarga != null) {
				// The queue does not reorder an element whose priority changes, so a waiting
				// download is removed and queued again. remove returns false once it is running,
				// and then only the field changes. orden is kept, so among equal priorities it
				// goes back to its old place.
				boolean enEspera = ejecutor.remove(descarga);
				descarga.prioridad = prioridad;
				if (enEspera) {
					ejecutor.execute(descarga);
				}
			}
			return descarga != null;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * One fetch of one URL into one or more files, run by the pool and ordered in its queue by
	 * priority, then by creation order.
	 */
	private static class Descarga implements Runnable,
			Comparable<Descarga> {
		/**
		 * Shared by all downloads, so each gets a distinct, increasing orden.
		 */
		private static final AtomicInteger secuencia = new AtomicInteger();
		URL fuente;
		List<File> destinos = new ArrayList<File>();
		/**
		 * Guarded by synchronizing on the list itself; addListener, removeListener and both
		 * notifiers do so.
		 */
		List<DescargaListener> listeners;
		boolean iniciada = false;
		boolean cancelada = false;
		int prioridad = 0;
		final int orden = secuencia.getAndIncrement(); // a igual prioridad, en el orden pedido
		String grupo = GRUPO_GENERAL;

		@SuppressWarnings("unused")
		private Descarga() {
		}

		public Descarga(URL fuente, File destino) {
			this.fuente = fuente;
			destinos.add(destino);
			listeners = new ArrayList<DescargaListener>();
		}

		public void run() {
			// Marked as started first, so a later cancelar returns false.
			iniciada = true;
			if (cancelada) {
				remover();
				synchronized (listeners) {
					notificarListenersFracaso("Cancelada");
					return;
				}
			}

			boolean exito = false;
			String fracaso = null;
			try {
				// conectar
				HttpURLConnection conexion = (HttpURLConnection) fuente
						.openConnection();
				conexion.setRequestProperty("User-Agent",
						Configuracion.agenteDescargas());
				conexion.setRequestMethod("GET");
				conexion.setReadTimeout(10000);
				conexion.setConnectTimeout(5000);
				conexion.setDoOutput(false);
				conexion.setDoInput(true);
				conexion.setUseCaches(true);
				conexion.connect();
				int status = conexion.getResponseCode();
				// getContentLength gives -1 when the length is unknown, so only an explicit zero
				// is rejected here, and the space checks below then compare against -1.
				if (conexion.getContentLength() == 0) {
					fracaso = "Archivo vacío " + fuente;
				} else {
					switch (status) {
					// Si la conexion responde favorablemente se
					// procede a bajar el archivo con su tamaño
					case HttpURLConnection.HTTP_OK:
						// The first destination is created or truncated before the free-space
						// check.
						OutputStream out = new FileOutputStream(
								destinos.get(0));
						InputStream in = new BufferedInputStream(
								conexion.getInputStream());
						// Free space on the first medium found (SD card, then external, then
						// internal) must exceed Content-Length. For example, with 5,000,000 bytes
						// needed and 4,000,000 free, the copy is skipped, the flag is set and the
						// toast shown, and fracaso stays null, so listeners get a null reason.
						if (Almacenamiento.tieneMemoriaSDCard()) {
							if (Almacenamiento.sdCardDisponibleBytes() > conexion
									.getContentLength()) {
								copiarIO(in, out);
								exito = true;
							} else {
								cancelarPorEspacio = true;
								toastError();
							}
						} else if (Almacenamiento.tieneMemoriaExterna()) {
							if (Almacenamiento.externoDisponibleBytes() > conexion
									.getContentLength()) {
								copiarIO(in, out);
								exito = true;
							} else {
								cancelarPorEspacio = true;
								toastError();

							}
						} else {
							if (Almacenamiento.internoDisponibleBytes() > conexion
									.getContentLength()) {
								copiarIO(in, out);
								exito = true;
							} else {
								cancelarPorEspacio = true;
								toastError();
							}
						}
						break;
					// cualquier otra respuesta se informa como fracaso
					default: {
						String msg = conexion.getResponseMessage();
						// For example, a 404 becomes "Response code: 404 Not Found" followed by
						// the URL.
						fracaso = String.format(
								Configuracion.defaultLocale(),
								"Response code: %d %s %s", status, msg,
								fuente);
						break;
					}
					}
				}
				conexion.disconnect();
			} catch (IOException e) {
				fracaso = e.getLocalizedMessage();
			}
			// siempre, al final removemos la descarga
			remover();
			if (!exito) {
				// sin espacio o copia interrumpida: no queda un archivo vacío o a medias
				FileUtils.deleteQuietly(destinos.get(0));
			}
			// Exactly one notifier runs, after the entry has left the map, so a descargar call
			// made from a listener finds no pending entry for this URL.
			synchronized (listeners) {
				if (exito) {
					// notificamos a los listeners del éxito
					notificarListenersExito();
				} else {
					// notificamos el fracaso
					notificarListenersFracaso(fracaso);
				}
			}
		}

		private void copiarIO(InputStream in, OutputStream out)
				throws IOException {
			IOUtils.copy(in, out);
			in.close();
			out.close();
			// The extra destinations are copies of the first file, made only after both streams
			// are closed.
			if (destinos.size() > 1) {
				Configuracion.v("multiples destinos");
				for (int i = 1; i < destinos.size(); i++) {
					File destino = destinos.get(i);
					FileUtils.copyFile(destinos.get(0), destino);
				}
			}
		}

		/**
		 * Posts a short out-of-space toast to the main thread when none is recorded; otherwise it
		 * cancels the recorded toast and clears the reference.
		 */
		private void toastError() {
			final String mensaje = Configuracion.getString(R.string.sin_espacio_descarga);
			if (toastEspacio == null) {
				uiThreadHandler.post(new Runnable() {
					public void run() {
						toastEspacio = Toast.makeText(Configuracion.appContext, mensaje,
								Toast.LENGTH_SHORT);
						toastEspacio.setDuration(Toast.LENGTH_SHORT);
						toastEspacio.show();
					}
				});
			} else {
				toastEspacio.cancel();
				toastEspacio = null;
			}
		}

		/**
		 * Called by run on every path. The group list exists because agregarAGrupo added this
		 * download before it was queued.
		 */
		private void remover() {
			lock.lock();
			try {
				descargas.remove(fuente);
				List<Descarga> grupo = grupos.get(this.grupo);
				grupo.remove(this);
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Agrega un oyente para escuchar los eventos en este descarga
		 * 
		 * @param listener
		 */
		public void addListener(DescargaListener listener) {
			// Null is ignored; the same listener may be added twice and is then notified twice.
			if (listener != null) {
				synchronized (listeners) {
					listeners.add(listener);
				}
			}
		}

		public void removeListener(DescargaListener listener) {
			if (listener != null) {
				synchronized (listeners) {
					listeners.remove(listener);
				}
			}
		}

		private static void notificarListenerExito(final URL fuente,
				final DescargaListener oyente) {
			// Main-thread listeners are posted to the Handler and run later. Others run on the
			// current thread: a pool thread for a real download, or the caller of descargar when
			// the file was already present.
			if (oyente.isResponderEnUIThread()) {
				uiThreadHandler.post(new Runnable() {
					public void run() {
						oyente.exito(fuente);
					}
				});
			} else {
				oyente.exito(fuente);
			}
		}

		/**
		 * Notifica a todos los listeners agregados el éxito en la descarga
		 */
		public void notificarListenersExito() {
			synchronized (listeners) {
				for (DescargaListener listener : listeners) {
					notificarListenerExito(fuente, listener);
				}
			}
		}

		/**
		 * Notifica a los listeners el fracaso en la descarga
		 */
		public void notificarListenersFracaso(final String motivo) {
			synchronized (listeners) {
				for (final DescargaListener oyente : listeners) {
					if (oyente.isResponderEnUIThread()) {
						uiThreadHandler.post(new Runnable() {
							public void run() {
								oyente.fracaso(fuente, motivo);
							}
						});
					} else {
						oyente.fracaso(fuente, motivo);
					}
				}
			}
		}

		@Override
		public int compareTo(Descargas.Descarga descarga) {
			// Orders by ascending priority, then ascending orden. For example, an ALTA download
			// created fifth runs before a MEDIA one created first, and two MEDIA downloads run in
			// creation order.
			return prioridad < descarga.prioridad ? -1
					: (prioridad == descarga.prioridad ? Integer.compare(orden, descarga.orden) : 1);
		}

		public void agregarDestino(File destino) {
			// File.equals compares paths, so each path is written only once.
			if (!destinos.contains(destino)) {
				destinos.add(destino);
			}

		}
	}

	public static class MiThreadFactory implements ThreadFactory {
		private static AtomicInteger numero = new AtomicInteger(1);

		@Override
		public Thread newThread(Runnable runnable) {
			// The counter is static and never reset, so threads recreated after the idle timeout
			// get new numbers: Descargas-1, Descargas-2 and so on.
			return new Thread(runnable, "Descargas-" + numero.getAndIncrement());
		}

	}

	private static void agregarAGrupo(Descarga descarga) {
		// The caller must hold lock. The list is created on first use of a group name and put back
		// each time, which changes nothing for an existing list.
		List<Descarga> listaGrupo = grupos.get(descarga.grupo);
		if (listaGrupo == null) {
			listaGrupo = new ArrayList<Descargas.Descarga>();
		}
		listaGrupo.add(descarga);
		grupos.put(descarga.grupo, listaGrupo);
	}
}
