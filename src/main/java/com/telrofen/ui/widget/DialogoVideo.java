/*
 * Shows a video in a transparent dialog, playing a readable local file or else streaming its URL,
 * with play/pause and exit buttons, elapsed and total time labels and a seek bar counted in whole
 * seconds. onCreateDialog loads an Elemento or Articulo by the ids in the arguments, inflates the
 * layout and calls cargarVideo, which picks the source and wires the listeners. When the player is
 * first prepared, the length is stored in duracionVideo, and a CountDownTimer from progresoVideo
 * updates the label and seek bar each second. Pausing, seeking, errors, the exit button and view
 * destruction cancel or restart that timer, and a static field records the latest instance for
 * isShowing.
 */
package com.telrofen.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.DialogFragment;

import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.nativo.R;
import com.telrofen.utils.Callback;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;

public class DialogoVideo extends DialogFragment {
    /**
     * Set by newInstance and cleared in onDestroyView, so it tracks only the most recently created
     * instance.
     */
    private static DialogoVideo fragmentoVideo;
    public static final String EXTRA_ELEMENTO = "EXTRA_ELEMENTO";
    public static final String EXTRA_ARTICULO = "EXTRA_ARTICULO";
    private VideoView vistaVideo;
    /**
     * Total length in milliseconds, read once from the prepared player; the seek bar maximum and
     * every timer calculation derive from it.
     */
    private long duracionVideo;
    private CountDownTimer timerDuracion;
    private TextView txtDuracionVideo, txtProgresoVideo;
    private View vista;
    private SeekBar seekBarProgreso;
    private ImageButton playButton;
    private Elemento elemento;
    private Articulo articulo;
    /**
     * Reset in onCreateDialog so the setup inside the prepared listener runs only for the first
     * preparation after the dialog is built.
     */
    private boolean primeraVez;

    /**
     * The ids travel in the arguments bundle, which the fragment keeps when it is recreated; an id
     * of 0 or less is treated as not given.
     */
    public static DialogoVideo newInstance(final long elementoId, final long articuloId) {
        fragmentoVideo = new DialogoVideo();
        final Bundle args = new Bundle();
        args.putLong(EXTRA_ELEMENTO, elementoId);
        args.putLong(EXTRA_ARTICULO, articuloId);
        fragmentoVideo.setArguments(args);
        return fragmentoVideo;
    }

