/*
 * Shows one stored article in a simple reading view whose text sizes the user can change.
 * onCreateView loads the article by id, restores five saved pixel sizes and then runs a fixed
 * chain: colocarVista fills the text views, cargarContenidoMultimedia sorts the article's media
 * into the image, video and audio lists, colocarGraficos wires the media controls, and
 * clickListenersToolbar wires the toolbar. hacerGrande and hacerChico change every text view by 2
 * px and save each new size, so the next view created starts at that size. Audio plays through one
 * MediaPlayer that the fragment owns and releases in onDestroyView. Sharing opens a bottom dialog
 * whose entries each share the article's page and then close the dialog.
 */
package com.telrofen.ui.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.nativo.R;
import com.telrofen.social.Correo;
import com.telrofen.social.Facebook;
import com.telrofen.social.Instagram;
import com.telrofen.social.Twitter;
import com.telrofen.social.Whatsapp;
import com.telrofen.ui.ActividadDeFragmento;
import com.telrofen.utils.BitmapAutoreciclableDrawable;
import com.telrofen.utils.Callback;
import com.telrofen.utils.ParseHTML;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Un fragmento que permite ver el texto en una vista de lectura simple con un tamaño de letra ajustable
 */
public class FragmentoLecturaComoda extends Fragment implements View.OnClickListener {

    /**
     * Arguments key holding the article's database id as a long; it is also put on the intents for
     * the video and gallery screens.
     */
    public static final String EXTRA_ARTICULO = "EXTRA_ARTICULO";

    /**
     * Keys for the five saved text sizes in pixels, one per text view, kept in the preferences
     * file that setTamanoTexto and getTamanoTexto share.
     */
    private static final String PREFERENCE_SUBHEAD = "PREFERENCE_SUBHEAD";
    private static final String PREFERENCE_TITULO = "PREFERENCE_TITULO";
    private static final String PREFERENCE_BALAZO = "PREFERENCE_BALAZO";
    private static final String PREFERENCE_AUTOR = "PREFERENCE_AUTOR";
    private static final String PREFERENCE_CONTENIDO = "PREFERENCE_CONTENIDO";

    /**
     * Starting sizes in pixels, read from preferences once per view creation and applied with
     * COMPLEX_UNIT_PX.
     */
    private float tamanoTextoSubhead, tamanoTextoTitulo, tamanoTextoBalazo, tamanoTextoAutor, tamanoTextoContenido;

    private ProgressBar progresoAudio;
    private TextView tVTitulo, tVSubhead, tVBalazo, tVAutor, tVContenido;
    private Articulo articulo;

    /**
     * Media lists filled by cargarContenidoMultimedia and emptied in onDestroyView, so a recreated
     * view does not add the same items twice.
     */
    private List<Multimedia> imagenes = new ArrayList<>();

    private List<Multimedia> audios = new ArrayList<>();
    private List<Multimedia> videos = new ArrayList<>();

    /**
     * Created only when the first audio item's file exists; otherwise it stays null and the audio
     * button does nothing.
     */
    private MediaPlayer audioPlayer;

    /**
     * The last share dialog built by compartir; the share entries close it through
     * ocultarDialogoCompartir.
     */
    private AlertDialog dialogo;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments bundle must be set; if the key is missing the id is 0.
        long idArticulo = getArguments().getLong(EXTRA_ARTICULO);
        try {
            // If the query throws, the error is logged and articulo stays null; the text setup
            // below then hides every text view.
            articulo = DatabaseHelper.get(Articulo.class).queryForId(idArticulo);
        } catch (SQLException ex) {
            Configuracion.e(ex);
        }
        View view = inflater.inflate(R.layout.layout_lectura_comoda_fragment, container, false);

