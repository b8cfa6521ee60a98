/*
 * Shows one stored article in a dialog as an HTML page built from a raw template, with buttons to
 * resize text, share by email and close, and in-page links that play its first audio, open its
 * video or gallery, or read it aloud with text-to-speech. onCreateDialog loads the article by the
 * id in the fragment arguments and wires the WebView and buttons. It then calls init, which sorts
 * the media and fills the template, and cargar, which saves the page to the article's document
 * folder and loads it. A static field records the latest instance until onDestroyView clears it,
 * along with the audio player and speech engine. Font sizes are fixed point values plus a saved
 * offset that the buttons move within -3..3.
 */
package com.telrofen.ui.widget;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TtsSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Multimedia;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.nativo.R;
import com.telrofen.social.Correo;
import com.telrofen.ui.ActividadDeFragmento;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.Callback;
import com.telrofen.utils.Conectividad;
import com.telrofen.utils.MinTemplate;
import com.telrofen.utils.ParseHTML;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;

/**
 * Implements OnInitListener so the engine created in onCreateDialog reports its readiness to
 * onInit, which picks the speech language.
 */
public class DialogoTapOnText extends DialogFragment implements TextToSpeech.OnInitListener {

    public static final String EXTRA_ARTICULO = "EXTRA_ARTICULO";
    /**
     * Set by newInstance and cleared in onDestroyView; isShowing only tests it for null, so it
     * reports true from creation until the view is destroyed.
     */
    private static DialogoTapOnText fragmentoTapOnText;
    private Articulo articulo;
    private WebView webview;
    private WebSettings webSettings;
    /**
     * Points added to every base size below; read from and written back to the pref_font_offset
     * preference.
     */
    private int fontOffset;
    /**
     * Filled by init from the article's multimedia, keeping only items whose urlArchivo is not
     * null; only the first image and the first audio are ever used.
     */
    private List<Multimedia> imagenes = new ArrayList<>();
    private List<Multimedia> audios = new ArrayList<>();
    private List<Multimedia> videos = new ArrayList<>();
    /**
     * Base sizes in points for the five page sections, in the same order as the ids in
     * cambiarTamano; with offset 2 the content is drawn at 14 + 2 = 16pt.
     */
    private int SUBHEAD = 16, TITULO = 24, BALAZO = 16, CONTENIDO = 14, AUTOR = 12;
    /**
     * Produced by init from the template; cargar does nothing while it is null.
     */
    private String html;
    private MediaPlayer audioPlayer;
    private android.app.AlertDialog dialogo;
    private TextToSpeech engine;

    /**
     * The article id travels in the arguments Bundle so onCreateDialog can read it back with
     * getArguments.
     */
    public static DialogoTapOnText newInstance(long idArticulo){
        fragmentoTapOnText = new DialogoTapOnText();
        Bundle b = new Bundle();
        b.putLong(EXTRA_ARTICULO, idArticulo);
        fragmentoTapOnText.setArguments(b);
        return fragmentoTapOnText;
    }

    public static boolean isShowing(){
        return fragmentoTapOnText != null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Created before anything else; onInit runs later, so the language is set only after the
        // engine has finished initialising.
        engine = new TextToSpeech(getActivity(), this);
        Bundle b = getArguments();
        long idArticulo = b.getLong(EXTRA_ARTICULO);
        try {
            // Looks the article up by primary key; a database error is only printed.
            articulo = DatabaseHelper.get(Articulo.class).queryForId(idArticulo);
        } catch (java.sql.SQLException e) {
            e.printStackTrace();
        }
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.layout_dialog_tapontext, null);

        webview = v.findViewById(R.id.tapontext_dialog_webview);
        webSettings = webview.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");

