/*
 * Plays an element's audio file behind a play button, over a sticker chosen by the element's type.
 * setElemento stores the element, reads the autoplay flag, adds the sticker and starts preparing a
 * MediaPlayer from the local file, downloading that file first when absent. The player is stored
 * only once prepared, so clicks do nothing before then. After that, clicks toggle playback under
 * audio focus, focus changes adjust volume or pause, and detaching releases the player.
 */
package com.telrofen.ui.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.telrofen.Configuracion;
import com.telrofen.datos.Sticker;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.nativo.R;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;
import com.telrofen.web.TaskColocarImagen;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class VistaAudio extends FrameLayout implements View.OnClickListener, AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	private View vistaPlay;
	private View vistaProgreso;
	private Elemento elemento;
	private boolean autoplay;
	private MediaPlayer player;

	public VistaAudio(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.layout_audio, this, true);
		vistaPlay = findViewById(R.id.imagen_play);
		vistaProgreso = findViewById(R.id.progreso);
		// The progress indicator and the whole view start hidden; only a prepared non-autoplay
		// element makes the view visible.
		vistaProgreso.setVisibility(View.INVISIBLE);
		setVisibility(View.INVISIBLE);
		vistaPlay.setOnClickListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		liberarPlayer();
	}

	public void setElemento(Elemento elemento) {
		this.elemento = elemento;

		// Autoplay is flagged by the marker anywhere in the audio URL string, for example a URL
		// ending in .mp3#autoplay.
		autoplay = elemento.audioURL.contains("#autoplay");
		if (autoplay)
			mostrarToast("Audio autoplay");

		colocarSticker(elemento);
		initMediaPlayer();
	}

	// FIXME: Jalar esto de otro lado y reutilizar
	private void colocarSticker(Elemento elemento) {
		Sticker sticker = null;
		// The first sticker whose type accepts this element's type wins; with no match no image is
		// loaded, though the empty container is still added.
		for (Sticker item : Configuracion.getStickers()) {
			if (item.getTipoDeSticker().esParaActionPoint(elemento.tipo())) {
				sticker = item;
				break;
			}
		}

		// FIXME: Necesitamos una vista que devuelva el reciclador para hacerle refresh
		LinearLayout imageViewRecicladoraParent = new LinearLayout(getContext());
		imageViewRecicladoraParent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		imageViewRecicladoraParent.setGravity(Gravity.CENTER);
		final ImageViewRecicladora imageViewRecicladora = new ImageViewRecicladora(getContext());
		imageViewRecicladoraParent.addView(imageViewRecicladora);
		addView(imageViewRecicladoraParent);

		if (sticker != null) {
			if (sticker.getPath().exists()) {
				new TaskColocarImagen(imageViewRecicladora, sticker.getPath(), 1, "").execute();
			} else {
				try {
					final Sticker stickerCopia = sticker;
					Descargas.descargar(sticker.getURL(), sticker.getPath(), new DescargaListener() {
						@Override
						public void exito(URL url) {
							new TaskColocarImagen(imageViewRecicladora, stickerCopia.getPath(), 1, "").execute();
						}
					});
				} catch (MalformedURLException e) {
					Configuracion.i("".concat(e.getLocalizedMessage()));
				}
			}

			// El audio lo queremos ver por encima del sticker y que lo cubra
			vistaProgreso.bringToFront();
		}
	}

	private void initMediaPlayer() {
		File file = elemento.getPath();
		URL url = elemento.getURL();

		if (file.exists()) {
			// An existing but unreadable file, or a directory, is skipped, so no player is
			// prepared and the view stays hidden.
			if (file.canRead() && file.isFile()) {
				try {
					final FileInputStream fileInputStream = new FileInputStream(file);
					final FileDescriptor fd = fileInputStream.getFD();

					MediaPlayer mediaPlayer = new MediaPlayer();
					mediaPlayer.setDataSource(fd);

					// El descriptor ya esta asignado al player, el stream se puede cerrar
					IOUtils.closeQuietly(fileInputStream);

					mediaPlayer.setOnCompletionListener(this);
					mediaPlayer.setOnErrorListener(this);
					mediaPlayer.setOnPreparedListener(this);
					// Preparation runs asynchronously, and the new player reaches the player field
					// only in onPrepared; any exception caught here leaves the view hidden.
					mediaPlayer.prepareAsync();
				} catch (IllegalArgumentException | IOException | NullPointerException e) {
					e.printStackTrace();
				}
			}
		} else {
			Descargas.descargar(url, file, new DescargaListener(true) {
				@Override
				public void exito(URL url) {
					initMediaPlayer();
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		if (v == vistaPlay) {
			// A missing player counts as not playing, and iniciar then returns at once.
			boolean reproduciendo = player != null ? player.isPlaying() : false;

			if (reproduciendo) {
				parar();
			} else {
				iniciar();
			}
		}
	}

	private void iniciar() {
		if (player == null)
			return;

		AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

		// If focus is denied, nothing starts and the progress indicator stays hidden.
		if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			player.start();
			vistaProgreso.setVisibility(View.VISIBLE);
		}
	}

	private void parar() {
		if (player != null) {
			player.pause();
			((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
		}

		vistaProgreso.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		if (player == null)
			return;

		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				player.setVolume(1.0f, 1.0f);
				break;
			// Ducking lowers both channels to 20% volume, and a later AUDIOFOCUS_GAIN restores
			// full volume.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				player.setVolume(0.2f, 0.2f);
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				player.pause();
				parar();
				break;
			// A transient loss only pauses, leaving focus and the progress indicator as they are.
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				player.pause();
				break;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Any earlier player is released before the prepared one is adopted, so the view holds at
		// most one.
		liberarPlayer();
		player = mp;

		if (autoplay) {
			// Autoplay starts without requesting audio focus and leaves the view hidden.
			player.start();
		} else {
			setVisibility(View.VISIBLE);
		}

		mostrarToast(MessageFormat.format("Audio preparado ", FilenameUtils.getName(elemento.getURL().getPath())));
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		liberarPlayer();
		setVisibility(View.INVISIBLE);

		mostrarToast(MessageFormat.format("Error mp {0} {1}", what, extra));

		// Returning false makes MediaPlayer also call onCompletion, which then finds the player
		// already null or only hides the progress indicator.
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// An autoplay player is released after one run; otherwise it is kept so the play button
		// can start it again.
		if (autoplay) {
			liberarPlayer();
		} else {
			vistaProgreso.setVisibility(View.INVISIBLE);
		}
	}

	private void liberarPlayer() {
		// Nulling the field makes later player calls in iniciar, parar and onAudioFocusChange get
		// skipped.
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void mostrarToast(String toast) {
	}
}
