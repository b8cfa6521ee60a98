/*
 * Shows one video in a VideoView built in code, chosen from an element, effect or article record
 * whose ids arrive as fragment arguments. A readable local copy is played when present; otherwise
 * the remote URL is streamed while Descargas.descargar saves it to that local path. For an effect,
 * YouTube and Kaltura links are instead handed to other activities, and the view is reported to
 * Analytics. A configuration change closes the hosting activity.
 */
package com.telrofen.ui.widget;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.EfectoDato;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.ui.ActividadDeFragmentoPF;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Callback;
import com.telrofen.utils.CustomDialog;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Modulo de video
 */
public class FragmentoVideo extends Fragment { 
	public static final String EXTRA_EFECTO = "EXTRA_EFECTO";
	public static final String EXTRA_ELEMENTO = "EXTRA_ELEMENTO";
	public static final String EXTRA_ARTICULO = "EXTRA_ARTICULO";

	private Efecto efecto;
	private Articulo articulo;
	private Elemento elemento; 
	 
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// A missing argument reads as 0 and only ids above 0 are queried, so any subset may load;
		// if a query throws, records loaded before it are kept and the rest stay null.
		long idElemento = getArguments().getLong(EXTRA_ELEMENTO,0);  
		long idEfecto = getArguments().getLong(EXTRA_EFECTO,0);   
		long idArticulo = getArguments().getLong(EXTRA_ARTICULO,0);
		try {
			if(idElemento > 0){
				elemento = DatabaseHelper.get(Elemento.class).queryForId(idElemento);
			}  
			if(idEfecto > 0){
				efecto = DatabaseHelper.get(Efecto.class).queryForId(idEfecto);
			} 
			if(idArticulo > 0){
				articulo = DatabaseHelper.get(Articulo.class).queryForId(idArticulo);
			}
		} catch (SQLException e) { 
			e.printStackTrace();
		}   
		 
		if(getActivity().getActionBar() != null){
			getActivity().getActionBar().setTitle(""); 
		}
		 