        // Only on API 18 and lower: pinch zoom is enabled and the on-screen zoom buttons are
        // hidden.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
        }
        // Every URL returns true, so the WebView never navigates; the prefixes only pick which
        // action runs, and any other URL is ignored.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("video:")) mostrarVideo();
                if (url.startsWith("audio:")) mostrarAudio();
                if (url.startsWith("galeria:")) mostrarGaleria();
                if(url.startsWith("voz:"))escucharArticulo();
                return true;
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            WebSettings settings = webview.getSettings();
            // On API 16 and higher, script in file pages cannot read other files or other origins.
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        fontOffset = Configuracion.getPreferenciaInt(R.string.pref_font_offset, 0);

        ImageButton botonMas = v.findViewById(R.id.tapontext_dialog_mas);
        botonMas.bringToFront();
        botonMas.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hacerGrande();
            }
        });

        ImageButton botonMenos = v.findViewById(R.id.tapontext_dialog_menos);
        botonMenos.bringToFront();
        botonMenos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hacerChico();
            }
        });
        ImageButton botonCompartir = v.findViewById(R.id.compartir_lectura_comoda);
        botonCompartir.bringToFront();
        botonCompartir.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        compartir();
                    }
                }
        );

        ImageButton botonSalir = v.findViewById(R.id.tapontext_dialog_salir);
        botonSalir.bringToFront();
        botonSalir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webSettings.setTextZoom(webSettings.getDefaultFontSize());
                DialogoTapOnText.this.getDialog().dismiss();
            }
        });

        // init must run before cargar because cargar needs the html that init builds.
        init();
        cargar();
        builder.setView(v);
        return builder.create();
    }

    public void hacerGrande(){
        // Two adjustments run together: the WebView text zoom grows by 5 percent with no limit,
        // while the offset stops at 3. At offset 3, a further press still raises the zoom but
        // leaves the point sizes unchanged.
        webSettings.setTextZoom(webSettings.getTextZoom()+5);
        fontOffset = Math.min(3, fontOffset + 1);
        cambiarTamano();
    }

    public void hacerChico(){
        webSettings.setTextZoom(webSettings.getTextZoom()-5);
        // Mirror of hacerGrande: zoom drops by 5 percent with no limit, the offset stops at -3.
        fontOffset = Math.max(-3, fontOffset - 1);
        cambiarTamano();
    }

    /**
     * Saves the offset, then sets each section's size by element id through script. With offset 1
     * the title step formats to document.getElementById('titulo').style.fontSize = 25 + 'pt';
     * where each doubled quote in the MessageFormat pattern yields one literal quote.
     */
    private void cambiarTamano(){
        Configuracion.setPreferenciaInt(R.string.pref_font_offset, fontOffset);
        Object[] paths =   {"subhead",     "titulo",         "balazo",         "contenido",      "autor"};
        Object[] tamanos = {SUBHEAD+fontOffset, TITULO + fontOffset, BALAZO + fontOffset, CONTENIDO + fontOffset, AUTOR+fontOffset};
        // API 19 and higher run the script with evaluateJavascript; older versions load it as a
        // javascript: URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            MessageFormat f = new MessageFormat("document.getElementById(''{0}'').style.fontSize = {1} + ''pt'';");
            for (int i = 0; i< paths.length; i++) {
                webview.evaluateJavascript(f.format(new Object[]{paths[i], tamanos[i]}), null);
            }
        }else{
            MessageFormat f = new MessageFormat("javascript:document.getElementById(''{0}'').style.fontSize = {1} + ''pt'';");
            for(int i = 0; i < paths.length; i++){
                webview.loadUrl(f.format(new Object[]{paths[i], tamanos[i]}), null);
            }
        }
    }


    /**
     * The page is loaded from the in-memory string; the folder URL only serves as the base, so
     * relative paths in the template resolve inside the article's document folder.
     */
    private void cargar(){
        if(html != null){
            File carpeta = Almacenamiento.pathDocumento(articulo.documento);
            File archivo = new File(carpeta, "tapontext_"+ articulo.idArticulo + ".html");
            // The HTML file is written once per article id and left as it is if it already exists;
            // a write error is only logged.
            if (!archivo.exists()) {
                try {
                    FileOutputStream fos = new FileOutputStream(archivo);
                    IOUtils.write(html, fos, Charsets.UTF_8);
                } catch (IOException e) {
                    Configuracion.v("" + e);
                }
            }
            try {
                webview.loadDataWithBaseURL(carpeta.toURI().toURL().toString(), html, "text/html", "UTF-8", null);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    private void init(){
        final String titulo = articulo.title;
        String subhead = articulo.subhead;
        final String autor = articulo.author;
        String balazo = articulo.introText;
        String contenido = articulo.fullText;
        // VIDEO_STREAMING and VIDEO both go into videos; any other type is dropped.
        DatabaseUtils.iterarCollecion(articulo.multimedia, new Callback<Multimedia>() {
            @Override
            public void callback(Multimedia element) {
                switch (Elemento.TipoElemento.deTipo(element.tipo)){
                    case IMAGEN:
                        if(element.urlArchivo() != null)imagenes.add(element);
                        break;
                    case VIDEO_STREAMING:
                    case VIDEO:
                        if (element.urlArchivo() != null)videos.add(element);
                        break;
                    case AUDIO:
                        if(element.urlArchivo() != null)audios.add(element);
                        break;
                    default:break;
                }
            }
        });
        // The whole raw template is copied into a string; a read error is logged and the template
        // keeps whatever was read.
        InputStream is = getResources().openRawResource(R.raw.tapontext);
        StringWriter w = new StringWriter();
        try {
            IOUtils.copy(is, w);
        } catch (IOException e) {
            Configuracion.v("Error al leer tempate de tap on text. " + e);
        }
        Map<String,String> params = new HashMap<>();
        // imagen starts empty and becomes the file URL of the first image only when that file
        // exists on disk.
        params.put("css_url", "");
        params.put("imagen", "");
        if(imagenes.size() > 0){
            File imagen = imagenes.get(0).pathArchivo();
            if(imagen.exists()) {
                try {
                    params.put("imagen", imagen.toURI().toURL().toString());
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        }

        params.put("numero_imagenes", Integer.toString(imagenes.size()));
        // The audio flag is set whenever an audio item exists, but a player is created only when
        // its file is on disk; prepare runs synchronously here, and any exception is only printed.
        if(audios.size() > 0){
            params.put("audio", "true");
            File audio = audios.get(0).pathArchivo();
            if(audio.exists()){
                audioPlayer = new MediaPlayer();
                try {
                    audioPlayer.setDataSource(audio.getPath());
                    audioPlayer.prepare();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if(videos.size() > 0) params.put("video", "true");
        // The read-aloud link is offered only on API 21 and higher with a connection at build
        // time; iniciarVoz uses the four-argument speak call from that level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Conectividad.tieneInternet())params.put("voz", "true");

        params.put("subhead", subhead);
        params.put("titulo", titulo);
        params.put("autor", autor);
        params.put("balazo", balazo);
        params.put("contenido", contenido);

        // Same sums as in cambiarTamano, so the first render matches later size changes; with
        // offset -1 the author line is 12 - 1 = 11.
        params.put("subhead_tamano", Integer.toString(SUBHEAD + fontOffset));
        params.put("titulo_tamano", Integer.toString(TITULO + fontOffset));
        params.put("autor_tamano", Integer.toString(AUTOR + fontOffset));
        params.put("balazo_tamano", Integer.toString(BALAZO + fontOffset));
        params.put("contenido_tamano", Integer.toString(CONTENIDO + fontOffset));
        html = MinTemplate.applyTemplate(w.toString(), params);
    }

    /**
     * Stops audio and speech before showing video. Below API 16 it starts a host activity with
     * FragmentoVideo; otherwise it shows DialogoVideo unless one is already showing.
     */
    private void mostrarVideo(){
        if(audioPlayer != null && audioPlayer.isPlaying())audioPlayer.pause();
        if(engine!= null && engine.isSpeaking())engine.stop();
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            Intent intent = new Intent(getActivity(), ActividadDeFragmento.class);
            intent.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoVideo.class);
            intent.putExtra(EXTRA_ARTICULO, articulo.idArticulo);
            startActivity(intent);
        }else{
            if(DialogoVideo.isShowing())return;
            DialogoVideo dv = DialogoVideo.newInstance(0L, articulo.idArticulo);
            dv.show(getFragmentManager(), "video");
        }
    }

    /**
     * Toggle: pauses if playing, otherwise starts and shows a toast; does nothing when no player
     * was created.
     */
    private void mostrarAudio(){
        if(engine!= null && engine.isSpeaking())engine.stop();
        if(audioPlayer != null){
            if(audioPlayer.isPlaying())audioPlayer.pause();
            else {
                audioPlayer.start();
                Toast.makeText(getActivity(), Configuracion.getString(R.string.pausar_audio), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same version split as mostrarVideo, but audio and speech keep playing.
     */
    private void mostrarGaleria(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            Intent intent = new Intent(getActivity(), ActividadDeFragmento.class);
            intent.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoGaleria.class);
            intent.putExtra(EXTRA_ARTICULO, articulo.idArticulo);
            startActivity(intent);
        }else {
            if(DialogoGaleria.isShowing())return;
            DialogoGaleria dg = DialogoGaleria.newInstance(articulo.idArticulo);
            dg.show(getFragmentManager(), "galeria");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removes the dim flag so the screen behind the dialog stays at full brightness.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        webview.clearCache(true);
        webview = null;
        fragmentoTapOnText = null;
        // Stops the player before releasing it and nulls it, so later checks against null skip it.
        if(audioPlayer != null){
            if(audioPlayer.isPlaying())audioPlayer.stop();
            audioPlayer.release();
            audioPlayer = null;
        }
        imagenes.clear();
        audios.clear();
        videos.clear();
        // Stops any speech, then shuts the engine down and nulls it, which makes escucharArticulo
        // return early.
        if(engine != null){
            if(engine.isSpeaking())engine.stop();
            engine.shutdown();
            engine = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle b){
        super.onActivityCreated(b);
        // Sets the window animation after the dialog exists, since getDialog needs it.
        getDialog().getWindow().getAttributes().windowAnimations = R.style.animacion_alpha_basico;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Acts only when the instance is retained and a dialog exists; it removes the dialog's
        // dismiss message.
        if(getDialog() == null || !getRetainInstance()) return;
        getDialog().setDismissMessage(null);
    }

    @Override
    public void onInit(int status) {
        // Each available language that does not match sets the app locale; the first Spanish one
        // wins and ends the loop when the app language is Spanish. Example: langs [en, es] in
        // Spanish sets the app locale, then es. An empty set leaves the default language.
        // NoSuchMethodError is caught because getAvailableLanguages needs API 21.
        if(status == TextToSpeech.SUCCESS){
            try {
                Set<Locale> langs = engine.getAvailableLanguages();
                for(Locale lang: langs){
                    if(lang.getLanguage().equals("es") && Configuracion.esIdiomaEspañol()){
                        engine.setLanguage(lang);
                        break;
                    }else {
                        engine.setLanguage( Configuracion.locale());
                    }
                }
                engine.setPitch(1);
            }
            catch (Exception | NoSuchMethodError e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Toggle: a second tap stops speech; otherwise audio is paused and the article is queued only
     * when online, else a no-connection toast appears.
     */
    private void escucharArticulo(){
        if(engine == null)return;
        if(engine.isSpeaking()){
            engine.stop();
        }else{
            if(audioPlayer != null && audioPlayer.isPlaying()){
                audioPlayer.pause();
            }
            if(Conectividad.tieneInternet()) {
                iniciarVoz();
                Toast.makeText(getActivity(), Configuracion.getString(R.string.parar_voz), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(getActivity(), Configuracion.getString(R.string.modo_test_sin_conexion), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void iniciarVoz(){
        // Spoken order is subhead, title, intro, then full text; QUEUE_ADD appends each after the
        // previous one.
        String titulo = ParseHTML.aTexto(articulo.subhead);
        String subTitulo = ParseHTML.aTexto(articulo.title);
        String balazo = ParseHTML.aTexto(articulo.introText);
        String contenido = ParseHTML.aTexto(articulo.fullText);
        if(titulo != null) engine.speak(titulo, TextToSpeech.QUEUE_ADD, null, null);
        if(subTitulo != null) engine.speak(subTitulo, TextToSpeech.QUEUE_ADD, null, null);
        if(balazo != null) engine.speak(balazo, TextToSpeech.QUEUE_ADD, null, null);
        if(contenido != null){
            SpannableString spanString = new SpannableString(contenido);
            TtsSpan span = new TtsSpan.DigitsBuilder()
                    .build();
            spanString.setSpan(span, 0, contenido.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            String texto = spanString.toString();
            if(texto.length() >= 500) {
                // Split long text into chunks of about 500 characters, cut at the next space
                List<String> bloques = new ArrayList<>();
                // total is the ceiling of length/500: 1200 characters gives 2 + 1 = 3 chunks.
                int numerador = texto.length()/500;
                int incremento = texto.length()%500 == 0? 0 : 1;
                int total = numerador + incremento;
                int step = 500;
                // Trace with 1200 characters and spaces at 503 and 1006: chunk 1 is [0,503);
                // agregar 1003 is below 1200, so chunk 2 is [503,1006); agregar 1506 is past the
                // end, so chunk 3 is [1006,1200). Each later chunk begins with the space it was
                // cut at.
                int fin = texto.indexOf(" ", 500);
                if(fin < 0) fin = texto.length();
                int length = texto.length();
                for(int i = 0, start = 0; i+1<= total; i++){
                    bloques.add(texto.substring(start, fin));
                    int agregar = step + fin;
                    start = fin;
                    if(agregar < length){
                        fin = texto.indexOf(" ", agregar);
                        if(fin < 0) fin = length;
                    }else {
                        fin = length;
                    }
                }
                for (String bloque : bloques) {
                    engine.speak(bloque, TextToSpeech.QUEUE_ADD, null, null);
                }
            }else {
                engine.speak(texto, TextToSpeech.QUEUE_ADD, null, null);
            }
        }
    }

    /**
     * The email row collects the article's fields and page, passes them to Correo.shareTapOnText,
     * then closes the share dialog.
     */
    private View vistaCompartir(){
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View compartir = inflater.inflate(R.layout.layout_tap_on_text_compartir, null);
        LinearLayout correo = compartir.findViewById(R.id.lectura_comoda_compartir_correo);
        correo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Pagina p = articulo.pagina;
                String titulo = articulo.title;
                String subhead = articulo.subhead;
                String autor = articulo.author;
                String balazo = articulo.introText;
                String contenido = articulo.fullText;
                new Correo(getActivity(), p).shareTapOnText(titulo, subhead, autor, balazo, contenido);
                ocultarDialogoCompartir();
            }
        });
        graficosVistaCompartir(compartir);
        return compartir;
    }
    private void ocultarDialogoCompartir(){
        // dialogo is set only by compartir, so this is a no-op until the share dialog has been
        // created.
        if(dialogo != null && dialogo.isShowing()) dialogo.dismiss();
    }
    /**
     * Searches launcher activities for a package name containing the given string and uses its
     * icon for the email button; if none matches, the layout's own image stays.
     */
    private void graficosVistaCompartir(View compartir){
        ImageView imagenCorreo = compartir.findViewById(R.id.lectura_comoda_boton_compartir_correo);
        PackageManager pm = getActivity().getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> aplicaciones = pm.queryIntentActivities(mainIntent, 0);
        if(!aplicaciones.isEmpty()){
            for (ResolveInfo resolveInfo : aplicaciones) {
                if(resolveInfo.activityInfo.packageName.contains("com.google.android.gm")){
                    Drawable icon = resolveInfo.loadIcon(pm);
                    imagenCorreo.setImageDrawable(icon);
                    break;
                }
            }
        }
    }

    /**
     * The share dialog is kept in dialogo so the email row can close it. Its window attributes are
     * changed after create and before show, to anchor it at the bottom with its own animation.
     */
    private void compartir(){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity());
        builder
                .setView(vistaCompartir())
                .setCancelable(true)
                .setTitle(R.string.social_compartir_con)
                .setNegativeButton(Configuracion.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        dialogo = builder.create();
        WindowManager.LayoutParams wmlp = dialogo.getWindow().getAttributes();
        wmlp.windowAnimations = R.style.animacion_dialog_compartir;
        wmlp.gravity = Gravity.BOTTOM;
        dialogo.getWindow().setAttributes(wmlp);
        dialogo.show();
    }
}
