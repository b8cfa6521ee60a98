/*
 * Shows one stored article as formatted HTML in a WebView, with reading controls for text size,
 * narration, attached audio, video, gallery and sharing. onCreateView loads the article by id from
 * the fragment arguments, and init() fills a raw HTML template with its fields, sizes and media
 * flags. onStart then displays that HTML. Links in the page use the video:, audio:, galeria: and
 * voz: schemes; the WebViewClient turns them into native actions instead of navigation. The
 * TextToSpeech engine and MediaPlayer are created with the view and released in onDestroyView.
 */
package com.telrofen.ui.widget;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TtsSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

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
import com.telrofen.social.Twitter;
import com.telrofen.social.Whatsapp;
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
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.IOUtils;

@SuppressWarnings("ALL")
public class FragmentoTapOnText extends Fragment implements TextToSpeech.OnInitListener {

	/**
	 * Bundle and Intent key holding the article id as a long; it is also passed on to the video
	 * and gallery screens.
	 */
	public static final String EXTRA_ARTICULO = "EXTRA_ARTICULO";

	/**
	 * Base font sizes in points for the template elements with ids subhead, titulo, balazo,
	 * contenido and autor; fontOffset is added to each.
	 */
	public static final int SUBHEAD  = 15;
	public static final int TITULO   = 22;
	public static final int BALAZO   = 15;
	public static final int CONTENIDO= 13;
	public static final int AUTOR    = 10;

	private Articulo             articulo;

	/**
	 * The share dialog is kept here so the share buttons can dismiss it after sharing.
	 */
	private AlertDialog dialogo;
	private WebView              webview;
	private WebSettings          webSettings;
	private String               html;
	private TextToSpeech engine;
	private MediaPlayer          audioPlayer;

	/**
	 * Point offset added to every base size, kept between -3 and 3 by the size buttons and saved
	 * as a preference.
	 */
	private int fontOffset;

	/**
	 * Filled by init() with the article's media that have a file URL, sorted by type; emptied in
	 * onDestroyView.
	 */
	private List<Multimedia> imagenes = new ArrayList<Multimedia>();
	private List<Multimedia> audios = new ArrayList<Multimedia>();
	private List<Multimedia> videos = new ArrayList<Multimedia>();

	public FragmentoTapOnText() {
		super();
		// Needed so the host calls onCreateOptionsMenu and onOptionsItemSelected for this
		// fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The size and share actions are handled only when hosted by ActividadDeFragmento, the
		// same condition under which the menu is inflated.
		if (getActivity() instanceof ActividadDeFragmento) {
			if (item.getItemId() == R.id.boton_agrandar) {
				hacerGrande();
			}
			if (item.getItemId() == R.id.boton_achicar) {
				hacerChico();
			}
			if (item.getItemId() == R.id.compartir_lectura_comoda) {
				compartir();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (getActivity() instanceof ActividadDeFragmento) {
			inflater.inflate(R.menu.tapontext_menu, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The engine starts asynchronously and reports back through onInit on this fragment.
		engine = new TextToSpeech(getActivity(), this);
		Bundle args = getArguments();
		long idArticulo = args.getLong(EXTRA_ARTICULO);
		try {
			// On SQLException the error is only printed, and init() then reads from articulo.
			articulo = DatabaseHelper.get(Articulo.class).queryForId(idArticulo);
		}
		catch (SQLException e) {
			e.printStackTrace();
		}
		View v = inflater.inflate(R.layout.layout_tapontext, container, false);
		webview = v.findViewById(R.id.tapontext_webview);
		webSettings = webview.getSettings();
		webSettings.setDefaultTextEncodingName("utf-8");
		// Built-in zoom controls are enabled, with the on-screen buttons hidden, only up to
		// HONEYCOMB_MR2; later versions rely on text zoom and the font size script.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
			webSettings.setBuiltInZoomControls(true);
			webSettings.setDisplayZoomControls(false);
		}
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("video:")) {
					mostrarVideo();
				}
				if (url.startsWith("audio:")) {
					mostrarAudio();
				}
				if (url.startsWith("galeria:")) {
					mostrarGaleria();
				}
				if (url.startsWith("voz:")) {
					escucharArticulo();
				}
				// Returning true for every URL keeps the WebView from navigating anywhere;
				// recognised schemes only trigger the native actions above.
				return true;
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webview.getSettings().setAllowFileAccessFromFileURLs(false);
			webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		// Restores the last saved offset so the template is built at the reader's chosen size.
		fontOffset = Configuracion.getPreferenciaInt(R.string.pref_font_offset, 0);
		// init() needs both articulo and fontOffset, so it must run after the two steps above.
		init();
		return v;
	}

	public void hacerGrande() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Text zoom moves by 5 percent per press, alongside the point-size change below.
			webSettings.setTextZoom(webSettings.getTextZoom() + 5);
		}
		// The offset grows by one point per press up to 3, so with TITULO 22 the title tops out at
		// 25pt.
		fontOffset = Math.min(3, fontOffset + 1);
		cambiarTamano();
	}

