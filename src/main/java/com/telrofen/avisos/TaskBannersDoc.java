/*
 * Chooses and shows the document screen's ads for one section. In the background it reads all
 * stored Aviso records and keeps the first current record for the section and for Android whose
 * type is the base banner, and likewise for the interstitial. Back on the main thread it slides
 * out any banner left from another section, places a new AdManagerAdView at the bottom of the
 * layout 750 ms later, and asks the screen to show the interstitial. The banner view and its
 * wrapper are static, so every task and the static hide, show and shift methods share them. After
 * one no-fill error the lookup runs again with the DFP type and the standard banner size.
 */
package com.telrofen.avisos;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Aviso;
import com.telrofen.nativo.R;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.ui.widget.VistaToolbar;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;


public class TaskBannersDoc extends AsyncTask<String, Void, String>{
	/**
	 * Ad unit ids of the first matching banner and interstitial records; null when nothing
	 * matches, and then that ad is skipped.
	 */
	private String adUnitId = null, adUnitIdInt = null;	
	private long idSeccion;
	private VistaDocumento context;
	private long seccionInicial;
	private VistaToolbar vistaToolbar;
	private Aviso avisoInt = null, avisoBanner;
	/**
	 * The banner now on screen, shared by every task; null means none is attached, and
	 * colocarBanner builds one only while it is null.
	 */
	public static AdManagerAdView  adsView;
	private RelativeLayout layoutDoc;
	/**
	 * Set in the constructor from the screen class; both stay 0 if the class is none of the three
	 * checked strings.
	 */
	private int anchoBanner = 0, altoBanner = 0;
	/**
	 * Set after the first no-fill error so the next lookup uses the DFP type and AdSize.BANNER;
	 * cleared when an ad loads.
	 */
	private boolean errorTamaño = false;
	/**
	 * Caps the no-fill retry at one per task.
	 */
	private int contadorIntentosError = 0;
	/**
	 * Static so the static trasladarBanner can read the orientation captured by the latest task.
	 */
	private static int orientacion;
	private int tipoDFPBase = TiposAviso.DFP_BASE.tipo;
	private int tipoBannerInt = TiposAviso.DFP_INTERSTITIAL.tipo;
	/**
	 * Wrapper around adsView that removerBanner detaches and trasladarBanner moves.
	 */
	private static RelativeLayout layoutBanner;

	private static String testBanner = "/6499/example/banner";
	private static String testInterstitial = "/6499/example/interstitial";
	private static String testCustomRendering = "/6499/example/native";
	private static String testCustomRenderingVideo = "/6499/example/native-video";
	private static String testRewardedVideo = "/6499/example/rewarded-video";

	public TaskBannersDoc(VistaDocumento context, RelativeLayout layoutDoc, Long seccion, VistaToolbar vistaToolbar){
		this.context = context;
		this.layoutDoc = layoutDoc;
		this.idSeccion = seccion;
		this.vistaToolbar = vistaToolbar;
		// Section whose banner is already placed; removerBanner keeps the banner when the new
		// section is the same one.
		this.seccionInicial = this.context.getSeccionInicial();
		TaskBannersDoc.orientacion = this.context.getResources().getConfiguration().orientation;
		
		if(Configuracion.tamanoScreen().equals("xlarge")){
			this.anchoBanner = Configuracion.getInt(R.integer.ancho_banner_xlarge);
			this.altoBanner = Configuracion.getInt(R.integer.alto_banner_xlarge);
		}
		
		if(Configuracion.tamanoScreen().equals("large")){
			this.anchoBanner = Configuracion.getInt(R.integer.ancho_banner_large);
			this.altoBanner = Configuracion.getInt(R.integer.alto_banner_large);
		}
		
		if(Configuracion.tamanoScreen().equals("smartphone")){
			this.anchoBanner = Configuracion.getInt(R.integer.ancho_banner_small_normal);
			this.altoBanner = Configuracion.getInt(R.integer.alto_banner_small_normal);
		}
	}

