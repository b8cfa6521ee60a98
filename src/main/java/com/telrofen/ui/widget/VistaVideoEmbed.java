/*
 * Embeds one video from an Elemento as a full-bleed child of this ViewGroup, creating the
 * VideoView 200 ms after the view is attached. A local file at the element's path is played if it
 * exists; otherwise a valid remote URL is streamed. The "#autoplay" and "#no-icon" markers in
 * videoURL, together with a resolved layer id, pick one of three modes. In layer mode the video
 * stays hidden until mostrarVideo and stops with pararVideo. In autoplay mode it fades in and
 * starts once prepared. In manual mode taps toggle playback under a play-icon overlay. Errors and
 * detaching stop playback and remove the children.
 */
package com.telrofen.ui.widget;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.VideoView;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Layer;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class VistaVideoEmbed extends ViewGroup implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private VideoView player;
	private ImageViewRecicladora play;
	private Elemento elemento;
	private boolean autoplay;
	private boolean noIcon;
	/**
	 * Set to true when the player is created. In manual mode the video stays transparent until the
	 * first tap that starts it.
	 */
	private boolean primeraVez;
	/**
	 * Stays 0 unless the layer lookup succeeds with a positive id. A value above 0 is one of the
	 * conditions for layer mode.
	 */
	public long idLayer = 0;
	/**
	 * Set only in layer mode. mostrarVideo and pararVideo return immediately unless it is true.
	 */
	public boolean esGoToLayer = false;
	private boolean tieneDT;

	public VistaVideoEmbed(Context context, Elemento elemento, boolean tieneDT) {
		super(context);

		this.elemento = elemento;
		// Both flags are plain substring tests, so a videoURL such as "clip.mp4#autoplay#no-icon"
		// sets both.
		this.autoplay = elemento.videoURL.contains("#autoplay");
		this.noIcon = this.elemento.videoURL.contains("#no-icon");
		this.tieneDT = tieneDT;
		// Any failure here, such as a missing layer on the element, is only logged and leaves
		// idLayer at 0.
		try {
			long idLayer = this.elemento.layer.idLayer;
			Layer layer = DatabaseHelper.get(Layer.class).queryForId(idLayer);
			if (layer != null && layer.idLayer > 0) {
				this.idLayer = layer.idLayer;
			}
		} catch (Exception e) {
			Configuracion.v("Video Embedido sin Layer Area " + e );
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		this.isClickable();
		// Player creation is delayed by 200 ms, and the view's hardware or software layer is
		// switched off just before the VideoView is added.
		this.postDelayed(new Runnable() {

			@Override
			public void run() {
				setLayerType(LAYER_TYPE_NONE, null);
				crearPlayer();
			}
		}, 200);
	}

	private void crearPlayer() {
		File path = elemento.getPath();
		URL url = elemento.getURL();
		if (url == null) {
			try {
				url = elemento.videoURL != null ? new URL(elemento.videoURL) : null;
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			}
		}
		primeraVez = true;
		// An existing local file takes priority over the remote URL.
		if (path.exists()) {
			addView(player = new VideoView(getContext()));
			player.setVideoURI(Uri.fromFile(path));

		} else if (url != null && URLUtil.isValidUrl(url.toString())) {
			addView(player = new VideoView(getContext()));
			player.setVideoURI(Uri.parse(url.toString()));
			Descargas.descargar(url, path, new DescargaListener() {

				@Override
				public void exito(URL url) {
				}
			});

		}
		if (player != null) {
			addView(play = new ImageViewRecicladora(getContext()));
			play.setImageResource(android.R.drawable.ic_media_play);
			play.setVisibility(View.GONE);
			play.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// Layer mode: the player stays hidden, and completion only hides this view (see
			// onCompletion).
			if (autoplay && noIcon && idLayer > 0) {
				player.setOnCompletionListener(this);
				player.setVisibility(View.GONE);
				esGoToLayer = true;
			} else if (autoplay) {
				player.setAlpha(0f);
				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						ObjectAnimator.ofFloat(player, "alpha", 0.0f, 1f).setDuration(400).start();
						player.start();


					}
				});
				player.setOnCompletionListener(this);
			} else {
				if (!noIcon) {
					play.setVisibility(View.VISIBLE);
				}
				ObjectAnimator.ofFloat(play, "alpha", 0.0f, 1f).setDuration(400).start();
				if (primeraVez) {
					player.setAlpha(0f);
				}
			}
			player.setOnErrorListener(this);
			// In layer mode touches are ignored until mostrarVideo installs its own listener.
			if (autoplay && noIcon && idLayer > 0) {
				player.setOnTouchListener(null);
			} else {
				touchListeners();
			}

			// The video surface is drawn on top when tieneDT or either configuration check holds.
			// The play icon is then raised above it, unless the icon is suppressed.
			if (tieneDT || Configuracion.aceleracion_por_sw() || Configuracion.getPantallaBajaResolucion()) {
				player.setZOrderOnTop(true);
				if (!noIcon) {
					play.bringToFront();
				}
			}
		}else{
			VistaVideoEmbed.this.setVisibility(GONE);
			VistaVideoEmbed.this.removeView(player);
			VistaVideoEmbed.this.removeView(play);
		}
	}

	private void touchListeners() {
		player.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN is consumed, and it toggles between pause and play.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (player.isPlaying()) {
						player.pause();
						// The icon reappears on pause only when the embed is narrower than the
						// screen. A full-width embed pauses without an icon.
						int width = Configuracion.tamanoPantalla((Activity) getContext()).x;
						if (play != null && getWidth() < width && !noIcon) {
							play.setVisibility(View.VISIBLE);
						}
					} else {
						player.start();
						if (play != null) {
							play.setVisibility(View.GONE);
						}
						if (primeraVez) {
							player.setAlpha(1f);
							primeraVez = false;
						}
					}
					return true;
				} else {
					return false;
				}
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Every child fills the whole view, so the play icon overlays the video.
		for (int i = 0; i < getChildCount(); i++) {
			View hijo = this.getChildAt(i);
			hijo.layout(0, 0, getWidth(), getHeight());
		}
	}

	@SuppressWarnings("SuspiciousNameCombination")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Children are measured EXACTLY at the size the parent offered, whatever mode the incoming
		// spec had.
		widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY);
		heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(heightMeasureSpec), View.MeasureSpec.EXACTLY);

		for (int i = 0; i < getChildCount(); i++) {
			View hijo = this.getChildAt(i);
			hijo.measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// In autoplay modes the embed hides itself. The layer-bound player is kept so that
		// mostrarVideo can show it again.
		if (autoplay) {
			if (!esGoToLayer) // el de una capa se vuelve a mostrar con ella
				VistaVideoEmbed.this.removeView(player);
			VistaVideoEmbed.this.setVisibility(GONE);
		} else if (player != null) {
			player.seekTo(0);
			int width = Configuracion.tamanoPantalla((Activity) getContext()).x;
			if (play != null && getWidth() < width && !noIcon) {
				play.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (player != null) {
			player.stopPlayback();
			VistaVideoEmbed.this.removeView(player);
			VistaVideoEmbed.this.removeView(play);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (player != null) {
			VistaVideoEmbed.this.setVisibility(GONE);
			player.stopPlayback();
			VistaVideoEmbed.this.removeView(player);
			VistaVideoEmbed.this.removeView(play);
		}
		return true;
	}

	/**
	 * Shows the hidden layer-bound player, installs a simple tap toggle without the icon, and
	 * starts playback.
	 */
	public void mostrarVideo() {
		if (!esGoToLayer) {
			return;
		}
		if (player != null) {
			player.setVisibility(View.VISIBLE);
			player.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {

						if (player.isPlaying()) {
							player.pause();
						} else {
							player.start();
						}
						return true;
					} else {
						return false;
					}
				}
			});
			player.start();
		}
	}

	/**
	 * Undoes mostrarVideo: it drops touch handling, stops playback and hides the player again.
	 */
	public void pararVideo() {
		if (!esGoToLayer) {
			return;
		}
		if (player != null) {
			player.setOnTouchListener(null);
			player.pause();
			player.stopPlayback();
			player.setVisibility(View.GONE);
		}
	}

}
