/*
 * Opens one document by id: it checks access, obtains access when missing, downloads the document
 * and its resources if needed, and then starts VistaDocumento. Blocking work (database queries,
 * downloads, update checks) runs on a single-thread executor, while every dialog and toast change
 * is posted to the main thread through mainHandler. When Entitlements denies access, the flow
 * tries an external subscription check, then a stored code, then a purchase; any of these that
 * succeeds resumes in abrirDescargarEjemplar. A static enDescarga flag blocks new runs from every
 * instance until notificarResultado clears it and passes the boolean outcome to the callback.
 */
package com.telrofen.servicios;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.entitlements.Entitlements.Acceso;
import com.telrofen.entitlements.Entitlements.Permiso;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Callback;
import com.telrofen.utils.Conectividad;
import com.telrofen.utils.Progreso;
import com.telrofen.utils.SavePreferences;
import com.telrofen.web.Descargas;
import com.telrofen.web.RecursoWeb;
import com.telrofen.web.RespuestaExterna;
import com.telrofen.web.ServicioSuscripcion;
import com.telrofen.web.TaskActualizarDocumento;
import com.telrofen.web.TaskDescargarDocumento;

import java.sql.SQLException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class DescargaDeDocumento {
	private final long idDocumento;
	private final Callback<Boolean> callback;
	private final Activity contexto;
	private final Handler mainHandler;
	/**
	 * Single-thread executor, so queued tasks such as abrirDescargarEjemplar run one after another
	 * in the order they were submitted.
	 */
	private final ExecutorService executor;
	/**
	 * Current progress dialog, shared by all steps of the flow; resetDialogo dismisses the old one
	 * before creating and storing a replacement.
	 */
	private ProgressDialog dialogo;
	private String producto, periodoStr;
	/**
	 * Set after the first update check, so the recursive call in abrirDescargarEjemplar opens or
	 * downloads instead of checking again.
	 */
	private boolean documentoVerificado;
	/**
	 * Static, so it is shared across instances: while true, descargarDocumento on any instance
	 * returns at once without showing anything.
	 */
	private static boolean enDescarga;

	public DescargaDeDocumento(long idDocumento, Activity contexto, String producto, Callback<Boolean> callback) {
		super();
		this.idDocumento = idDocumento;
		this.callback = callback;
		this.contexto = contexto;
		mainHandler = new Handler(Looper.getMainLooper());
		executor = Executors.newSingleThreadExecutor();
		this.producto = producto;
	}

	/**
	 * Takes id and product from the cover; periodoStr is read only by the analytics event sent
	 * after a purchase.
	 */
	public DescargaDeDocumento(Portada portada, Activity contexto, Callback<Boolean> callback) {
		this(portada.idPortada, contexto, portada.productoAndroid, callback);
		periodoStr = portada.periodoStr;
	}

	/**
	 * Clears the busy flag at once on the calling thread, then dismisses the dialog and invokes
	 * the callback on the main thread; the post queued by descargarDocumento has set dialogo
	 * before this runs.
	 */
	private void notificarResultado(final boolean exito) {
		enDescarga = false;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				dialogo.dismiss();
				callback.callback(exito);
			}
		});
	}

	public void descargarDocumento() {
		// On the UI thread the method resubmits itself to the executor and returns, so the
		// database query and access check never block the UI.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			executor.submit(new Runnable() {
				@Override
				public void run() {
					descargarDocumento();
				}
			});
			return;
		}
		// A run already in progress makes this call a no-op; the flag is cleared only in
		// notificarResultado.
		if (enDescarga) {
			return;
		}
		enDescarga = true;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				dialogo = resetDialogo();
				dialogo.setMessage(contexto.getString(R.string.iniciando_descarga));
				dialogo.show();
			}
		});
		try {
			Documento d = DatabaseHelper.get(Documento.class).queryForId(idDocumento);
			// A document that is already stored locally may be opened offline, but a missing one
			// can't be downloaded without a connection, so the run fails early. A SQL error only
			// logs and falls through to the access check.
			if (d == null) {
				if (!Conectividad.tieneInternet()) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							dialogo.setMessage(Configuracion.getString(R.string.dialogo_requiere_conexion));
						}
					});
					notificarResultado(false);
					return;
				}
			}
		} catch (SQLException e) {
			Configuracion.v("No se pudo cargar ejemplar", e);
		}
		// With access granted the ejemplar is opened or downloaded; otherwise one fallback is
		// chosen, in this order: external subscription when its flag is set, then a stored code
		// when codes are enabled and the code is non-empty, then a purchase.
		Entitlements.getEntitlements().tieneAcceso(idDocumento, Permiso.ABRIR_EJEMPLAR, false, new Callback<Acceso>() {
			@Override
			public void callback(Acceso object) {
				if (object.puedeEntrar) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							dialogo = resetDialogo();
							dialogo.setMessage(Configuracion.getString(R.string.abriendo_ejemplar));
							// Work starts from onShow, so abrirDescargarEjemplar only updates a
							// dialog that is already visible.
							dialogo.setOnShowListener(new OnShowListener() {
								@Override
								public void onShow(DialogInterface dialog) {
									executor.submit(new Runnable() {
										@Override
										public void run() {
											abrirDescargarEjemplar();
										}
									});
								}
							});
							dialogo.show();
						}
					});
				} else {
					String usuarioSubscripcionExt = Configuracion.getPreferenciaString(R.string.usuario_suscripcion_ext, "");
					String claveSubscripcionExt = Configuracion.getPreferenciaString(R.string.contrasena_suscripcion_ext, "");
					String codigoBbMundo = SavePreferences.getString(contexto, "codigo_BBMundo");

					if (Configuracion.getPreferenciaBoolean(R.bool.suscripcion_vigente_ok, false)) {
						validaSuscipcionExterna(usuarioSubscripcionExt, claveSubscripcionExt);
					} else if (Configuracion.usaCodigos() && codigoBbMundo.length() > 0) {
						validaCodigo(codigoBbMundo);
					} else {
						comprar();
					}
				}
			}
		});
	}

	/**
	 * Notas <br>
	 * Cuando los documentos no están descargados se hace toda la descarga <br>
	 */
	private void abrirDescargarEjemplar() {
		Documento documento = null;
		try {
			documento = DatabaseHelper.get(Documento.class).queryForId(idDocumento);
		} catch (SQLException e) {
			Configuracion.v("No se pudo cargar el ejemplar", e);
			documento = null;
		}
		// Not stored locally: it is downloaded only when Almacenamiento reports more than 1
		// available; otherwise a toast is shown and the run fails.
		if (documento == null) {
			long disponible = Almacenamiento.internoDisponible();
			if (disponible > 1) {
				try {
					documento = TaskDescargarDocumento.descargarDocumento(idDocumento, false);
				} catch (Exception e) {
					Configuracion.e(e);
					notificarResultado(false);
					return;
				}
			} else {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(Configuracion.appContext, R.string.sin_espacio_descarga, Toast.LENGTH_SHORT).show();
					}
				});
				notificarResultado(false);
				return;
			}
		}

		// A stored true flag is taken as is; when it is false, each resource's destination file is
		// checked and the loop stops at the first missing one. For example, with three resources
		// and the second missing, the loop breaks at the second and the download branch runs. A
		// complete set is saved so later opens skip this scan.
		boolean recursosCompletos = documento.recursosCompletos;
		if (!recursosCompletos) {
			recursosCompletos = true;
			for (RecursoWeb recurso : documento.listaDeRecursos()) {
				if (!recurso.getDestino().exists()) {
					recursosCompletos = false;
					break;
				}
			}
			if (recursosCompletos) {
				documento.recursosCompletos = true;
				try {
					documento.update();
				} catch (SQLException e) {
					Configuracion.v("No se pudo guardar que documento tiene todos los recursos");
				}
			}
		}

		if (recursosCompletos) {
			// Con conexión, se busca una vez si hay actualizaciones antes de abrir
			if (Conectividad.tieneInternet() && !documentoVerificado) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						dialogo.setMessage(Configuracion.getString(R.string.verificando_actualizaciones));
					}
				});
				// After the update the method calls itself to reload the document and re-check its
				// resources; documentoVerificado keeps this recursion to one level.
				TaskActualizarDocumento.actualizarDocumento(documento.idDocumento);
				documentoVerificado = true;
				abrirDescargarEjemplar();
			} else {
				final Documento documentoListo = documento;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						abrirEjemplar(documentoListo);
					}
				});
			}
		} else {
			// cancelado is shared by the dialog buttons and the progress callback. The latch holds
			// this worker thread until the dialog, with its buttons and listeners, is shown, so
			// progress updates never reach a dialog that has not been set up yet.
			final AtomicBoolean cancelado = new AtomicBoolean(false);
			final CountDownLatch latch = new CountDownLatch(1);
			final Documento documentoFinal = documento;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					// resetDialogo stores the new dialog in dialogo itself, which is why its
					// return value can be ignored here.
					resetDialogo();
					dialogo.setMessage(Configuracion.getString(R.string.iniciando_descarga));
					dialogo.setButton(DialogInterface.BUTTON_NEGATIVE, Configuracion.getString(R.string.cancelar), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					dialogo.setButton(DialogInterface.BUTTON_POSITIVE, Configuracion.getString(R.string.leer_ahora), new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Read now stops progress handling and opens the document with the
							// resources downloaded so far.
							cancelado.set(true);
							abrirEjemplar(documentoFinal);
						}
					});

					dialogo.setCancelable(true);
					dialogo.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Configuracion.v("Descarga de edicion cancelada");
							cancelado.set(true);
							// Cancelling stops the document's whole download group and reports
							// failure, which also clears enDescarga.
							Descargas.cancelar(documentoFinal.grupoDescarga());
							notificarResultado(false);
						}
					});
					dialogo.show();
					latch.countDown();
				}
			});
			try {
				latch.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			final long tamanoDocumento = documento.tamañoDocumento;
			documento.descargar(new Callback<Progreso>() {
				@Override
				public void callback(final Progreso progreso) {
					if (cancelado.get()) {
						return;
					}
					String mensaje = Configuracion.getString(R.string.descargando_x_x, progreso.getPorcentage());
					if (tamanoDocumento == 0) {
						dialogo.setMessage(mensaje);
					} else {
						dialogo.setMessage(mensaje);
					}
					// Scales the percentage to the dialog's maximum; for example, a maximum of 100
					// and 45 percent gives 45.
					dialogo.setProgress((int) (dialogo.getMax() * progreso.getPorcentage() / 100));
					// Checks run in order. If space runs out or the connection is lost while the
					// dialog is visible, cancel() fires the OnCancelListener above, which stops
					// the download and reports failure, and an alert then offers to open the
					// document anyway. If the dialog is not showing, failure is reported directly.
					if (Descargas.cancelarPorEspacio && dialogo.isShowing()) {
						dialogo.cancel();
						alertaSinMemoria(documentoFinal);
						cancelado.set(true);
					} else if (!Conectividad.tieneInternet() && dialogo.isShowing()) {
						dialogo.cancel();
						alertaConexionPerdida(documentoFinal);
						cancelado.set(true);
					} else if (Descargas.cancelarPorEspacio || !Conectividad.tieneInternet()) {
						cancelado.set(true);
						notificarResultado(false);
					} else if (progreso.getTotal() <= progreso.getProgreso()) {
						documentoFinal.recursosCompletos = true;
						try {
						documentoFinal.update();
						Analytics.evento("edicion", "descarga", documentoFinal.periodoStr, 0);
						} catch (SQLException e) {
							Configuracion.v("No se pudo guardar que documento tiene todos los recursos");
						}
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								abrirEjemplar(documentoFinal);
							}
						});
					}
				}
			});
		}
	}

	/**
	 * The download has already been reported as failed through the cancel listener. Continue opens
	 * the document with only the resources it has, and exit only logs.
	 */
	private void alertaSinMemoria(final Documento documentoFinal) {
		AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(Configuracion.getString(R.string.alerta));
		builder.setMessage(Configuracion.getString(R.string.sin_espacio_descarga) + ". " + Configuracion.getString(R.string.continuar) + "?").setCancelable(false)
				.setPositiveButton(Configuracion.getString(R.string.continuar), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						abrirEjemplar(documentoFinal);
					}
				}).setNegativeButton(Configuracion.getString(R.string.salir), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Configuracion.v("Cancel");
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Same choice as alertaSinMemoria, but shown when the connection drops during the download.
	 */
	private void alertaConexionPerdida(final Documento documentoFinal) {
		AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(Configuracion.getString(R.string.alerta));
		builder.setMessage(Configuracion.getString(R.string.conexion_perdida) + ". " + Configuracion.getString(R.string.continuar) + " ?").setCancelable(false)
				.setPositiveButton(Configuracion.getString(R.string.continuar), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						abrirEjemplar(documentoFinal);
					}
				}).setNegativeButton(Configuracion.getString(R.string.salir), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Configuracion.v("Cancel");
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Called only from main-thread code. It reports success first, which clears enDescarga and
	 * dismisses the dialog, then starts the viewer with the document id in a new task, clearing
	 * any activities above it.
	 */
	private void abrirEjemplar(final Documento documento) {
		Analytics.evento("edicion", "apertura", String.valueOf(idDocumento), 0);
		notificarResultado(true);
		Intent intent = new Intent(contexto, VistaDocumento.class);
		intent.putExtra("com.telrofen.DOCUMENTO_ID", documento.idDocumento);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		contexto.startActivity(intent);
	}

	/**
	 * When the credentials are accepted, opening resumes on the executor. When they are rejected
	 * and the subscription was still marked current, the flag is cleared, an expiry toast is
	 * shown, and failure is reported.
	 */
	private void validaSuscipcionExterna(String username, String password) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				dialogo = resetDialogo();
				dialogo.setMessage(Configuracion.getString(R.string.verficando_suscripcion));
				dialogo.show();
			}
		});
		ServicioSuscripcion.verificarSuscripcion(username, password, new Callback<RespuestaExterna>() {
			@Override
			public void callback(RespuestaExterna respuesta) {
				if (respuesta.aceptado) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							abrirDescargarEjemplar();
						}
					});
				} else {
					if (Configuracion.getPreferenciaBoolean(R.bool.suscripcion_vigente_ok, false)) {
						Configuracion.setPreferenciaBoolean(R.bool.suscripcion_vigente_ok, false);
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(contexto, contexto.getString(R.string.suscripcion_expirada), Toast.LENGTH_LONG).show();
							}
						});
						notificarResultado(false);
					}
				}

			}
		});
	}

	/**
	 * A null response fails the run, and an accepted code resumes opening and returns before any
	 * toast. For an expired product, the stored code is cleared and the local document deleted. A
	 * no-access message starts a purchase. In every non-accepted case a toast follows, using the
	 * message, then the title, then a generic string.
	 */
	private void validaCodigo(String codigo) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				dialogo.setMessage(Configuracion.getString(R.string.verficando_codigo));
			}
		});
		ServicioSuscripcion.verificarCodigo(codigo, producto, true, idDocumento, new Callback<RespuestaExterna>() {
			@Override
			public void callback(final RespuestaExterna respuesta) {
				if (respuesta == null) {
					notificarResultado(false);
					return;
				}
				if (respuesta.aceptado) {
					executor.execute(new Runnable() {
						@Override
						public void run() {
							abrirDescargarEjemplar();
						}
					});
					return;
				}
				if (respuesta.mensaje != null) {
					if (respuesta.mensaje.equals("Producto expirado")) {
						SavePreferences.guardarString(Configuracion.appContext, "codigo_BBMundo", "");
						SavePreferences.eliminarPreferencia(contexto, "codigo_BBMundo");
						borrarDocumento();
					} else if (respuesta.mensaje.equals("No cuentas con acceso al ejemplar")) {
						comprar();
					}
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						String mensaje = respuesta.mensaje;
						if (mensaje == null) {
							mensaje = respuesta.titulo;
						}
						if (mensaje == null) {
							mensaje = contexto.getString(R.string.codigo_inactivo);
						}
						Toast.makeText(contexto, mensaje, Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}

	/**
	 * The purchase request itself is made from the main thread. A successful purchase logs the
	 * event and resumes opening on the executor; a refused one reports failure.
	 */
	private void comprar() {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				dialogo.setMessage(Configuracion.getString(R.string.adquiriendo_ejemplar));
				dialogo.show();
				Entitlements.getEntitlements().comprar(producto, new Callback<Acceso>() {
					@Override
					public void callback(Acceso object) {
						if (object.puedeEntrar) {
							executor.execute(new Runnable() {
								@Override
								public void run() {
									Analytics.evento("edicion", "compra", periodoStr, 0);
									abrirDescargarEjemplar();
								}
							});
						} else {
							notificarResultado(false);
						}
					}
				});
			}
		});
	}

	/**
	 * Reuses the current dialog to show a deleting message, then asks the stored document to
	 * delete itself; SQL errors are ignored.
	 */
	private void borrarDocumento() {
		AlertDialog dialogoBorrado = dialogo;
		dialogoBorrado.setMessage(Configuracion.getString(R.string.borrando));
		dialogoBorrado.setCanceledOnTouchOutside(false);
		dialogoBorrado.show();
		try {
			Documento d = DatabaseHelper.get(Documento.class).queryForId(idDocumento);
			d.borrar();
		} catch (SQLException e) {
		}
	}

	/**
	 * Creates the dialog on contexto, so it must run on the main thread; every call is inside a
	 * mainHandler post. Taps outside the dialog do not dismiss it.
	 */
	private ProgressDialog resetDialogo() {
		if (dialogo != null) {
			dialogo.dismiss();
		}
		dialogo = new ProgressDialog(contexto);
		dialogo.setCanceledOnTouchOutside(false);
		return dialogo;
	}
}