        // The sizes must be read before colocarVista, because it applies them to the views as it
        // finds them.
        tamanosDeTextoIniciales();
        colocarVista(view);
        return view;
    }

    private void tamanosDeTextoIniciales() {
        tamanoTextoSubhead = getTamanoTexto(PREFERENCE_SUBHEAD);
        tamanoTextoTitulo = getTamanoTexto(PREFERENCE_TITULO);
        tamanoTextoBalazo = getTamanoTexto(PREFERENCE_BALAZO);
        tamanoTextoAutor = getTamanoTexto(PREFERENCE_AUTOR);
        tamanoTextoContenido = getTamanoTexto(PREFERENCE_CONTENIDO);
    }

    /**
     * Each text block follows the same pattern: apply the saved size, then show the field
     * converted from HTML, or hide the view with GONE when the field is null or empty. That way an
     * empty field takes up no space.
     */
    private void colocarVista(View view) {
        tVSubhead = view.findViewById(R.id.subhead_lectura_comoda);
        tVSubhead.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamanoTextoSubhead);
        String subhead = articulo != null ? articulo.subhead : "";
        if (subhead != null && subhead.length() > 0) {
            tVSubhead.setText(ParseHTML.aTexto(subhead));
        } else {
            tVSubhead.setVisibility(View.GONE);
        }

        tVTitulo = view.findViewById(R.id.titulo_lectura_comoda);
        tVTitulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamanoTextoTitulo);
        String title = articulo != null ? articulo.title : "";
        if (title != null && title.length() > 0) {
            tVTitulo.setText(ParseHTML.aTexto(title));
        } else {
            tVTitulo.setVisibility(View.GONE);
        }

        tVBalazo = view.findViewById(R.id.balazo_lectura_comoda);
        tVBalazo.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamanoTextoBalazo);
        String balazo = articulo != null ? articulo.introText : "";
        if (balazo != null && balazo.length() > 0) {
            tVBalazo.setText(ParseHTML.aTexto(balazo));
        } else {
            tVBalazo.setVisibility(View.GONE);
        }

        tVAutor = view.findViewById(R.id.author_lectura_comoda);
        tVAutor.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamanoTextoAutor);
        String autor = articulo != null ? articulo.author : "";
        if (autor != null && autor.length() > 0) {
            tVAutor.setText(ParseHTML.aTexto(autor));
        } else {
            tVAutor.setVisibility(View.GONE);
        }

        tVContenido = view.findViewById(R.id.contenido_lectura_comoda);
        tVContenido.setTextSize(TypedValue.COMPLEX_UNIT_PX, tamanoTextoContenido);
        // The body goes through aTextoDocumento rather than aTexto, unlike the four shorter fields
        // above.
        String contenido = articulo != null ? articulo.fullText : "";
        if (contenido != null && contenido.length() > 0) {
            tVContenido.setText(ParseHTML.aTextoDocumento(contenido));
        } else {
            tVContenido.setVisibility(View.GONE);
        }

        cargarContenidoMultimedia(view);
    }

    /**
     * Sorts each media item by the type returned from Elemento.TipoElemento.deTipo. Items whose
     * urlArchivo() is null are skipped, as are types with no case below. Both video types go into
     * one list. colocarGraficos runs only after sorting, because it reads the list sizes.
     */
    private void cargarContenidoMultimedia(final View view) {
        DatabaseUtils.iterarCollecion(articulo.multimedia, new Callback<Multimedia>() {
            @Override
            public void callback(Multimedia multimedia) {

                Elemento.TipoElemento tipo = Elemento.TipoElemento.deTipo(multimedia.tipo);

                if (multimedia.urlArchivo() == null) {
                    return;
                }

                switch (tipo) {
                    case IMAGEN: {
                        imagenes.add(multimedia);
                        break;
                    }
                    case VIDEO:
                    case VIDEO_STREAMING: {
                        videos.add(multimedia);
                        break;
                    }
                    case AUDIO: {
                        audios.add(multimedia);
                        break;
                    }
                    default:
                        break;
                }
            }
        });

        colocarGraficos(view);
    }

    private void colocarGraficos(View view) {
        ImageView iV_lectura_comoda = view.findViewById(R.id.imageView_lectura_comoda);
        iV_lectura_comoda.setOnClickListener(this);

        LinearLayout layoutControles = view.findViewById(R.id.layout_controles_lectura_comoda);

        Button videoButton = view.findViewById(R.id.video_lectura_comoda);
        videoButton.setOnClickListener(this);
        Button galeriaButton = view.findViewById(R.id.galeria_lectura_comoda);
        galeriaButton.setOnClickListener(this);
        // Adds the image count to the button's text from the layout, e.g. with three images the
        // text becomes its label followed by " (3)". The layout is inflated afresh each time, so
        // the count is never added twice.
        galeriaButton.setText(String.format("%s (%d)", galeriaButton.getText().toString(), imagenes.size()));
        Button audioButton = view.findViewById(R.id.audio_lectura_comoda);
        audioButton.setOnClickListener(this);

        // getActivity() must be non-null here; this runs inside onCreateView, while the fragment
        // is attached.
        int colorPrimario = ContextCompat.getColor(getActivity(), R.color.colorPrimary);

        videoButton.setBackgroundColor(colorPrimario);
        galeriaButton.setBackgroundColor(colorPrimario);
        audioButton.setBackgroundColor(colorPrimario);

        progresoAudio = view.findViewById(R.id.progreso_audio_lectura_comoda);
        // Tints only the progress drawable dark gray. The bar starts INVISIBLE rather than GONE so
        // it keeps its space until audio plays.
        progresoAudio.getProgressDrawable().setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);
        progresoAudio.setVisibility(View.INVISIBLE);

        /* COLOCAR IMAGEN PREVIEW*/
        if (imagenes.size() > 0) {
            // Only the first image is previewed, decoded at full size from its local file. If that
            // file is missing, the view keeps the layout's own drawable and stays clickable, which
            // opens the gallery.
            File archivoDeImagen = imagenes.get(0).pathArchivo();
            if (archivoDeImagen.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(archivoDeImagen.getAbsolutePath());
                iV_lectura_comoda.setImageDrawable(BitmapAutoreciclableDrawable.deBitmap(bitmap));
            }
        } else {
            iV_lectura_comoda.setImageDrawable(null);
            iV_lectura_comoda.setVisibility(View.GONE);
            galeriaButton.setVisibility(View.GONE);
        }

        /* REVISAR VIDEO */
        if (videos.size() == 0) {
            videoButton.setVisibility(View.GONE);
        }

        /* REVISAR AUDIO */
        if (audios.size() > 0) {
            // The player gets the first audio item only. prepare() is synchronous and runs here
            // once, so later clicks can call start() at once. Exceptions from setDataSource or
            // prepare are logged.
            File archivoDeAudio = audios.get(0).pathArchivo();
            if (archivoDeAudio.exists()) {

                audioPlayer = new MediaPlayer();

                try {
                    audioPlayer.setDataSource(archivoDeAudio.getPath());
                    audioPlayer.prepare();
                    audioPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            if (progresoAudio != null) {
                                progresoAudio.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                } catch (Exception e) {
                    Configuracion.e(e);
                }
            }
        } else {
            // With no audio, the bar is GONE rather than INVISIBLE, so it takes no space.
            audioButton.setVisibility(View.GONE);
            progresoAudio.setVisibility(View.GONE);
        }

        // The whole controls row is hidden only when all three lists are empty; one video alone
        // keeps the row with only its button visible.
        if (imagenes.isEmpty() && audios.isEmpty() && videos.isEmpty()) {
            layoutControles.setVisibility(View.GONE);
        }

        clickListenersToolbar(view);
    }

    private void clickListenersToolbar(View view) {
        ImageView mas = view.findViewById(R.id.t_mas_lectura_comoda);
        mas.setOnClickListener(this);

        ImageView menos = view.findViewById(R.id.t_menos_lectura_comoda);
        menos.setOnClickListener(this);

        ImageView compartir = view.findViewById(R.id.compartir_lectura_comoda);
        compartir.setOnClickListener(this);

        // Builds the share layout once at view creation. compartir builds a fresh one for each
        // dialog it shows.
        vistaCompartir();
    }

    private View vistaCompartir() {
        // Inflated with no parent, because it becomes the content of an AlertDialog rather than
        // part of this view tree.
        View dialog = LayoutInflater.from(getActivity()).inflate(R.layout.layout_lectura_comoda_compartir, null);

        // The article's page is refreshed before it is captured as final. Every share listener
        // then uses the same refreshed page object.
        articulo.pagina.refresh();
        final Pagina pagina = articulo.pagina;

        /*
            Facebook
         */
        LinearLayout facebook = dialog.findViewById(R.id.lectura_comoda_compartir_facebook);
        // Each of the five share entries creates its sharer with the activity and page, calls
        // share(), and then dismisses the dialog held in the dialogo field.
        facebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new Facebook(getActivity(), pagina).share();

                ocultarDialogoCompartir();
            }
        });

        /*
            Twitter
         */
        LinearLayout twitter = dialog.findViewById(R.id.lectura_comoda_compartir_twitter);
        twitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new Twitter(getActivity(), pagina).share();

                ocultarDialogoCompartir();
            }
        });

        /*
            Whatsapp
         */
        LinearLayout whatsapp = dialog.findViewById(R.id.lectura_comoda_compartir_whatsapp);
        whatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new Whatsapp(getActivity(), pagina).share();

                ocultarDialogoCompartir();
            }
        });

        /*
            Compartir por correo
         */
        LinearLayout correo = dialog.findViewById(R.id.lectura_comoda_compartir_correo);
        correo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new Correo(getActivity(), pagina).share();

                ocultarDialogoCompartir();
            }
        });

        /*
            Compartir por instagram
         */
        LinearLayout insta = dialog.findViewById(R.id.lectura_comoda_compartir_insta);
        insta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new Instagram(getActivity(), pagina).share();

                ocultarDialogoCompartir();
            }
        });


        graficosVistaCompartir(dialog);
        return dialog;
    }

    /**
     * Replaces each share target's icon with the launcher icon of its installed app, when one is
     * found. If no launcher activities are returned, every button keeps its layout icon.
     */
    private void graficosVistaCompartir(View dialog) {

        ImageView botonFacebook = dialog.findViewById(R.id.lectura_comoda_boton_compartir_facebook);
        ImageView botonTwitter = dialog.findViewById(R.id.lectura_comoda_boton_compartir_twitter);
        ImageView botonWhatsapp = dialog.findViewById(R.id.lectura_comoda_boton_compartir_whatsapp);
        ImageView botonCorreo = dialog.findViewById(R.id.lectura_comoda_boton_compartir_correo);
        ImageView botonInsta = dialog.findViewById(R.id.lectura_comoda_boton_compartir_insta);

        boolean facebook = false;
        boolean twitter = false;
        boolean whatsapp = false;
        boolean correo = false;
        boolean insta = false;

        PackageManager pm = getActivity().getPackageManager();
        // An ACTION_MAIN with CATEGORY_LAUNCHER query lists launchable activities only, so one app
        // can match several times. The boolean flags make the first match win for each target.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(mainIntent, 0);

        if (pkgAppsList.isEmpty()) {
            return;
        }

        for (ResolveInfo info : pkgAppsList) {
            // contains() matches the package name as a substring, so any package whose name
            // includes the string also matches.
            if (info.activityInfo.packageName.contains("com.facebook.katana") && !facebook) {
                botonFacebook.setImageDrawable(info.loadIcon(pm));
                facebook = true;
            }

            if (info.activityInfo.packageName.contains("com.twitter.android") && !twitter) {
                botonTwitter.setImageDrawable(info.loadIcon(pm));
                twitter = true;
            }

            if (info.activityInfo.packageName.contains("com.whatsapp") && !whatsapp) {
                botonWhatsapp.setImageDrawable(info.loadIcon(pm));
                whatsapp = true;
            }

            if (info.activityInfo.packageName.contains("com.google.android.gm") && !correo) {
                botonCorreo.setImageDrawable(info.loadIcon(pm));
                correo = true;
            }

            if (info.activityInfo.packageName.contains("com.instagram.android") && !insta) {
                botonInsta.setImageDrawable(info.loadIcon(pm));
                insta = true;
            }

            // The loop stops early once the Facebook, Twitter, WhatsApp and mail flags are all
            // set.
            if (facebook && twitter && whatsapp && correo) {
                break;
            }
        }
    }

    /**
     * Called from outside the fragment. Each non-null view grows by 2 px from its current size in
     * pixels, and the result is saved under its key, e.g. a title at the default 34 px becomes 36
     * px and 36 is stored. The null checks let it run before the view exists.
     */
    public void hacerGrande() {

        if (tVSubhead != null) {
            tVSubhead.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVSubhead.getTextSize() + 2);
            setTamanoTexto(PREFERENCE_SUBHEAD, tVSubhead.getTextSize());
        }

        if (tVTitulo != null) {
            tVTitulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVTitulo.getTextSize() + 2);
            setTamanoTexto(PREFERENCE_TITULO, tVTitulo.getTextSize());
        }

        if (tVBalazo != null) {
            tVBalazo.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVBalazo.getTextSize() + 2);
            setTamanoTexto(PREFERENCE_BALAZO, tVBalazo.getTextSize());
        }

        if (tVAutor != null) {
            tVAutor.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVAutor.getTextSize() + 2);
            setTamanoTexto(PREFERENCE_AUTOR, tVAutor.getTextSize());
        }

        if (tVContenido != null) {
            tVContenido.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVContenido.getTextSize() + 2);
            setTamanoTexto(PREFERENCE_CONTENIDO, tVContenido.getTextSize());
        }

        actualizarTextos();
    }

    /**
     * Mirror of hacerGrande: each view shrinks by 2 px and saves the result, e.g. the author line
     * goes from the default 18 px to 16 px. There is no lower limit in this method.
     */
    public void hacerChico() {

        if (tVSubhead != null) {
            tVSubhead.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVSubhead.getTextSize() - 2);
            setTamanoTexto(PREFERENCE_SUBHEAD, tVSubhead.getTextSize());
        }

        if (tVTitulo != null) {
            tVTitulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVTitulo.getTextSize() - 2);
            setTamanoTexto(PREFERENCE_TITULO, tVTitulo.getTextSize());
        }

        if (tVBalazo != null) {
            tVBalazo.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVBalazo.getTextSize() - 2);
            setTamanoTexto(PREFERENCE_BALAZO, tVBalazo.getTextSize());
        }

        if (tVAutor != null) {
            tVAutor.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVAutor.getTextSize() - 2);
            setTamanoTexto(PREFERENCE_AUTOR, tVAutor.getTextSize());
        }

        if (tVContenido != null) {
            tVContenido.setTextSize(TypedValue.COMPLEX_UNIT_PX, tVContenido.getTextSize() - 2);
            setTamanoTexto(PREFERENCE_CONTENIDO, tVContenido.getTextSize());
        }

        actualizarTextos();
    }

    /**
     * Requests a redraw of each existing text view after its size changed.
     */
    private void actualizarTextos() {
        if (tVTitulo != null) {
            tVTitulo.invalidate();
        }

        if (tVSubhead != null) {
            tVSubhead.invalidate();
        }

        if (tVAutor != null) {
            tVAutor.invalidate();
        }

        if (tVBalazo != null) {
            tVBalazo.invalidate();
        }

        if (tVContenido != null) {
            tVContenido.invalidate();
        }
    }

    /**
     * Any playing audio is paused first, and its progress bar hidden, so two sounds don't play at
     * once.
     */
    private void mostrarVideo() {

        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.pause();
                progresoAudio.setVisibility(View.INVISIBLE);
            }
        }

        // Below Jelly Bean, the video opens in a separate activity that hosts FragmentoVideo and
        // gets the article id as an extra. From Jelly Bean on, a dialog opens instead. The
        // isShowing() guard stops a second dialog from stacking on a double tap.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Intent intent = new Intent(getActivity(), ActividadDeFragmento.class);
            intent.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoVideo.class);
            intent.putExtra(EXTRA_ARTICULO, articulo.idArticulo);
            startActivity(intent);
        } else {

            if (!DialogoVideo.isShowing()) {
                DialogoVideo dialogVideo = DialogoVideo.newInstance(0L, articulo.idArticulo);
                dialogVideo.show(getFragmentManager(), "video");
            }
        }
    }

    /**
     * Toggles playback. The player was prepared in colocarGraficos, so start() works the first
     * time. A toast shows the pause hint each time playback starts.
     */
    private void mostrarAudio() {
        if (audioPlayer != null) {
            if (audioPlayer.isPlaying()) {
                audioPlayer.pause();
                progresoAudio.setVisibility(View.INVISIBLE);
            } else {
                audioPlayer.start();
                progresoAudio.setVisibility(View.VISIBLE);
                String pausarAudio = Configuracion.getString(R.string.pausar_audio);
                Toast.makeText(getActivity(), pausarAudio, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Public stop for callers outside the fragment. After stop() a MediaPlayer must be prepared
     * again before start() works, so prepare() follows at once, and the audio button can still
     * restart the same file. Errors are logged, not thrown.
     */
    public void detenerAudio() {
        try {
            if (audioPlayer != null) {
                if (audioPlayer.isPlaying()) {
                    audioPlayer.stop();
                    audioPlayer.prepare();
                }
            }

            if (progresoAudio != null) {
                progresoAudio.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            Configuracion.e(e);
        }
    }

    private void mostrarGaleria() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Intent intent = new Intent(getActivity(), ActividadDeFragmento.class);
            intent.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoGaleria.class);
            intent.putExtra(EXTRA_ARTICULO, articulo.idArticulo);
            startActivity(intent);
        } else {
            if (!DialogoGaleria.isShowing()) {
                DialogoGaleria dialogoGaleria = DialogoGaleria.newInstance(articulo.idArticulo);
                dialogoGaleria.show(getFragmentManager(), "galeria");
            }
        }
    }

    /**
     * Builds a new dialog on each call from a freshly inflated share view. It is stored in dialogo
     * so the share entries can close it. The window attributes are set after create() so it slides
     * in with the custom animation and sits at the bottom edge.
     */
    private void compartir() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(vistaCompartir());
        builder.setCancelable(true);
        builder.setTitle(R.string.social_compartir_con);

        String cancelar = Configuracion.getString(R.string.cancelar);

        builder.setNegativeButton(cancelar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        dialogo = builder.create();

        WindowManager.LayoutParams wlp = dialogo.getWindow().getAttributes();
        wlp.windowAnimations = R.style.animacion_dialog_compartir;
        wlp.gravity = Gravity.BOTTOM;

        dialogo.getWindow().setAttributes(wlp);
        dialogo.show();
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();
        // The text-size buttons go through the hosting activity rather than calling hacerGrande or
        // hacerChico directly. The host must be an ActividadLecturaComoda or the cast throws
        // ClassCastException.
        if (id == R.id.t_mas_lectura_comoda) {
            ((ActividadLecturaComoda) getActivity()).fragmentsTextoGrande();
        } else if (id == R.id.t_menos_lectura_comoda) {
            ((ActividadLecturaComoda) getActivity()).fragmentsTextoChico();
        } else if (id == R.id.video_lectura_comoda) {
            mostrarVideo();
        } else if (id == R.id.galeria_lectura_comoda) {
            mostrarGaleria();
        } else if (id == R.id.imageView_lectura_comoda) {
            // Tapping the preview image does the same as the gallery button.
            mostrarGaleria();
        } else if (id == R.id.audio_lectura_comoda) {
            mostrarAudio();
        } else if (id == R.id.compartir_lectura_comoda) {
            compartir();
        }
    }

    /**
     * The dialog may never have been built, or may already be closed, so both checks come before
     * dismiss().
     */
    private void ocultarDialogoCompartir() {
        if (dialogo != null) {
            if (dialogo.isShowing()) {
                dialogo.dismiss();
            }
        }
    }

    /**
     * Saves in the preferences file named after ActividadLecturaComoda's class, the same file
     * getTamanoTexto reads. apply() writes in the background without blocking the UI thread.
     */
    private void setTamanoTexto(String preference, float tamano) {
        SharedPreferences.Editor edit = getActivity().getSharedPreferences(ActividadLecturaComoda.class.getName(), Context.MODE_PRIVATE).edit();
        edit.putFloat(preference, tamano);
        edit.apply();
    }

    /**
     * Returns the saved size in pixels, or a fixed default per key when none is saved: 26 for
     * subhead, 34 for title, 22 for balazo, 18 for author and 24 for content. Any other key also
     * falls back to 24.
     */
    private float getTamanoTexto(String preference) {
        SharedPreferences preferencias = getActivity().getSharedPreferences(ActividadLecturaComoda.class.getName(), Context.MODE_PRIVATE);
        switch (preference) {
            case PREFERENCE_SUBHEAD: {
                return preferencias.getFloat(PREFERENCE_SUBHEAD, 26);
            }

            case PREFERENCE_TITULO: {
                return preferencias.getFloat(PREFERENCE_TITULO, 34);
            }

            case PREFERENCE_BALAZO: {
                return preferencias.getFloat(PREFERENCE_BALAZO, 22);
            }

            case PREFERENCE_AUTOR: {
                return preferencias.getFloat(PREFERENCE_AUTOR, 18);
            }

            case PREFERENCE_CONTENIDO: {
                return preferencias.getFloat(PREFERENCE_CONTENIDO, 24);
            }

            default:
                return preferencias.getFloat(preference, 24);
        }
    }

    /**
     * Releases the player on every view teardown and sets it to null, so later calls to
     * mostrarAudio and detenerAudio do nothing. A new view creates a new player.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            if (audioPlayer != null) {
                if (audioPlayer.isPlaying()) {
                    audioPlayer.stop();
                }
                audioPlayer.release();
                audioPlayer = null;
            }
        } catch (Exception e) {
            Configuracion.e(e);
        }

        // The lists belong to the fragment, not the view, so they are cleared here. Otherwise the
        // next onCreateView would add the same media again and double the gallery count.
        imagenes.clear();
        audios.clear();
        videos.clear();
    }
}