		final VideoView vistaVideo = new VideoView(getActivity());
		vistaVideo.setLayoutParams(new FrameLayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// The MediaController is attached only once the player is prepared, then shown for 3000
		// ms.
		vistaVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				MediaController mediaController = new MediaController(getActivity());
				vistaVideo.setMediaController(mediaController);
				mediaController.show(3000);
			} 
		});
		 
		// Only the first non-null record plays, in the order element, effect, article.
		if(elemento != null){ 
			URL url = elemento.getURL();
			File destino = elemento.getPath();
			if(destino.exists() && destino.canRead()){
				vistaVideo.setVideoURI(Uri.fromFile(destino));
				vistaVideo.start();
			}else{
				vistaVideo.setVideoURI(Uri.parse(url.toString()));
				vistaVideo.start();
				try {
					// The listener does nothing on success; the saved file is picked up on a later
					// open by the exists/canRead check.
					Descargas.descargar(new URL(url.toString()), destino,new DescargaListener() {
						@Override
						public void exito(URL url) {}
					});
				} catch (MalformedURLException e) {e.printStackTrace();}  
			}
		}else if(efecto != null){
			// solo se usa el primer dato del efecto
			Iterator<EfectoDato> datos = efecto.datos.iterator();
			// With no data the effect only logs a message; nothing plays and nothing is reported.
			if(datos.hasNext()){
				EfectoDato d = datos.next();
				String cajon = String.valueOf(VistaDocumento.cajonD);
				String periodo = VistaDocumento.periodoD;
				String paqueteGA = Configuracion.ga_package_name();
				String accion = "video";
				String nombre = d.url;
				// With periodo P, cajon 3 and package pkg this reads pkg/P/cajon/3/urlvideo/
				// followed by the video URL.
				String lugar = paqueteGA.concat("/").concat(periodo).concat("/cajon/").concat(cajon).concat("/urlvideo/").concat(nombre);
				long valor = 0;
				String url = d.url;
				Uri uri = Uri.parse(url);
				String host = uri.getHost();
				//cargar desde youtube 
				if(host.matches(".*(youtube|youtu.be).*")){
					// One capture group per alternative: a v query parameter, an /embed/ path or a
					// /v/ path; for ?v=abc&t=10 group 1 is abc and groups 2 and 3 are null. If
					// nothing matches, nothing is opened.
					final String regex = "\\?v=([^&]+)|/embed/([^/?]+)|/v/([^/?]+)";
					final Pattern p = Pattern.compile(regex);
					final Matcher m = p.matcher(uri.toString());
					if(m.find()){
						try{
							String videoId = m.group(1);
							if(videoId == null){
								videoId = m.group(2);
							}
							if(videoId == null){
								videoId = m.group(3);
							}
							Intent i = new Intent(getActivity(),ActividadYoutube.class);
							i.putExtra("VIDEO_ID", videoId);
							startActivity(i);
							getActivity().finish();
						}catch(ActivityNotFoundException a){a.printStackTrace();}
					}
					//cargar desde kaltura
				}else if(host.contains("kaltura.com")){
					try{
						Intent i = new Intent(getActivity(),ActividadDeFragmentoPF.class);
						// Kaltura links open in FragmentoWeb inside ActividadDeFragmentoPF instead
						// of the VideoView.
						i.putExtra(ActividadDeFragmentoPF.EXTRA_CLASS, FragmentoWeb.class);
						i.putExtra(FragmentoWeb.EXTRA_URL, url);
						startActivity(i);
						getActivity().finish();
					}catch(ActivityNotFoundException a){a.printStackTrace();}
				}else{
					//cargar previamente video 
					File destino = FileUtils.getFile(Almacenamiento.pathDocumento(efecto.documento.idDocumento),"efecto_".concat(String.valueOf(efecto.idEfecto)));
					if(destino.exists() && destino.canRead()){
						vistaVideo.setVideoURI(Uri.fromFile(destino));
						vistaVideo.start();
					}else{
						vistaVideo.setVideoURI(Uri.parse(url));
						vistaVideo.start();
						// Only this streaming path shows the wait dialog.
						colocarDialogo();
						try {
							Descargas.descargar(new URL(url), destino,new DescargaListener() {
								@Override
								public void exito(URL url) {}
							});
						} catch (MalformedURLException e) {e.printStackTrace();}  
					}
				}
				//reportar a GA
				Analytics.evento("Power-Flip", accion, lugar, valor); 
			}else{
				Configuracion.v("Efecto de video no tiene URL");
			}
		}else if(articulo != null){
			DatabaseUtils.iterarCollecion(articulo.multimedia, new Callback<Multimedia>() {
				@Override
				public void callback(Multimedia multimedia) {
					boolean esVideoLocal = multimedia.tipo == Elemento.TipoElemento.VIDEO.tipo;
					boolean esVideoStreaming = multimedia.tipo == Elemento.TipoElemento.VIDEO_STREAMING.tipo;
					if(esVideoLocal || esVideoStreaming){
						URL url = multimedia.urlArchivo();
						File destino = multimedia.pathArchivo();
						// Here destino and url may be null; with no readable file and no URL the
						// item is skipped. If several video items reach this point, each
						// setVideoURI replaces the previous source, so the last one plays.
						if(destino != null && destino.exists() && destino.canRead()){
							vistaVideo.setVideoURI(Uri.fromFile(destino));
							vistaVideo.start();
						}else{
							if(url != null){
								vistaVideo.setVideoURI(Uri.parse(url.toString()));
								vistaVideo.start();
								try {
									Descargas.descargar(new URL(url.toString()), destino,new DescargaListener() {
										@Override
										public void exito(URL url) {}
									});
								} catch (MalformedURLException e) {e.printStackTrace();}
							}
						}
					}
				}
			});
		}
		
		return vistaVideo;
	} 
	 
	private void colocarDialogo(){
		String mensagje = Configuracion.getString(R.string.cargando_video);
		String title = Configuracion.getString(R.string.espere);
		CustomDialog dialogo = new CustomDialog(getActivity(), mensagje, title, 5);
		dialogo.execute();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);    
        // Reached through a static field, so the dialog is closed without a reference held here;
        // finishing then closes the video instead of rebuilding it.
        if (CustomDialog.progressDialog != null ){
            CustomDialog.progressDialog.dismiss();
        }
		getActivity().finish();
	}
}
