/*
 * A single cover tile that shows a publication's cover image and title, plus a ribbon telling
 * whether the document is downloaded, downloadable or must be bought. `setPortada` stores the
 * cover and calls `actualizar`, which builds the title, downloads the image and picks the ribbon
 * once the image is placed. A tap hands the cover to `DescargaDeDocumento`. A long press or the
 * trash button opens a confirmation showing the downloaded size. Confirming shows a progress
 * dialog and runs `TareaBorrar`, which deletes the document, resets the ribbon, drops the cached
 * cover and refreshes the rack lists. Image tasks are tracked so they can be cancelled when the
 * view is detached.
 */
package com.telrofen.ui.rack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Portada;
import com.telrofen.entitlements.TaskPermisos;
import com.telrofen.nativo.R;
import com.telrofen.servicios.DescargaDeDocumento;
import com.telrofen.ui.Ocultable;
import com.telrofen.ui.racknd.FragmentoMisEdiciones;
import com.telrofen.ui.racknd.QuitarAnimBotonMultiRack;
import com.telrofen.ui.racknd.RackND;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Callback;
import com.telrofen.utils.Conectividad;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;
import com.telrofen.web.TaskColocarImagen;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class VistaPortada extends FrameLayout implements Ocultable{

	private Portada portada;
	/**
	 * Image placement tasks started by `actualizar` accumulate here and are all cancelled in
	 * `onDetachedFromWindow`.
	 */
	private List<AsyncTask<?, ?, ?>> tasks = new ArrayList<>();
	private ImageViewPortada vistaImagen;
	private ProgressDialog dialogo = null;
	/**
	 * Set while the delete confirmation is open so that repeated long presses do not stack
	 * dialogs; it is cleared by "no", by cancel, or in `borrarDocumento`.
	 */
	private boolean mostrandoDialogo = false;
	/**
	 * `tapPortada` returns early while this is true; the download callback clears it.
	 */
	private boolean enTap = false;
	private ImageButton trash;

	public VistaPortada(Context context) {
		this(context, null);
	}
	public VistaPortada(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public VistaPortada(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The theme selects both the layout and the set of view ids, and every lookup helper below
		// must use the same choice.
		if(Configuracion.white_theme()){
			LayoutInflater.from(context).inflate(R.layout.vista_portada_white_theme, this, true);
			vistaImagen = findViewById(R.id.imagen_portada_white_theme);
		}else{
			LayoutInflater.from(context).inflate(R.layout.vista_portada, this, true);
			vistaImagen = findViewById(R.id.imagen_portada);
		}
		vistaImagen.setListon(null);
		// In the layout editor preview, the title text is left as inflated.
		if (!isInEditMode()) {
			if(Configuracion.white_theme()){
				((TextView) findViewById(R.id.text_titulo_white_theme)).setText("");
			}else{
				((TextView) findViewById(R.id.text_titulo)).setText("");
			}
		}
		if(Configuracion.white_theme()){
			trash = findViewById(R.id.trash_white_theme);
		}else{
			trash = findViewById(R.id.trash);
		}
		// The trash button starts hidden and is only ever hidden again below.
		trash.setVisibility(GONE);
		trash.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until `setPortada` has supplied a cover, the trash button, tap and long press do
				// nothing.
				if(portada != null)
					borrar();
			}
		});					
		vistaImagen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(portada != null)
					tapPortada();
			}
		});
		vistaImagen.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if(portada != null)
					borrar();
				return true;
			}
		});
	}
	public void setPortada(Portada portada) {
		this.portada = portada;
		actualizar();		
	}

	private ProgressBar getProgresoPortada() {
		if(Configuracion.white_theme()) {
			return findViewById(R.id.progressBar_portada_white_theme);
		}else{
			return findViewById(R.id.progressBar_portada);
		}
	}
	private TextView getVistaTitulo() {
		if(Configuracion.white_theme()){
			return findViewById(R.id.text_titulo_white_theme);
		}else{
			return findViewById(R.id.text_titulo);
		}
	}	
	private void borrar() {
		if (mostrandoDialogo) {
			return;
		}
		try {
			// A confirmation appears only when a `Documento` row with the cover's id exists, so
			// covers that were never downloaded cannot be deleted.
			if(DatabaseHelper.get(Documento.class).idExists(portada.idPortada)){
				mostrandoDialogo = true;
				File path = FileUtils.getFile(Almacenamiento.pathDocumento(portada.idPortada));
				long size = 0;
				if (path.exists() && path.isDirectory()) {
					// The size is integer-divided by one megabyte. For example, 2,621,440 bytes
					// shows "2 MB", anything under 1 MB shows "0 MB", and a missing directory also
					// shows 0.
					size = FileUtils.sizeOfDirectory(path) / FileUtils.ONE_MB;
				}				
				StringBuilder sb = new StringBuilder();
				sb.append(Configuracion.getString(R.string.dialogo_borrar_mensaje));
				sb.append(" ").append(String.valueOf(size)).append(" MB");				
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(Configuracion.getString(R.string.alerta));
				builder.setMessage(sb.toString());
				builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mostrandoDialogo = false;
					}
				});
				builder.setPositiveButton(R.string.si, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						borrarDocumento();
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mostrandoDialogo = false;
					}
				});
				builder.show();
			}		
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	private static class TareaBorrar extends AsyncTask<Void, Void, Void>{
		/**
		 * A weak reference keeps the task from holding the view; if the view is gone, the database
		 * delete is skipped and `onPostExecute` returns early.
		 */
		private final WeakReference<VistaPortada> vistaPortadaReference;
		TareaBorrar(VistaPortada vistaPortada){
			vistaPortadaReference = new WeakReference<>(vistaPortada);
		}
		@Override
		protected Void doInBackground(Void... params) {
			try {
				VistaPortada vistaPortada =  vistaPortadaReference.get();
				if(vistaPortada != null)
					DatabaseHelper.get(Documento.class).queryForId(vistaPortada.portada.idPortada).borrar();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			VistaPortada vistaPortada =  vistaPortadaReference.get();
			if (vistaPortada == null)
			return;
		    if (vistaPortada.dialogo != null) {
				vistaPortada.dialogo.dismiss();
				vistaPortada.dialogo = null;
			}
			// The ribbon uses the same rule as `actualizar`: test mode shows the test download
			// icon, otherwise `TaskPermisos.descargar` chooses between download and buy.
			if (Configuracion.getPreferenciaBoolean(R.string.pref_modo_test, false)){
				vistaPortada.vistaImagen.setListon(ResourcesCompat.getDrawable(vistaPortada.getResources(), R.drawable.descargar_modo_test, null));
			}else{
				if(TaskPermisos.descargar(vistaPortada.portada.idPortada)){
					vistaPortada.vistaImagen.setListon(ResourcesCompat.getDrawable(vistaPortada.getResources(), R.drawable.descargar, null));
				}else{
					vistaPortada.vistaImagen.setListon(ResourcesCompat.getDrawable(vistaPortada.getResources(), R.drawable.comprar, null));
				}
			}
			vistaPortada.trash.setVisibility(GONE);
			File path = FileUtils.getFile(Almacenamiento.pathPortadas(), FilenameUtils.getName(vistaPortada.portada.ruta));
			// The cached cover is deleted only when it exists and the device is online. A
			// successful delete runs `actualizar` again so the image is downloaded afresh.
			if (path.exists() && Conectividad.tieneInternet()) {
				vistaPortada.vistaImagen.setImageDrawable(null);
				if(path.delete()){
					vistaPortada.actualizar();
				}
			}
			// When the editions tab is not showing, the containing rack is refreshed, either by
			// recreating `VistaRack` or by updating `FragmentoMisEdiciones` under `RackND`.
			if(!VistaRack.tab_ediciones && vistaPortada.getContext() instanceof VistaRack){
				VistaRack.recrear();
			}	
			else if(!RackND.fragmento_ediciones && vistaPortada.getContext() instanceof RackND)
				FragmentoMisEdiciones.actualizar();
		}
	}

	private void borrarDocumento() {
		// Any previous progress dialog is dismissed first, so `getDialogo` builds a new one;
		// `TareaBorrar` dismisses it when done.
		if (dialogo != null) {
			dialogo.dismiss();
			dialogo = null;
		}
		mostrandoDialogo = false;
		ProgressDialog dialogo = getDialogo();
		dialogo.setMessage(Configuracion.getString(R.string.borrando));
		dialogo.setCanceledOnTouchOutside(false);
		dialogo.show();
		new TareaBorrar(this).execute();
	}
	private void tapPortada() {
		if(enTap)
			return;
		new DescargaDeDocumento(portada, (Activity) getContext(), new Callback<Boolean>(){
			@Override
			public void callback(Boolean param) {
				if(param){
					vistaImagen.setListon(null);
					trash.setVisibility(GONE);
				}
				enTap = false;
			}
		}).descargarDocumento();
	}
	private void actualizar() {
		
		final ProgressBar progresoPortada = getProgresoPortada();
		final TextView vistaTitulo = getVistaTitulo();
		progresoPortada.setVisibility(VISIBLE);
		// Without a cover or period, the title and image are cleared and the spinner stays
		// visible.
		if (portada == null || portada.periodo == null) {
			vistaTitulo.setText("");
			vistaImagen.setImageBitmap(null);
			return;
		}
		String text = Configuracion.formatoFechaRack().format(portada.periodo);
		
		// A rack title is used exactly as given. Otherwise `titulo` replaces the formatted date,
		// and titles longer than 14 characters keep 11 characters plus "..." (a 20-character title
		// becomes 14). The first letter is then uppercased with the configured locale.
		if (portada.titulo_edicion_rack != null && portada.titulo_edicion_rack.length() > 0){
			text = portada.titulo_edicion_rack;
		}
		else{
			if (portada.titulo != null && portada.titulo.length() > 0) {
				text = portada.titulo;
				if (portada.titulo.length() > 14) {
					text = text.substring(0, 11).concat("...");
				}
			}
			if (text.length() > 0) {
				text = text.substring(0, 1).toUpperCase(Configuracion.locale()).concat(text.substring(1));
			}
		}
		vistaTitulo.setText(text);
		vistaTitulo.setTextSize(15);
		vistaTitulo.setGravity(Gravity.CENTER_HORIZONTAL);
		vistaImagen.setImageDrawable(null);
		// The remote image is the base image URL plus `ruta` plus ".jpg". It is stored under
		// `pathPortadas` with the last name segment of `ruta`, the same file that `TareaBorrar`
		// deletes.
		String url = String.format("%s%s.jpg", Configuracion.getURLBaseImagenes(), portada.ruta);
		final File path = FileUtils.getFile(Almacenamiento.pathPortadas(), FilenameUtils.getName(portada.ruta));
		try {
			Descargas.descargar(new URL(url), path, new DescargaListener(true) {
				@Override
				public void exito(URL url) {
					// The decode size is half the view height in both directions; a height of 400
					// requests 200 by 200.
					final Point tamano = new Point(getHeight()/2, getHeight()/2);
					TaskColocarImagen tarea = new TaskColocarImagen(vistaImagen, path, tamano, "") {
						@Override
						protected void onPostExecute(Bitmap result) {
							super.onPostExecute(result);
							progresoPortada.setVisibility(GONE);
							// The finished-covers counter is raised here after placement and also
							// on download failure. A task cancelled on detach skips
							// `onPostExecute` and does not count.
							QuitarAnimBotonMultiRack.setPortadasTerminadas(QuitarAnimBotonMultiRack.getPortadasTerminadas() + 1);							
							try {
								// An already downloaded document has no ribbon. Otherwise the
								// ribbon follows test mode and permissions, as in `TareaBorrar`.
								if(DatabaseHelper.get(Documento.class).idExists(portada.idPortada)){
									vistaImagen.setListon(null);
									trash.setVisibility(GONE);									
								}else{
									if (Configuracion.getPreferenciaBoolean(R.string.pref_modo_test, false)){
										vistaImagen.setListon(ResourcesCompat.getDrawable(getResources(), R.drawable.descargar_modo_test, null));
									}else{
										if(TaskPermisos.descargar(portada.idPortada)){
											vistaImagen.setListon(ResourcesCompat.getDrawable(getResources(), R.drawable.descargar, null));
										}else{
											vistaImagen.setListon(ResourcesCompat.getDrawable(getResources(), R.drawable.comprar, null));
										}
									}
									trash.setVisibility(GONE);
								}
							} catch (SQLException e) {
								e.printStackTrace();
							}						
						}
					};					
					tasks.add(tarea);
					tarea.execute();					
				}
				@Override
				public void fracaso(URL url, String mensaje) {
					super.fracaso(url, mensaje);
					QuitarAnimBotonMultiRack.setPortadasTerminadas(QuitarAnimBotonMultiRack.getPortadasTerminadas() + 1);		
				}
			});
		} catch (MalformedURLException e) {
			Configuracion.i("URL incorrecto de portada " + url);
		}
	}			
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		for (AsyncTask<?, ?, ?> task : tasks) {
			task.cancel(true);
		}
	}
	@Override
	public void mostrar() {
		
	}
	public Portada getPortada() {
		return portada;
	}
	@Override
	public void ocultar() {
		
	}
	public void setColorTexto(int color) {
		getVistaTitulo().setTextColor(color);
	}
	public ProgressDialog getDialogo() {
		if (dialogo == null) {
			dialogo = new ProgressDialog(getContext());
			dialogo.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					// Only a dismissal of the current dialog clears the field, so dismissing an
					// older dialog cannot drop a newer one.
					if (dialogo == d) {
						dialogo = null;
					}
				}
			});
		}
		return dialogo;
	}
}