	@Override
	protected String doInBackground(String... params) {
		// The parameters are ignored; the result is the banner ad unit id, or null.
		return obtenerAdUnitId();
	}
	
	
	@Override
	protected void onPostExecute(String resultado) {
		super.onPostExecute(resultado);
		// colocarBanner builds only while adsView is null, and the slide-out sets it to null only
		// when its animation ends, so placement is deferred.
		removerBanner();
		new Handler().postDelayed(new Runnable(){
			public void run() {
				colocarBanner();
			}
		},750);
		// The interstitial is requested at once and does not wait for the banner.
		customBannerInterstitial();
	}
	
	
	private String obtenerAdUnitId(){
		String regex;
		try {
			//Obtenemos la fecha ACTUAL
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			// A record is current only if its end date falls strictly after this date.
			Date currentDate = Configuracion.fechaLocalBanner();
			//Si hubo error, volvemos a intentar pero con un banner DFP
			if(errorTamaño){
				this.tipoDFPBase = TiposAviso.DFP.tipo;
				adUnitId = null;
				anchoBanner = Configuracion.getInt(R.integer.ancho_banner_small_normal);
				altoBanner = Configuracion.getInt(R.integer.alto_banner_small_normal);
			}
			//Obtenemos todos los anuncios
			List<Aviso> avisos = DatabaseHelper.get(Aviso.class).queryBuilder().query();
			//Separamos por Seccion, tipo y tipo dispositivo para mostrar el banner adecuado
			for (final Aviso aviso : avisos) {
				final int tipo = aviso.tipo;
				final int dispositivo = aviso.dispositivo;
				final String secciones = aviso.seccionesStr;
				// Records without a section list can never match and are skipped.
				if(secciones == null) continue;
				try{
					// A null or unparseable end date throws here and only that record is skipped.
					final Date fechaFin = df.parse(aviso.fechaFinStr);
					// Word boundaries make section 12 match "3,12,40" but not "112" or "120".
					regex = ".*\\b" + idSeccion + "\\b.*";
					final boolean cumpleSeccion = secciones.matches(regex);
					final boolean cumpleFecha = fechaFin.after(currentDate);
					final boolean cumpleDispositivo = esTipoDispositivoActual(dispositivo);
					//Si todo esta en regla
					if(cumpleSeccion && cumpleFecha && cumpleDispositivo){
						/*Asignamos el primer adunitid/url DFP que cumpla para la seccion;
						los siguientes se ignoran.*/
						if(adUnitId == null && tipo == tipoDFPBase){
							adUnitId = aviso.url;
							avisoBanner = aviso;
						}
						if(adUnitIdInt ==  null && tipo == tipoBannerInt){
							adUnitIdInt = aviso.url;
							avisoInt = aviso;
						}
					}
				}catch(Exception e){
					// The failure is logged and the loop goes on to the next record.
					Configuracion.e("{0}", e.getMessage());
				}
			}
			//Ningun AdUnitId/url cumple para esta seccion
			if(adUnitId == null)
				Configuracion.v("Sin AdUnitID por Split");
		} catch (final SQLException e) {
			e.printStackTrace();
		}
		// A retry called from the ad listener gets no new onPostExecute, so the placement is
		// scheduled here.
		if(errorTamaño){
			new Handler().postDelayed(new Runnable(){
				public void run() {
					colocarBanner();
				}
			},750);
		}
		return adUnitId;
	}
		