    public static boolean isShowing() {
        return fragmentoVideo != null;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        primeraVez = true;

        // Missing keys default to 0, which the checks below treat as absent; if both ids are set,
        // cargarVideo uses the Elemento and ignores the Articulo.
        final long elementoId = getArguments().getLong(EXTRA_ELEMENTO, 0L);
        final long articuloId = getArguments().getLong(EXTRA_ARTICULO, 0L);

        // A failed query is only logged and leaves the field null; if both fields end up null,
        // cargarVideo returns before attaching any listener or button.
        try {
            if(elementoId > 0L)
                elemento = DatabaseHelper.get(Elemento.class).queryForId(elementoId);

            if(articuloId > 0L)
                articulo = DatabaseHelper.get(Articulo.class).queryForId(articuloId);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        vista = layoutInflater.inflate(R.layout.layout_dialog_video, null);

        // Must run after the entities are loaded and the layout is inflated, because it reads
        // both.
        cargarVideo();

        final AlertDialog alert = new AlertDialog.Builder(getActivity()).create();
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Adds 10 px of spacing on the left and right and none at the top or bottom.
        alert.setView(vista, 10, 0, 10, 0);

        return alert;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, once the dialog window exists: it removes the dimming behind the
        // dialog and uses full width with a height that fits the content.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.animacion_dialog_video;
    }

    public void cargarVideo() {
        vistaVideo = vista.findViewById(R.id.dialog_video_view);
        txtDuracionVideo = vista.findViewById(R.id.dialog_video_duracion);
        txtProgresoVideo = vista.findViewById(R.id.dialog_video_progreso);
        seekBarProgreso = vista.findViewById(R.id.dialog_video_sekbar);

        if(elemento != null) {
            final URL rutaVideo = elemento.getURL();
            final File rutaArchivo = elemento.getPath();

            // When the local copy is missing or unreadable, the video streams from the URL while
            // Descargas saves it to rutaArchivo, so a later opening can play it from disk; the
            // download callback does nothing.
            if(!rutaArchivo.exists() || !rutaArchivo.canRead()) {
                vistaVideo.setVideoURI(Uri.parse(rutaVideo.toString()));
                vistaVideo.start();

                Descargas.descargar(rutaVideo, rutaArchivo, new DescargaListener() {
                    @Override
                    public void exito(final URL url) {}
                });
            } else {
                vistaVideo.setVideoURI(Uri.fromFile(rutaArchivo));
                vistaVideo.start();
            }
        } else if(articulo != null) {
            // The callback skips items that are neither plain nor streaming video; for a matching
            // item it prefers a readable local file, otherwise it streams the URL and starts a
            // download. Each setVideoURI call replaces the previous source.
            DatabaseUtils.iterarCollecion(articulo.multimedia, new Callback<Multimedia>() {
                @Override
                public void callback(final Multimedia multimedia) {
                    final boolean video = multimedia.tipo == Elemento.TipoElemento.VIDEO.tipo;
                    final boolean videoStreaming = multimedia.tipo == Elemento.TipoElemento.VIDEO_STREAMING.tipo;

                    if(!video && !videoStreaming)
                        return;

                    final URL rutaVideo = multimedia.urlArchivo();
                    final File rutaArchivo = multimedia.pathArchivo();

                    if(rutaArchivo != null && rutaArchivo.exists() && rutaArchivo.canRead()) {
                        vistaVideo.setVideoURI(Uri.fromFile(rutaArchivo));
                        vistaVideo.start();
                    } else if(rutaVideo != null) {
                        vistaVideo.setVideoURI(Uri.parse(rutaVideo.toString()));
                        vistaVideo.start();

                        try {
                            // The URL is rebuilt from its string, so the checked
                            // MalformedURLException must be handled; a failure is only logged, and
                            // playback has already started.
                            Descargas.descargar(new URL(rutaVideo.toString()), rutaArchivo, new DescargaListener() {
                                @Override
                                public void exito(final URL url) {}
                            });
                        } catch(MalformedURLException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else
            return;

        // These listeners are reached only when an entity was found, because the final else branch
        // above returns first.
        vistaVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                if(primeraVez) {
                    duracionVideo = mediaPlayer.getDuration();
                    primeraVez = false;

                    // Worked example: 3 725 000 ms is 3725 s, which gives 1 h, 2 min and 5 s,
                    // shown as 01:02:05.
                    final long horas = (duracionVideo / 1000) / 3600;
                    final long minutos = (duracionVideo / 1000) % 3600 / 60;
                    final long segundos = (duracionVideo / 1000) % 60;

                    //establecer tiempo de duracion en el txt
                    txtDuracionVideo.setText(String.format("%02d:%02d:%02d", horas, minutos, segundos));

                    // The seek bar maximum depends on duracionVideo, which is known only once the
                    // player is prepared.
                    seekBarProgreso();

                    progresoVideo();
                }
            }
        });

        vistaVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(final MediaPlayer mediaPlayer) {
                // Rewinds to the start and shows the stopped state: play icon, empty seek bar and
                // zero elapsed time.
                vistaVideo.seekTo(0);
                seekBarProgreso.setProgress(0);
                playButton.setImageResource(R.drawable.ic_play_video);

                txtProgresoVideo.setText(String.format("%02d:%02d:%02d", 0, 0, 0));
            }
        });

        // A tap on the video toggles play and pause in the same way as the play button; the
        // listener consumes only ACTION_DOWN.
        vistaVideo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    pararIniciar();
                    return true;
                }

                return false;
            }
        });

        // Stops playback and the timer on any player error; returning false lets VideoView carry
        // out its default error handling.
        vistaVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                if(vistaVideo != null) {
                    vistaVideo.stopPlayback();
                }

                if(timerDuracion != null) {
                    timerDuracion.cancel();
                }

                return false;
            }
        });

        // Binds playButton here, because the completion listener and the timer's onFinish both
        // change its icon.
        botonPlay();
        botonSalir();
    }

    /**
     * The seek bar counts whole seconds: its maximum is the duration divided by 1000, and a seek
     * multiplies the chosen value by 1000 to get milliseconds.
     */
    private void seekBarProgreso() {
        seekBarProgreso.setMax((int) duracionVideo / 1000);
        seekBarProgreso.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, final int i, final boolean b) {}

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
                // Shows the position the bar holds when the touch begins; the value is scaled to
                // milliseconds and back, so 125 gives 00:02:05.
                final int progresoActual = seekBar.getProgress() * 1000;

                //progreso del seekbar para los minutos y segundos transcurridos
                final long totalSegundos = (progresoActual / 1000);
                final long horas = totalSegundos / 3600;
                final long minutos = (totalSegundos % 3600) / 60;
                final long segundos = totalSegundos % 60;

                txtProgresoVideo.setText(String.format("%02d:%02d:%02d", horas, minutos, segundos));
            }

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // On release the player jumps to the chosen second; while it is playing the timer
                // restarts from the new position, otherwise only the label changes.
                final int progresoActual = seekBar.getProgress();

                //Establecemos el progreso del SeekBar
                seekBarProgreso.setProgress(progresoActual);

                //posicionamos el reproductor al segundo en el que se haya quedado
                vistaVideo.seekTo(progresoActual * 1000);
                if(vistaVideo.isPlaying())
                    progresoVideo();
                else {
                    //progreso del seekbar para los minutos y segundos transcurridos
                    final long totalSegundos = ((progresoActual * 1000) / 1000);
                    final long horas = totalSegundos / 3600;
                    final long minutos = (totalSegundos % 3600) / 60;
                    final long segundos = totalSegundos % 60;

                    txtProgresoVideo.setText(String.format("%02d:%02d:%02d", horas, minutos, segundos));
                }
            }
        });
    }

    private void botonSalir() {
        final ImageButton botonSalir = vista.findViewById(R.id.dialog_video_salir);
        botonSalir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if(vistaVideo != null)
                    vistaVideo.stopPlayback();

                if(timerDuracion != null)
                    timerDuracion.cancel();

                if(getDialog() != null)
                    getDialog().dismiss();
            }
        });
    }

    private void botonPlay() {
        playButton = vista.findViewById(R.id.dialog_video_play);
        playButton.setImageResource(R.drawable.ic_pause_video);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                pararIniciar();
            }
        });
    }

    /**
     * Replaces any running timer with one that counts down the time left from the player's current
     * position, ticking every second. Each tick computes elapsed time as duracionVideo minus the
     * time remaining: a 60 000 ms video with 45 000 ms left gives 15 000 ms, the label 00:00:15
     * and seek bar 16, one more than the elapsed whole seconds.
     */
    public void progresoVideo() {
        if(timerDuracion != null)
            timerDuracion.cancel();

        // Starting from the current position lets a resume or a seek continue from where the
        // player is rather than from the beginning.
        final int total = (int) duracionVideo - vistaVideo.getCurrentPosition();
        timerDuracion = new CountDownTimer(total, 1000) {
            @Override
            public void onTick(final long restante) {
                final long progresoActual = duracionVideo - restante;
                //progreso del seekbar para los minutos y segundos transcurridos
                final long totalSegundos = (progresoActual / 1000);
                final long horas = totalSegundos / 3600;
                final long minutos = (totalSegundos % 3600) / 60;
                final long segundos = totalSegundos % 60;

                //Actualizamos el progreso del SeekBar
                seekBarProgreso.setProgress((int) progresoActual / 1000 + 1);
                //cambiamos el TXT de acuerdo al progreso actul
                txtProgresoVideo.setText(String.format("%02d:%02d:%02d", horas, minutos, segundos));
            }

            @Override
            public void onFinish() {
                // When the countdown runs out, the controls return to the stopped state, the same
                // as in the completion listener.
                seekBarProgreso.setProgress(0);
                playButton.setImageResource(R.drawable.ic_play_video);
                txtProgresoVideo.setText(String.format("%02d:%02d:%02d", 0, 0, 0));
            }
        }.start();
    }

    /**
     * Toggles playback and keeps the timer and the button icon in step with it; on resume the
     * timer is rebuilt first so it measures from the current position.
     */
    public void pararIniciar() {
        if(vistaVideo.isPlaying()) {
            timerDuracion.cancel();
            vistaVideo.pause();
            playButton.setImageResource(R.drawable.ic_play_video);
        } else {
            progresoVideo();
            vistaVideo.start();
            playButton.setImageResource(R.drawable.ic_pause_video);
        }
    }

    /**
     * Stops the player and the timer so neither keeps running after the views are gone, and clears
     * the static instance so isShowing returns false.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(vistaVideo != null)
            vistaVideo.stopPlayback();

        if(timerDuracion != null)
            timerDuracion.cancel();

        fragmentoVideo = null;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
    }
}