	public void hacerChico() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			webSettings.setTextZoom(webSettings.getTextZoom() - 5);
		}
		// The offset shrinks by one point per press down to -3, so CONTENIDO 13 bottoms out at
		// 10pt.
		fontOffset = Math.max(-3, fontOffset - 1);
		cambiarTamano();
	}

	/**
	 * Saves the offset and sets the font size of each of the five template elements by script,
	 * without reloading the page.
	 */
	private void cambiarTamano() {
		Configuracion.setPreferenciaInt(R.string.pref_font_offset, fontOffset);
		Object[] ids = new Object[] {"subhead", "titulo", "balazo", "contenido", "autor"};
		// Parallel to ids: element i of ids gets size tamanos[i], for example "titulo" with offset
		// 2 gets 24.
		Object[] tamanos = new Object[] {SUBHEAD + fontOffset, TITULO + fontOffset, BALAZO + fontOffset, CONTENIDO + fontOffset, AUTOR + fontOffset};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// In MessageFormat a doubled single quote prints one quote, so this yields e.g.
			// document.getElementById('titulo').style.fontSize = 24 + 'pt';
			MessageFormat javascript = new MessageFormat("document.getElementById(''{0}'').style.fontSize = {1} + ''pt'';");
			String js;
			for (int i = 0; i < ids.length; i++ ) {
				js = javascript.format(new Object[] {ids[i], tamanos[i]}, new StringBuffer(), null).toString();
				// From KITKAT on the script runs through evaluateJavascript; older versions load
				// it as a javascript: URL below.
				webview.evaluateJavascript(js, null);
			}
		}
		else {
			MessageFormat javascript = new MessageFormat("javascript:document.getElementById(''{0}'').style.fontSize = {1} + ''pt'';");
			String js;
			for (int i = 0; i < ids.length; i++ ) {
				js = javascript.format(new Object[] {ids[i], tamanos[i]}, new StringBuffer(), null).toString();
				webview.loadUrl(js, null);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// html is null only if init() did not build it, in which case nothing is shown.
		if (html != null) {
			File dir = Almacenamiento.pathDocumento(articulo.documento);
			// The page is cached as tapontext_<idArticulo>.html in the article's document folder
			// and written only when that file does not exist yet.
			File arch = new File(dir, "tapontext_".concat(String.valueOf(articulo.idArticulo)).concat(".html"));
			if (!arch.exists()) {
				try {
					OutputStream os = new FileOutputStream(arch);
					IOUtils.write(html, os, Charsets.UTF_8);
				}
				catch (IOException e) {
					// TODO: manejar error e informar
					Configuracion.v("" + e);
				}
			}
			try {
				// The document folder is the base URL, so relative media references in the
				// template resolve against the article's files.
				webview.loadDataWithBaseURL(dir.toURI().toURL().toString(), html, "text/html", "UTF-8", null);
			}
			catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The view is destroyed here, so the player and speech engine are stopped and released
		// too; onCreateView creates new ones.
		webview.clearCache(true);
		webview = null;
		if (audioPlayer != null) {
			if (audioPlayer.isPlaying()) {
				audioPlayer.stop();
			}
			audioPlayer.release();
			audioPlayer = null;
		}
		imagenes.clear();
		audios.clear();
		videos.clear();
		if (engine != null) {
			if (engine.isSpeaking()) {
				engine.stop();
			}
			engine.shutdown();
			engine = null;
		}
	}

	/**
	 * Builds html from the raw template: sorts the media, prepares the first audio file, and fills
	 * the template values.
	 */
	private void init() {
		String titulo    = articulo.title;
		String subhead   = articulo.subhead;
		String autor     = articulo.author;
		String balazo    = articulo.introText;
		String contenido = articulo.fullText;
		DatabaseUtils.iterarCollecion(articulo.multimedia, new Callback<Multimedia>() {
			@Override
			public void callback(Multimedia m) {
				Elemento.TipoElemento tipo = Elemento.TipoElemento.deTipo(m.tipo);
				// Media without a file URL are left out of all three lists and so out of the
				// counts and flags.
				if (m.urlArchivo() != null) {
					switch (tipo) {
						case AUDIO:
							audios.add(m);
							break;
						case IMAGEN:
							imagenes.add(m);
							break;
						case VIDEO:
						case VIDEO_STREAMING:
							videos.add(m);
							break;
					}
				}
			}
		});
		InputStream is = getResources().openRawResource(R.raw.tapontext);
		StringWriter writer = new StringWriter();
		try {
			IOUtils.copy(is, writer);
		}
		catch (IOException e) {
			// Hago andar el programa aunque se muestre sin formato css
			Configuracion.v("Error al leer tempate de tap on text. " + e);
		}
		Map<String, String> values = new HashMap<String, String>();
		// Default empty values, overwritten below when an image file exists.
		values.put("css_url", "");
		values.put("imagen", "");
		if (imagenes.size() > 0) {
			// Only the first image is shown inline; numero_imagenes tells the template how many
			// the gallery holds.
			File imagen = imagenes.get(0).pathArchivo();
			if (imagen.exists()) {
				try {
					values.put("imagen",  imagen.toURI().toURL().toString());
				}
				catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
		values.put("numero_imagenes", Integer.toString(imagenes.size()));
		if (audios.size() > 0) {
			// The audio flag is set when any audio entry exists, but the player is created only if
			// the first entry's file is on disk, so mostrarAudio may find no player.
			values.put("audio", "true");
			File audio = audios.get(0).pathArchivo();
			if (audio.exists()) {
				audioPlayer = new MediaPlayer();
				try {
					audioPlayer.setDataSource(audio.getPath());
					// Synchronous prepare, so the player can start at once when the audio link is
					// tapped; a failure is only printed.
					audioPlayer.prepare();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		if (videos.size() > 0) {
			values.put("video", "true");
		}
		/* Exigencia de Android 5.0 en adelante */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The voz flag is added only on LOLLIPOP and later with a connection, matching the
			// four-argument speak calls in iniciarVoz.
			if (Conectividad.tieneInternet()) {
				values.put("voz", "true");
			}
		}
		values.put("subhead", subhead);
		values.put("titulo", titulo);
		values.put("autor", autor);
		values.put("balazo", balazo);
		values.put("contenido", contenido);
		values.put("subhead_tamano", Integer.toString(SUBHEAD + fontOffset));
		values.put("titulo_tamano", Integer.toString(TITULO + fontOffset));
		values.put("autor_tamano", Integer.toString(AUTOR + fontOffset));
		values.put("balazo_tamano", Integer.toString(BALAZO + fontOffset));
		values.put("contenido_tamano", Integer.toString(CONTENIDO + fontOffset));
		// Every value goes in as is, so HTML in the article fields stays as markup in the page.
		html = MinTemplate.applyTemplate(writer.toString(), values);
	}

	private void mostrarVideo() {
		// Audio is paused and speech stopped so they do not play over the video.
		if (audioPlayer != null && audioPlayer.isPlaying()) {
			audioPlayer.pause();
		}
		if (engine != null && engine.isSpeaking()) {
			engine.stop();
		}
		// Before JELLY_BEAN the video opens in a new ActividadDeFragmento hosting FragmentoVideo;
		// later versions use a dialog.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			Intent video = new Intent(getActivity(), ActividadDeFragmento.class);
			video.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoVideo.class);
			video.putExtra(EXTRA_ARTICULO, articulo.idArticulo);
			startActivity(video);
		}
		else {
			// The dialog's own static showing flag stops a second tap from opening a duplicate.
			if (DialogoVideo.isShowing()) {
				return;
			}
			DialogoVideo video = DialogoVideo.newInstance(0L, articulo.idArticulo);
			video.show(getFragmentManager(), "video");
		}
	}

	/**
	 * Toggles the prepared audio: a tap while playing pauses it, otherwise it starts with a toast
	 * on how to pause; speech is stopped first.
	 */
	private void mostrarAudio() {
		if (engine != null && engine.isSpeaking()) {
			engine.stop();
		}
		if (audioPlayer != null) {
			if (audioPlayer.isPlaying()) {
				audioPlayer.pause();
			}
			else {
				audioPlayer.start();
				Toast.makeText(getActivity(), Configuracion.getString(R.string.pausar_audio), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void mostrarGaleria() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			Intent galeria = new Intent(getActivity(), ActividadDeFragmento.class);
			galeria.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoGaleria.class);
			galeria.putExtra(EXTRA_ARTICULO, articulo.idArticulo);
			startActivity(galeria);
		}
		else {
			if (DialogoGaleria.isShowing()) {
				return;
			}
			DialogoGaleria galeria = DialogoGaleria.newInstance(articulo.idArticulo);
			galeria.show(getFragmentManager(), "galeria");
		}
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// Si un sistema particular no posee la librería de voz en español,
			// TextToSpeech.setLanguage(Locale) devuelve LANG_MISING_DATA
			try {
				// Takes the first Spanish locale when the app language is Spanish; each locale
				// that does not match sets the app locale instead, so that is the result when no
				// Spanish locale is found.
				for (Locale locale : engine.getAvailableLanguages()) {
					if (locale.getLanguage().equals("es") && Configuracion.esIdiomaEspañol()) {
						engine.setLanguage(locale);
						break;
					}
					else {
						engine.setLanguage(Configuracion.locale());
					}
				}
				engine.setPitch(1);
			}
			catch (NoSuchMethodError | Exception e) {
				// Excepciones posibles con las librerías de Google
				// en algunos dispositivos que no tengan español y no lo manejen como default
				e.printStackTrace();
			}
		}
	}

	/**
	 * Toggles narration: a tap while speaking stops it, otherwise attached audio is paused and
	 * reading starts only with a connection.
	 */
	private void escucharArticulo() {
		if (engine == null) {
			return;
		}
		if (engine.isSpeaking()) {
			engine.stop();
		}
		else {
			if (audioPlayer != null && audioPlayer.isPlaying()) {
				audioPlayer.pause();
			}
			if (Conectividad.tieneInternet()) {
				iniciarVoz();
				Toast.makeText(getActivity(), Configuracion.getString(R.string.parar_voz), Toast.LENGTH_SHORT).show();
			}
			else {
				Toast.makeText(getActivity(), Configuracion.getString(R.string.modo_test_sin_conexion), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void iniciarVoz() {
		// Fields are turned from HTML into plain text and queued in reading order, each with
		// QUEUE_ADD so none cuts off the previous one.
		String subhead   = ParseHTML.aTexto(articulo.subhead);
		String titulo    = ParseHTML.aTexto(articulo.title);
		String balazo    = ParseHTML.aTexto(articulo.introText);
		String contenido = ParseHTML.aTexto(articulo.fullText);
		if (subhead != null) {
			engine.speak(subhead, TextToSpeech.QUEUE_ADD, null, null);
		}
		if (titulo != null) {
			engine.speak(titulo, TextToSpeech.QUEUE_ADD, null, null);
		}
		if (balazo != null) {
			engine.speak(balazo, TextToSpeech.QUEUE_ADD, null, null);
		}
		if (contenido != null) {
			SpannableString s = new SpannableString(contenido);
			Object tts = new TtsSpan.DigitsBuilder().build();
			s.setSpan(tts, 0, contenido.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			String cadena = s.toString();
			// Textos largos se leen en bloques de al menos 500 caracteres, cortados en espacios
			if (cadena.length() >= 500) {
				List<String> bloques = new ArrayList<String>();
				int total = cadena.length(), fragmentos = total / 500 + (total % 500 == 0 ? 0 : 1);
				int ini = 0, fin = finDeBloque(cadena, 500);
				for (int i = 1; i <= fragmentos; ini = fin, fin = (fin + 500 < total ? finDeBloque(cadena, fin + 500) : total), i++) {
					bloques.add(cadena.substring(ini, fin));
				}
				for (int i = 0; i < bloques.size(); i++) {
					// Blocks are queued in order so they are spoken one after another.
					engine.speak(bloques.get(i), TextToSpeech.QUEUE_ADD, null, null);
				}
			}
			else {
				engine.speak(cadena, TextToSpeech.QUEUE_ADD, null, null);
			}
		}
	}

	// Posición del siguiente espacio desde 'desde', o el final del texto si no hay más espacios
	private static int finDeBloque(String cadena, int desde) {
		// Searches from desde itself, so a space exactly at desde ends the block there.
		int espacio = cadena.indexOf(" ", desde);
		return espacio < 0 ? cadena.length() : espacio;
	}

	private View vistaCompartir() {
		LayoutInflater li = LayoutInflater.from(getActivity());
		View view = li.inflate(R.layout.layout_lectura_comoda_compartir, null);
		// All four share actions use the article's page, captured once here for the listeners.
		final Pagina pagina = articulo.pagina;
		LinearLayout boton_copartir_facebook = view.findViewById(R.id.lectura_comoda_compartir_facebook);
		boton_copartir_facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Facebook f = new Facebook(getActivity(), pagina);
				f.share();
				// Each share closes the dialog after handing off, through the dialogo field set in
				// compartir.
				ocultarDialogoCompartir();
			}
		});
		LinearLayout boton_copartir_twitter = view.findViewById(R.id.lectura_comoda_compartir_twitter);
		boton_copartir_twitter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Twitter t = new Twitter(getActivity(), pagina);
				t.share();
				ocultarDialogoCompartir();
			}
		});
		LinearLayout boton_copartir_whatsapp = view.findViewById(R.id.lectura_comoda_compartir_whatsapp);
		boton_copartir_whatsapp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Whatsapp w = new Whatsapp(getActivity(), pagina);
				w.share();
				ocultarDialogoCompartir();
			}
		});
		LinearLayout boton_copartir_correo = view.findViewById(R.id.lectura_comoda_compartir_correo);
		boton_copartir_correo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Correo c = new Correo(getActivity(), pagina);
				c.share();
				ocultarDialogoCompartir();
			}
		});
		// Replaces the default button images with icons of installed apps when found.
		graficosVistaCompartir(view);
		return view;
	}

	private void ocultarDialogoCompartir() {
		if (dialogo != null && dialogo.isShowing()) {
			dialogo.dismiss();
		}
	}

	private void graficosVistaCompartir(View view) {
		ImageView boton_compartir_facebook = view.findViewById(R.id.lectura_comoda_boton_compartir_facebook);
		ImageView boton_compartir_twitter = view.findViewById(R.id.lectura_comoda_boton_compartir_twitter);
		ImageView boton_compartir_whatsapp = view.findViewById(R.id.lectura_comoda_boton_compartir_whatsapp);
		ImageView boton_compartir_correo = view.findViewById(R.id.lectura_comoda_boton_compartir_correo);

		// Lists launcher activities and matches each package name by substring against one fixed
		// name per share button.
		PackageManager pm = getActivity().getPackageManager();
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> lista = pm.queryIntentActivities(mainIntent, 0);

		boolean f = false;
		boolean t = false;
		boolean w = false;
		boolean c = false;
		for (ResolveInfo resolveInfo : lista) {
			// The flag keeps only the first match per button, so later matching activities don't
			// overwrite its icon.
			if (resolveInfo.activityInfo.packageName.contains("com.facebook.katana") && !f) {
				boton_compartir_facebook.setImageDrawable(resolveInfo.loadIcon(pm));
				f = true;
			}
			if (resolveInfo.activityInfo.packageName.contains("com.twitter.android") && !t) {
				boton_compartir_twitter.setImageDrawable(resolveInfo.loadIcon(pm));
				t = true;
			}
			if (resolveInfo.activityInfo.packageName.contains("com.whatsapp") && !w) {
				boton_compartir_whatsapp.setImageDrawable(resolveInfo.loadIcon(pm));
				w = true;
			}
			if (resolveInfo.activityInfo.packageName.contains("com.google.android.gm") && !c) {
				boton_compartir_correo.setImageDrawable(resolveInfo.loadIcon(pm));
				c = true;
			}
			// Stops scanning once all four icons are found; buttons with no match keep their
			// layout image.
			if (f && t && w && c) {
				break;
			}
		}
	}

	private void compartir() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = vistaCompartir();
		builder.setView(view);
		builder.setCancelable(true);
		builder.setTitle(R.string.social_compartir_con);
		builder.setNegativeButton(Configuracion.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Stored in dialogo before showing so the share buttons can dismiss it.
		dialogo = builder.create();
		WindowManager.LayoutParams params = dialogo.getWindow().getAttributes();
		params.windowAnimations = R.style.animacion_dialog_compartir;
		// The dialog sits at the bottom of the screen and uses the share animation style.
		params.gravity = Gravity.BOTTOM;
		dialogo.getWindow().setAttributes(params);
		dialogo.show();
	}

}