	/**
	 * True for ANDROID (3) or ALL (4); iOS codes are rejected.
	 */
	private boolean esTipoDispositivoActual(final int tipoDispositivo){
		return (tipoDispositivo == TiposDispositivo.ANDROID.tipo
				|| tipoDispositivo == TiposDispositivo.ALL.tipo);
	}
	
	
	private void removerBanner(){
		// The banner is slid away only in portrait and only when the section changed.
		if(orientacion == Configuration.ORIENTATION_PORTRAIT && seccionInicial != idSeccion) {
			// Moves the banner down by twice its height, from 0 to 2 × altoBanner pixels.
			ValueAnimator animator = ValueAnimator.ofFloat(0, altoBanner * 2);
			animator.setDuration(Configuracion.getInt(R.integer.duracion_media));
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator animation) {
					if(adsView != null)
						adsView.setTranslationY((Float) animation.getAnimatedValue());
				}
			});
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// The wrapper is detached and adsView cleared only after the slide ends, which
					// lets the delayed colocarBanner build a new banner.
					layoutDoc.removeView(layoutBanner);
					adsView = null;
				}
			});
			// Without a banner nothing animates, so the layout is left alone.
			if(adsView != null)
				animator.start();
			else
				animator.cancel();
		}
	}
	
	private void colocarBanner(){
		// avisoBanner is null when no record matched; the screen decides whether this record is
		// shown to subscribers.
		if(avisoBanner != null && context.mostrarAvisoParaSuscriptor(avisoBanner)) {
			//Solo se muestra el banner si esta en modo vertical
			if (orientacion == Configuration.ORIENTATION_PORTRAIT
					&& (adsView == null)
					&& adUnitId != null
			){
				// Records the placed section so a later task for the same section does not remove
				// this banner.
				context.setSeccionInicial(idSeccion);
				Configuracion.v("AdUniID " + adUnitId);
				adsView = new AdManagerAdView(context);
				adsView.setAdUnitId(adUnitId);
				// The configured size is used normally; after a no-fill error the standard banner
				// size is used instead.
				if (!errorTamaño) {
					adsView.setAdSizes(new AdSize(anchoBanner, altoBanner));
				} else {
					adsView.setAdSizes(AdSize.BANNER);
				}
				//Lo metemos en el RelativeLayout para poder ubicarlo centralmente
				layoutBanner = new RelativeLayout(context);
				layoutBanner.setBackgroundColor(Color.TRANSPARENT);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// On large and xlarge screens the banner is also centered, together with bottom
				// alignment.
				if (Configuracion.tamanoScreen().equals("large") || Configuracion.tamanoScreen().equals("xlarge")) {
					params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				}
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
				layoutBanner.setLayoutParams(params);

				adsView.loadAd(Configuracion.crearAdRequest());
				// Kept hidden until the slide-in animation starts in onAdLoaded.
				adsView.setVisibility(View.INVISIBLE);
				layoutBanner.addView(adsView);
				layoutDoc.addView(layoutBanner);
				adsView.setAdListener(new AdListener() {
					/**
					 * Se realizo la carga del banner con exito
					 */
					@Override
					public void onAdLoaded() {
						errorTamaño = false;
						// Slides the banner up from one banner height below its place to 0.
						ValueAnimator animator = ValueAnimator.ofFloat(altoBanner, 0);
						animator.setDuration(Configuracion.getInt(R.integer.duracion_media));
						animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
							public void onAnimationUpdate(ValueAnimator animation) {
								if (adsView != null && adUnitId != null) {
									adsView.setTranslationY((Float) animation.getAnimatedValue());
								}
							}
						});
						animator.addListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationStart(Animator animation) {
								super.onAnimationStart(animation);
								// Raises the toolbar so the banner doesn't cover it.
								vistaToolbar.bringToFront();
								adsView.setVisibility(View.VISIBLE);
							}
						});

						// If the banner was removed or no ad unit id is left, nothing is animated.
						if (adsView != null && adUnitId != null) {
							animator.start();
						} else
							animator.cancel();
					}

					/**
					 * Sin anuncio para el banner -> Reintentando una vez con tamaño estandar...
					 */
					@Override
					public void onAdFailedToLoad(LoadAdError error) {
						// Only a no-fill error triggers the retry, and only once; other errors
						// leave the hidden view attached.
						if (error.getCode() == AdRequest.ERROR_CODE_NO_FILL && contadorIntentosError == 0) {
							contadorIntentosError++;
							errorTamaño = true;
							//Removemos el viejo
							layoutDoc.removeView(layoutBanner);
							adsView = null;
							//Obtenemos banner nuevo
							obtenerAdUnitId();
						}
					}
				});
			}
		}
	}
	
	
	/**
	 * Hides the banner only when ads are enabled and it is visible.
	 */
	public static void ocultarBanner(){
		if(Configuracion.tienePublicidad() && adsView != null && adsView.getVisibility() == View.VISIBLE)
			adsView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows it again only when ads are enabled and it is invisible.
	 */
	public static void mostrarBanner(){
		if(Configuracion.tienePublicidad() && adsView != null && adsView.getVisibility() == View.INVISIBLE)
			adsView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Permite mover el banner de publicidad centralmente (RelativeLayout)
	 */
	public static void trasladarBanner(boolean muevela) {
		// Acts only in portrait when a banner exists; the wrapper, not adsView, is moved.
		if(Configuracion.tienePublicidad()
				&& adsView != null
				&& orientacion == Configuration.ORIENTATION_PORTRAIT) {
			final ValueAnimator animator;
			// false slides the wrapper up 50 dp, from 0 to -50 dp; true slides it back down to 0.
			if(!muevela)
				animator = ValueAnimator.ofFloat(0, Configuracion.dipApx(-50));
			else
				animator = ValueAnimator.ofFloat(Configuracion.dipApx(-50), 0);								
				animator.setDuration(Configuracion.getInt(R.integer.duracion_media));
				animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {					
					public void onAnimationUpdate(ValueAnimator animation) {
						if(adsView != null){
							layoutBanner.setTranslationY((Float) animation.getAnimatedValue());
						}
					}
				});
				animator.start();							
		}
	}



	private void customBannerInterstitial() {

		// The interstitial is shown at most once per section, as tracked by the screen.
		if(context.isIntersticialMostrado(idSeccion)) return;

		// Also needs portrait and that this task's section is still the one on screen.
		if(adUnitIdInt != null && orientacion == Configuration.ORIENTATION_PORTRAIT && estaEnSeccionCreada())
		{
            Configuracion.v("AdUnitIDInt: " + adUnitIdInt);
            if(context.mostrarAvisoParaSuscriptor(avisoInt))
			    context.mostrarIntersticial(adUnitIdInt);
		}

	}


	/**
	 * Permite revisar si se puede mostrar el intesticial (la seccion de esta tarea es la actual)
	 */
	private boolean estaEnSeccionCreada() {
		// False once the user has moved to another section while the task was running.
		return idSeccion == context.getSeccionActual();
	}	
	
}
