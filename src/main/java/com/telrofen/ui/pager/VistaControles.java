/*
 * Overlays a document page with interactive controls, each positioned by fractions of the page's
 * reference size. The constructor stores the page geometry and flags, then init walks the page's
 * elements, and crearBoton turns each supported one into either an embedded widget or a tappable
 * sticker button. Button taps go through ElementoOnClick: it checks access with TaskPermisos, or
 * starts a purchase through Entitlements and continues only if access is granted, then dispatches
 * by element type to dialogs, intents, the cart or layer switching. layerAreas and videosEmbed
 * keep the widgets created here so GOTO_LAYER taps can switch layers and start or stop layer
 * videos, and layoutMoreInfo holds the single more-info popup. The hosting Context is cast to
 * VistaDocumento in many places, so the view must be created with that activity.
 */
package com.telrofen.ui.pager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.Sticker;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Elemento.TipoElemento;
import com.telrofen.datos.modelo.Item;
import com.telrofen.datos.modelo.Layer;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.datos.modelo.Partida;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.entitlements.TaskPermisos;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.ui.ActividadDeFragmento;
import com.telrofen.ui.widget.ActividadMapa;
import com.telrofen.ui.widget.DialogoGaleria;
import com.telrofen.ui.widget.DialogoTapOnText;
import com.telrofen.ui.widget.DialogoVideo;
import com.telrofen.ui.widget.DialogoWeb;
import com.telrofen.ui.widget.FragmentoGaleria;
import com.telrofen.ui.widget.FragmentoTapOnText;
import com.telrofen.ui.widget.FragmentoVideo;
import com.telrofen.ui.widget.FragmentoWeb;
import com.telrofen.ui.widget.FrameLayoutParams;
import com.telrofen.ui.widget.ImageViewRecicladora;
import com.telrofen.ui.widget.Panorama3D;
import com.telrofen.ui.widget.Vista3DView;
import com.telrofen.ui.widget.VistaAudio;
import com.telrofen.ui.widget.VistaGotoLayer;
import com.telrofen.ui.widget.VistaScroll;
import com.telrofen.ui.widget.VistaSlideProyector;
import com.telrofen.ui.widget.VistaVideoEmbed;
import com.telrofen.ui.widget.VistaWebEmbed;
import com.telrofen.utils.Callback;
import com.telrofen.utils.ParseHTML;
import com.telrofen.utils.Recortador;
import com.telrofen.utils.TouchImageViewFull;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;
import com.telrofen.web.TaskColocarImagen;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only this custom constructor exists, not the standard inflation constructors, so the lint
 * warning for view constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
public class VistaControles extends PercentLayout {

	/**
	 * Filled with every LAYER_AREA widget built in crearObjetoEmbebido and read by
	 * mostrarOcultarGoToLayer when a GOTO_LAYER button is tapped.
	 */
	private List<VistaGotoLayer>	layerAreas	= new ArrayList<>();
	/**
	 * Holds the embedded video widgets; videos whose host contains kaltura.com become web views
	 * and are not added, so layer switching never stops them.
	 */
	private List<VistaVideoEmbed>	videosEmbed	= new ArrayList<>();

	/**
	 * The popup currently shown by moreInfo, or null; it is removed by a second more-info tap or
	 * by the next touch-down handled in onTouchEvent.
	 */
	private FrameLayout				layoutMoreInfo	= null;
	/**
	 * Bound to the main looper so youtube can post its toast to the UI thread.
	 */
	private final Handler	uiThreadHandler	= new Handler(Looper.getMainLooper());
	private Pagina					pagina;
	private boolean					privado;
	private Rect					tamano;
	private boolean					tieneDT;
	private boolean					paginaIzq;
	/**
	 * Overwritten in crearBoton with the inetwork of each element that gets a matching sticker, so
	 * it ends up holding the last such value.
	 */
	public String					ine;
	/**
	 * Analytics path prefix rebuilt in crearBoton for every element; if building it throws, the
	 * previous value, initially empty, stays in use.
	 */
	private String					paqueteGA	= "";

	/**
	 * tamano is the page size in element coordinates and the base for all percentages; tieneDT
	 * shifts zones by half that width, paginaIzq picks the video variant, and privado is passed to
	 * every permission check.
	 */
	public VistaControles(Context context, Pagina pagina, Rect tamano,
			boolean tieneDT, boolean paginaIzq, boolean privado)
	{
		super(context, new Point(tamano.width(), tamano.height()));
		this.pagina = pagina;
		this.tamano = tamano;
		this.tieneDT = tieneDT;
		this.paginaIzq = paginaIzq;
		this.privado = privado;
		// Runs during construction, so every control exists before the view is attached.
		init();
	}

	private void init() {
		// Types not listed in the switch fall through without a view, so any element type added to
		// the model is ignored here until it is listed.
		DatabaseUtils.iterarCollecion(this.pagina.elementos, //
				new Callback<Elemento>() {

					@Override
					public void callback(Elemento elemento) {
						Elemento.TipoElemento tipo = Elemento.TipoElemento
								.deTipo(elemento.tipoElemento);
						switch (tipo) {
							case ACTION_POINT:
							case AD:
							case CORREO:
							case GALLERY:
							case LINK:
							case LLAMADA:
							case MAPA:
							case MORE_INFO:
							case VIDEO_STREAMING:
							case VIDEO_YOUTUBE:
							case GOTO_PAGE:
							case AUDIO:
							case GOTO_LAYER:
							case HTML:
							case LAYER_AREA:
							case SCROLL:
							case SLIDER:
							case SLIDE_PROJECTOR:
							case VIDEO:
							case PANORAMA_2D:
							case PANORAMA_3D:
							case T3D_VIEW:
							case CARRITO:
								crearBoton(elemento);
						}
					}
				});
	}

	/**
	 * Converts the element's zone into fractions of tamano. For example, with tamano 1000x800 and
	 * a zone of left 100, top 80, right 300, bottom 160, the params are 0.1, 0.1, 0.3, 0.2.
	 */
	private void crearBoton(Elemento elemento) {
		RectF rectElemento = elemento.zona();
		final int revWidth = this.tamano.width();
		final int revHeight = this.tamano.height();
		float left = rectElemento.left;
		float top = rectElemento.top;
		float right = rectElemento.right;
		float bottom = rectElemento.bottom;
		if (this.tieneDT) {
			// revWidth / 2 is integer division done before the float conversion, so a width of
			// 1001 shifts by 500. With tieneDT and width 1000, the zone above becomes 600 to 800,
			// which is 0.6 to 0.8.
			float mitadAncho = revWidth / 2;
			left += mitadAncho;
			right += mitadAncho;
		}
		PercentLayoutParams params = new PercentLayoutParams( //
				left / revWidth, top / revHeight, //
				right / revWidth, bottom / revHeight);
		boolean modoTest = Configuracion.getPreferenciaBoolean( //
				R.string.pref_modo_test, false);
		boolean esProofMode = Configuracion.getPreferenciaBoolean( //
				R.string.pref_modo_test_proof_mode, false);
		int colorFondo = Color.TRANSPARENT;
		// Zones get a translucent green fill in test proof mode or in debuggable builds, so
		// invisible hotspots can be checked.
		if ((modoTest && esProofMode) || Configuracion.isDebuggable())
			colorFondo = Color.parseColor("#5400FF00");
		TipoElemento tipoElemento = elemento.tipo();
		Sticker stickerAction = null;
		List<Sticker> stickers = Configuracion.getStickers();
		// The loop does not break, so the last sticker matching this type wins. Each match also
		// has its url overwritten with this element's inetwork, so the shared Sticker object
		// carries the last element's value.
		for (Sticker sticker : stickers) {
			if (sticker.getTipoDeSticker().esParaActionPoint(tipoElemento)) {
				stickerAction = sticker;
				stickerAction.url = elemento.inetwork;
				this.ine = elemento.inetwork;
			}
		}

		try {
			// The prefix comes from the package name plus VistaDocumento.periodoD and cajonD. A
			// NullPointerException is only printed.
			paqueteGA = Configuracion.ga_package_name().concat("/").concat(VistaDocumento.periodoD).concat("/cajon/").concat(String.valueOf(VistaDocumento.cajonD));
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// Embedded widgets are created only if access is already granted when the page is built.
		// Buttons are always created, and their access check happens on tap.
		if (tipoElemento.embebido) {
			if (TaskPermisos.EjecutarActionPoint(
					this.pagina.documento.idDocumento, this.privado))
				crearObjetoEmbebido(elemento, params, colorFondo, tipoElemento);
		} else
			crearObjetoBoton(elemento, params, colorFondo, tipoElemento, stickerAction);
	}

	private void crearObjetoBoton(Elemento elemento,
			PercentLayoutParams params, int colorFondo,
			TipoElemento tipoElemento, Sticker stickerAction)
	{
		// Only these types get a sticker button. Other non-embedded types return without adding
		// any view.
		switch (tipoElemento) {
			case ACTION_POINT:
			case AD:
			case CORREO:
			case GALLERY:
			case GOTO_LAYER:
			case GOTO_PAGE:
			case LINK:
			case LLAMADA:
			case MAPA:
			case MORE_INFO:
			case VIDEO_STREAMING:
			case CARRITO:
			case VIDEO_YOUTUBE:
				break;
			default:
				return;
		}

		// Montrar el boton de modo comodo
		if (elemento.tipo() == TipoElemento.ACTION_POINT) {
			VistaDocumento v = (VistaDocumento) this.getContext();
			v.mostrarBotonLecturaComoda();
		}

		final LinearLayout layoutSticker = new LinearLayout(this.getContext());
		layoutSticker.setLayoutParams(params);
		// The Elemento tag is what ElementoOnClick, mostrarOcultarGoToLayer and ColocarImagen read
		// back from the view.
		layoutSticker.setTag(elemento);
		layoutSticker.setOnClickListener(new ElementoOnClick());
		layoutSticker.setBackgroundColor(colorFondo);
		// Go-to-page stickers sit in the bottom-right corner of their zone.
		if (elemento.tipo() == TipoElemento.GOTO_PAGE) {
			layoutSticker.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
		}

		final ImageViewRecicladora vistaSticker = new ImageViewRecicladora( //
				this.getContext());

		// Padding is applied only when getIdRevista returns 261: 6 pixels by default, 8 on large
		// screens and 10 on xlarge.
		if(Configuracion.getIdRevista() == 261){
			int padding = 6;
			String screen = Configuracion.tamanoScreen();
			if (screen.equals("xlarge")) {
				padding = 10;
			} else if (screen.equals("large")) {
				padding = 8;
			}
			vistaSticker.setPadding(padding, padding, padding, padding);
		}

		layoutSticker.addView(vistaSticker);
		this.addView(layoutSticker);

		// Without a matching sticker, the zone stays an empty tappable area, transparent except
		// when tinted for debugging.
		if (stickerAction != null) {
			final ColocarImagen task = new ColocarImagen(vistaSticker,
					stickerAction.getPath(), elemento.inetwork, elemento,
					this.tamano, layoutSticker);
			// A cached sticker file is loaded at once. Otherwise the task runs from the download's
			// success callback, and no other outcome is handled here, so the image can stay empty.
			if (stickerAction.getPath().exists())
				task.execute();
			else // Descargar la imagen
			{
				try {
					Descargas.descargar(stickerAction.getURL(), stickerAction.getPath(), //
							new DescargaListener() {

								@Override
								public void exito(URL url) {
									task.execute();
								}
							});
				}
				catch (MalformedURLException e) {
					// A bad sticker URL is only logged, and the button keeps working without an
					// image.
					Configuracion.i(String.valueOf(e.getLocalizedMessage()));
				}
			}
		}
	}

	@SuppressWarnings("deprecation")
	private void crearObjetoEmbebido(Elemento elemento,
			PercentLayoutParams params, int colorFondo,
			TipoElemento tipoElemento)
	{
		// Each case sends an "Embedded" analytics event, then tags the widget with its element,
		// applies the zone params and debug colour, and adds it. GOTO_LAYER adds nothing here.
		switch (tipoElemento) {
			case AUDIO: {
				Analytics.evento("Embedded", "audio", //
						paqueteGA.concat("/audio/").concat(elemento.audioURL),0);
				VistaAudio vistaAudio = new VistaAudio(getContext());
				vistaAudio.setTag(elemento);
				vistaAudio.setElemento(elemento);
				vistaAudio.setLayoutParams(params);
				vistaAudio.setBackgroundColor(colorFondo);
				addView(vistaAudio);
				break;
			}
			case GOTO_LAYER:
				break;
			case HTML: {
				Analytics.evento("Embedded", "html", //
						paqueteGA.concat("/urlwebsite/").concat(elemento.url),0);
				VistaWebEmbed vistaWebEmbed = new VistaWebEmbed(getContext());
				vistaWebEmbed.setTag(elemento);
				vistaWebEmbed.setElemento(elemento);
				vistaWebEmbed.setLayoutParams(params);
				vistaWebEmbed.setBackgroundColor(colorFondo);
				this.addView(vistaWebEmbed);
				break;
			}
			case LAYER_AREA: {

				Analytics.evento("Embedded", "layer-area", //
						paqueteGA.concat("/id/").concat(String.valueOf(elemento.idElemento)),0);
				VistaGotoLayer layerArea = new VistaGotoLayer(getContext(),
						elemento);
				layerArea.setTag(elemento);
				layerArea.setBackgroundColor(colorFondo);
				layerArea.setLayoutParams(params);
				// Inserting at index 0 draws the layer area under all other controls, so controls
				// added later receive touches before it.
				this.addView(layerArea, 0);
				this.layerAreas.add(layerArea);
				break;
			}
			case SLIDE_PROJECTOR: {
				Analytics.evento("Embedded", "slide-projector", //
						paqueteGA.concat("/id/").concat(String.valueOf(elemento.idElemento)),0);
				VistaSlideProyector vistaSlideProyector = new VistaSlideProyector(
						this.getContext(), elemento);
				vistaSlideProyector.setTag(elemento);
				vistaSlideProyector.setLayoutParams(params);
				vistaSlideProyector.setBackgroundColor(colorFondo);
				this.addView(vistaSlideProyector);
				break;
			}
			case PANORAMA_3D: {
				Analytics.evento("Embedded", "panorama3d", //
						paqueteGA.concat("/id/").concat(String.valueOf(elemento.idElemento)),0);
				Panorama3D panorama3D = new Panorama3D(this.getContext(),
						elemento.articulo);
				panorama3D.setTag(elemento);
				panorama3D.setLayoutParams(params);
				panorama3D.setBackgroundColor(colorFondo);
				this.addView(panorama3D);
				break;
			}
			case T3D_VIEW: {
				Analytics.evento("Embedded", "3dview", //
						paqueteGA.concat("/id/").concat(String.valueOf(elemento.idElemento)),0);
				Vista3DView vista3d = new Vista3DView(this.getContext());
				vista3d.setTag(elemento);
				vista3d.setArticulo(elemento.articulo);
				vista3d.setLayoutParams(params);
				vista3d.setBackgroundColor(colorFondo);
				this.addView(vista3d);
				break;
			}
			case SCROLL:
			case SLIDER: {
				Analytics.evento("Embedded", "slider", //
						paqueteGA.concat("/layer/").concat(String.valueOf(elemento.layer)),0);
				VistaScroll vistaScroll = new VistaScroll(getContext());
				vistaScroll.setTag(elemento);
				vistaScroll.setElemento(elemento);
				vistaScroll.setLayoutParams(params);
				vistaScroll.setBackgroundColor(colorFondo);
				addView(vistaScroll);
				break;
			}
			case VIDEO: {

				// A null videoURL becomes empty, so concat and Uri.parse do not fail. An empty Uri
				// has a null host, so it takes the VistaVideoEmbed path.
				String videoURL = "";
				if(elemento.videoURL !=null){
					videoURL = elemento.videoURL;
				}
				Analytics.evento("Embedded", "video", //
						paqueteGA.concat("/urlvideo/").concat(videoURL),0);
				Uri uri = Uri.parse(videoURL);
				// Si su host es Kaltura mostrarlo en la webView
				String host = uri.getHost();
				if (host != null && host.contains("kaltura.com")) {
					VistaWebEmbed vistaKaltura = new VistaWebEmbed(getContext());
					vistaKaltura.setTag(elemento);
					vistaKaltura.setElemento(elemento);
					vistaKaltura.setLayoutParams(params);
					vistaKaltura.setBackgroundColor(colorFondo);
					this.addView(vistaKaltura);
					break;
				}

				VistaVideoEmbed vistaVideoEmbed = null;
				// The flag passed to VistaVideoEmbed is true for double-page spreads and left
				// pages.
				if (tieneDT || paginaIzq) {
					vistaVideoEmbed = new VistaVideoEmbed( //
							this.getContext(), elemento, true);
				} else {
					vistaVideoEmbed = new VistaVideoEmbed( //
							this.getContext(), elemento, false);
				}
				vistaVideoEmbed.setTag(elemento);
				vistaVideoEmbed.setLayoutParams(params);
				vistaVideoEmbed.setBackgroundColor(colorFondo);
				this.addView(vistaVideoEmbed);
				this.videosEmbed.add(vistaVideoEmbed);

				break;
			}
		}
	}

	/**
	 * More than one item opens the chooser, exactly one is added directly, and zero does nothing.
	 * The iterator is closed after the single read so the ORM cursor is released.
	 */
	private void carrito(Elemento elemento) {
		ForeignCollection<Item> items = elemento.items;
		if (items.size() > 1)
			mostrarSelectorDeItem(elemento);

		if (items.size() == 1) {
			CloseableIterator<Item> iterator = items.closeableIterator();
			guardarPartida(iterator.next(), elemento);
			iterator.closeQuietly();
		}
	}

	/**
	 * Looks for an existing line for this item among the document's partidas and increments its
	 * quantity, for example from 2 to 3. Otherwise it creates a line with quantity 1. The cart
	 * count and a toast follow either way.
	 */
	private void guardarPartida(final Item item, Elemento elemento) {
		Documento doc = elemento.pagina.documento;
		List<Partida> partidasDeDocumento = Database
				.partidasDeDocumento(doc.idDocumento);
		for (Partida partida : partidasDeDocumento) {
			if (partida.item.id == item.id) {
				partida.cantidad++;
				try {
					partida.update();
					Toast.makeText(getContext(), R.string.se_aumento_item, Toast.LENGTH_LONG).show();
					((VistaDocumento) getContext()).actualizarCuentaCarrito();
				}
				catch (SQLException e) {
					Configuracion.e(e);
				}
				// Returns after the first match, so a repeated add never also creates a duplicate
				// line.
				return;
			}
		}

		Partida partida = new Partida();
		partida.documento = doc;
		partida.cantidad = 1;
		partida.item = item;
		try {
			partida.createOrUpdate();
		}
		catch (SQLException e) {
			Configuracion.e(e);
		}
		((VistaDocumento) getContext()).actualizarCuentaCarrito();
		Toast.makeText(getContext(), R.string.se_agrego_item,Toast.LENGTH_LONG).show();
	}

	private void mostrarSelectorDeItem(final Elemento elemento) {
		// The items are copied into an array so the dialog's which index maps directly to an item.
		final Item[] items = elemento.items.toArray(new Item[0]);
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.dialogo_agregar_carrito);
		builder.setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// The resource id 0 is never inflated because getView supplies its own layout.
		ArrayAdapter<Item> adaptador = new ArrayAdapter<Item>(getContext(), 0, items)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Item item = this.getItem(position);
				final View view;
				// Recycled rows are reused, so every field is reset below rather than only on
				// inflation.
				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater.from(getContext());
					view = inflater.inflate(R.layout.item_partida, parent, false);
				} else
					view = convertView;

				TextView sku = view.findViewById(R.id.sku);
				TextView titulo = view.findViewById(R.id.titulo);
				TextView descripcion = view.findViewById(R.id.descripcion);
				TextView precio = view.findViewById(R.id.precio);

				sku.setText(item.sku);
				titulo.setText(item.titulo);
				descripcion.setText(item.descripcion);
				// The price uses the currency format of the locale returned by
				// Configuracion.getLocaleMx.
				precio.setText(NumberFormat.getCurrencyInstance( //
						Configuracion.getLocaleMx()).format(item.precio));

				titulo.setVisibility(visibilidadParaString(item.titulo));
				descripcion.setVisibility(visibilidadParaString(item.descripcion));
				return view;
			}
		};
		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) {
				guardarPartida(items[which], elemento);
				dialog.dismiss();
			}
		};
		builder.setAdapter(adaptador, listener);
		builder.show();
	}

	/**
	 * Null or empty text gives GONE, so empty rows collapse instead of leaving blank space.
	 */
	private int visibilidadParaString(String cadena) {
		if (cadena != null && !cadena.equals(""))
			return View.VISIBLE;
		return View.GONE;
	}

	/**
	 * Phase one asks each layer area to show the tapped element's layer. For every area, each
	 * layer video is stopped and hidden if its idLayer differs from that area's layerMostrado, or
	 * shown and started if it matches. Because the video loop repeats for each area, the last
	 * area's decision wins.
	 */
	@SuppressWarnings("deprecation")
	private void mostrarOcultarGoToLayer(Elemento elemento) {
		boolean tieneGoToLayer = false;
		// GoToLayers
		for (VistaGotoLayer vistaGoToLayer : this.layerAreas) {
			vistaGoToLayer.mostrarLayer(elemento.idElemento);
			// Video embebidos
			for (VistaVideoEmbed vistaVideoEmbed : this.videosEmbed) {
				if (vistaVideoEmbed.esGoToLayer
						&& vistaVideoEmbed.idLayer != vistaGoToLayer.layerMostrado)
				{
					vistaVideoEmbed.pararVideo();
					vistaVideoEmbed.setVisibility(View.GONE);
				} else if (vistaVideoEmbed.esGoToLayer) {
					vistaVideoEmbed.setVisibility(View.VISIBLE);
					vistaVideoEmbed.mostrarVideo();
				} else
					continue;
				tieneGoToLayer = true;
			}
		}

		// Button visibility changes only when at least one layer video exists, because
		// tieneGoToLayer is set only for videos with esGoToLayer.
		if (!tieneGoToLayer)
			return;

		int count = this.getChildCount();
		boolean layer1 = false;
		// Index count is past the last child, so getChildAt returns null there and the null check
		// skips it.
		for (int i = 0; i <= count; i++) {
			View view = VistaControles.this.getChildAt(i);
			if (view == null || view.getTag() == null)
				continue;

			// Every tagged child in this class carries an Elemento. The popup has no tag and is
			// skipped above.
			Elemento tag = (Elemento) view.getTag();
			if (tag.tipoElemento != TipoElemento.GOTO_LAYER.tipo)
				continue;

			if (tag.idElemento != elemento.idElemento)
				continue;

			for (VistaGotoLayer vistaGoToLayer : this.layerAreas) {

				// The element ids are equal at this point, so both lookups return the same layer.
				// layer1 becomes true when the tapped element's layer is named "Layer 1" in any
				// area.
				Layer tagLayer = vistaGoToLayer.layerParaElemento
						.get(tag.idElemento);
				Layer elementoLayer = vistaGoToLayer.layerParaElemento
						.get(elemento.idElemento);
				if (tagLayer.nombre.equals("Layer 1")
						&& elementoLayer.nombre.equals("Layer 1")) {
					layer1 = true;
					break;
				}
			}
		}

		// If layer1 is set, every GOTO_LAYER button is shown. Otherwise each button is shown only
		// if its own layer is "Layer 1", and with several areas the last area decides.
		for (int i = 0; i <= count; i++) {
			View view = VistaControles.this.getChildAt(i);
			if (view == null || view.getTag() == null)
				continue;

			Elemento tag = (Elemento) view.getTag();
			if (tag.tipoElemento != TipoElemento.GOTO_LAYER.tipo)
				continue;

			if (layer1)
				view.setVisibility(View.VISIBLE);
			else {
				for (VistaGotoLayer vistaGoToLayer : this.layerAreas) {
					Layer layer = vistaGoToLayer.layerParaElemento
							.get(tag.idElemento);
					if (layer.nombre.equals("Layer 1"))
						view.setVisibility(View.VISIBLE);
					else
						view.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * Runs on each sticker tap. If access is denied, it looks up the document's product and starts
	 * a purchase, and the action runs only if the result reports puedeEntrar. A lookup
	 * SQLException is only logged.
	 */
	private class ElementoOnClick implements OnClickListener {

		@Override
		public void onClick(final View v) {
			if (TaskPermisos.EjecutarActionPoint(pagina.documento.idDocumento, privado)) {
				permisoAceptado(v);
			} else {
				try {
					String productId = Database.productoDeDocumento(pagina.documento.idDocumento);
					Callback<Entitlements.Acceso> handler = new Callback<Entitlements.Acceso>() {

						@Override
						public void callback(Entitlements.Acceso element) {
							if (element.puedeEntrar)
								permisoAceptado(v);
						}
					};
					Entitlements.getEntitlements().comprar(productId, handler);
				} catch (SQLException e) {
					Configuracion.v("Error obtener portada {0}", e.getLocalizedMessage());
				}
			}
		}

		/**
		 * Dispatches on the tapped view's Elemento type. Most branches send an "Action-Point"
		 * analytics event.
		 */
		private void permisoAceptado(final View v) {
			Elemento tag = (Elemento) v.getTag();
			TipoElemento tipoDeElemento = TipoElemento.deTipo(tag.tipoElemento);
			switch (tipoDeElemento) {
				case ACTION_POINT:
					Analytics.evento("Action-Point", "tap-on-text", paqueteGA.concat("/id/").concat(String.valueOf(tag.articulo.idArticulo)),0);

					// Below Jelly Bean, content opens in ActividadDeFragmento through an intent.
					// Otherwise a dialog fragment is used, and the method returns if one is
					// already showing so a repeated tap opens no second copy.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						Intent i = new Intent(getContext(), ActividadDeFragmento.class);
						i.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoTapOnText.class);
						i.putExtra("EXTRA_ARTICULO", tag.articulo.idArticulo);
						getContext().startActivity(i);
					}
					else {
						if (DialogoTapOnText.isShowing())
							return;
						DialogoTapOnText.newInstance(tag.articulo.idArticulo)
								.show(((VistaDocumento) getContext())
								.getSupportFragmentManager(), "tap-on-text");
					}
					break;
				case AD:
					ad(tag);
					break;
				case CORREO:
					Intent intent = new Intent(Intent.ACTION_SENDTO);
					// A null address becomes empty. The resolveActivity check skips the start when
					// no app handles mailto, which avoids ActivityNotFoundException.
					String email = tag.email == null ? "" : tag.email;
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
					Uri uri = Uri.parse("mailto:");
					intent.setData(uri);

					Analytics.evento("Action-Point", "email", paqueteGA.concat("/email/").concat(email),0);
					if (intent.resolveActivity(getContext().getPackageManager()) != null)
						getContext().startActivity(intent);
					break;
				case GALLERY:
					galeria(tag);
					break;
				case GOTO_PAGE:
					Analytics.evento("Action-Point", "goto-page", paqueteGA.concat("/id/").concat(String.valueOf(tag.idElemento)),0);
					// gotoPage may throw NumberFormatException for the stored page value, and it
					// is only printed.
					try {
						((VistaDocumento) getContext()).gotoPage(tag.gotoPage);
					}
					catch (NumberFormatException e) {
						e.printStackTrace();
					}
					break;
				case LINK:
					Analytics.evento("Action-Point", "link", paqueteGA.concat("/urlwebsite/").concat(tag.url),0);

					// When getIdRevista returns 2174, links open in an external browser instead of
					// the in-app dialog.
					if (Configuracion.getIdRevista() == 2174){
						openUrlInChrome(tag.url);
						break;
					}

					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						Intent i = new Intent(getContext(), ActividadDeFragmento.class);
						i.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoWeb.class);
						i.putExtra("FragmentoWeb.URL", tag.url);
						getContext().startActivity(i);
					}
					else {
						if (DialogoWeb.isShowing())
							return;
						DialogoWeb dialogo = DialogoWeb.newInstance(tag.url);
						dialogo.show(((VistaDocumento) getContext())
								.getSupportFragmentManager(), "link");
					}
					break;
				// Call elements do nothing when tapped.
				case LLAMADA:
					break;
				case MAPA:
					Analytics.evento("Action-Point", "mapa",
							paqueteGA.concat("/id/")
									.concat(String.valueOf(tag.idElemento)),0);
					Intent i = new Intent(getContext(), ActividadMapa.class);
					i.putExtra("DIRECCION", tag.maps);
					i.putExtra("ELEMENTO", tag.idElemento);
					getContext().startActivity(i);
					break;
				case MORE_INFO:
					moreInfo(v, tag);
					break;
				case VIDEO_STREAMING: {
					String cadenaUri = null;
					Uri uriVideo = null;
					try {
						uriVideo = Uri.parse(tag.videoURL);
						cadenaUri = uriVideo.getHost();
						// Hosts containing youtube or youtu.be are checked first, then
						// kaltura.com, and anything else opens in the generic player. If videoURL
						// is null, Uri.parse throws before uriVideo is set, so nothing is logged.
						if (cadenaUri != null && cadenaUri.matches(".*(youtube|youtu.be).*")) {
							youtube(tag);
						} else if (cadenaUri != null && cadenaUri.contains("kaltura.com")) {
							kaltura(tag);
						} else {
							Analytics.evento("Action-Point", "video-streaming",
									paqueteGA.concat("/urlvideo/").concat(String.valueOf(uriVideo)),0);
							video(tag);
						}
					} catch (Exception ex) {
						if (uriVideo != null)
							Configuracion.v("Error abrir url {0}, {1}",
									ex.getMessage(), uriVideo.toString());
					}
					break;
				}
				case VIDEO_YOUTUBE:
					youtube(tag);
					break;
				case GOTO_LAYER:
					mostrarOcultarGoToLayer(tag);
					break;
				case CARRITO:
					carrito(tag);
					break;
				default:
					break;
			}
		}
		/**
		 * First tries the googlechrome navigate scheme. If no activity handles it, the plain URL
		 * is opened with ACTION_VIEW, and any other failure is dropped silently.
		 */
		void openUrlInChrome(String str){

			try{
				try{
					Uri uri = Uri.parse("googlechrome://navigate?url="+str);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(i);
				} catch (ActivityNotFoundException e) {
					Uri uri = Uri.parse(str);
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getContext().startActivity(i);
				}
			}
			catch (Exception e){

			}
		}
	}

	private void youtube(Elemento elemento) {

		String url = elemento.videoURL;
		String REGEX = "\\?v=([^&]+)|/embed/([^/?]+)|/v/([^/?]+)|youtu\\.be/([^/?]+)";

		Pattern rexp = Pattern.compile(REGEX);

		Matcher m = rexp.matcher(url);

		Analytics.evento("Action-Point", "youtube", paqueteGA.concat("/urlvideo/").concat(String.valueOf(url)),0);

		if (m.find()) {
			try {
				String identificador = m.group(1);
				// Each URL form captures the id in its own group
				if (identificador == null)
					identificador = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
				// The context must be an Activity for the standalone player intent, and the key
				// comes from the maps_api_key string resource.
				Intent intent = YouTubeStandalonePlayer.createVideoIntent(
						(Activity) getContext(), Configuracion.getString(R.string.maps_api_key),
						identificador, 0, true, true);
				getContext().startActivity(intent);
				uiThreadHandler.post(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(getContext(), //
								getResources()
										.getString( R.string.cargando_video) + " YouTube",
								Toast.LENGTH_LONG).show();
					}
				});
			}
			catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the Kaltura page URL in the web fragment or dialog, following the same version split
	 * and showing check as links.
	 */
	private void kaltura(Elemento elemento) {
		Analytics.evento("Action-Point", "kaltura",
				paqueteGA.concat("/urlvideo/").concat(String.valueOf(elemento.videoURL)),0);
		try {

			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				Intent i = new Intent(getContext(),
						ActividadDeFragmento.class);
				i.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoWeb.class);
				i.putExtra("FragmentoWeb.URL", elemento.videoURL);
				getContext().startActivity(i);
			} else {
				if (DialogoWeb.isShowing())
					return;

				DialogoWeb dialogo = DialogoWeb
						.newInstance(elemento.videoURL);
				dialogo.show(((VistaDocumento) getContext())
						.getSupportFragmentManager(), "kaltura");
			}

		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A touch-down that reaches this layout dismisses the popup. Touches consumed by child
	 * controls never get here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN
				&& this.layoutMoreInfo != null) {
			this.removeView(this.layoutMoreInfo);
			this.layoutMoreInfo = null;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Toggles the popup: a second tap removes it. The HTML text is converted to plain text and
	 * measured against this view's size minus 40 pixels.
	 */
	private void moreInfo(View view, Elemento elemento) {

		if (this.layoutMoreInfo != null) {
			this.removeView(this.layoutMoreInfo);
			this.layoutMoreInfo = null;
			return;
		}

		this.layoutMoreInfo = new FrameLayout(getContext());
		this.layoutMoreInfo.setBackgroundResource(R.drawable.moreinfo_fondo);

		TextView info = new TextView(getContext());
		info.setTextColor(Color.WHITE);
		info.setGravity(Gravity.CENTER);
		info.setPadding(5, 0, 5, 0);
		info.setText(ParseHTML.aTexto(elemento.moreInfo));
		int widthSpec = MeasureSpec.makeMeasureSpec(this.getWidth() - 40,
				MeasureSpec.AT_MOST);
		int heightSpec = MeasureSpec.makeMeasureSpec(this.getHeight() - 40,
				MeasureSpec.AT_MOST);
		info.measure(widthSpec, heightSpec);

		PercentLayoutParams params = (PercentLayoutParams) view
				.getLayoutParams();
		// Copies the tapped button's params and spans 5% to 95% of the width. The height starts at
		// the button's top and is 7.5% of the page on large and xlarge screens or 10% otherwise.
		PercentLayoutParams layoutParams = new PercentLayoutParams(params);
		layoutParams.leftPercent = 0.05f;
		layoutParams.rightPercent = 0.95f;
		String tamanoPantalla = Configuracion.tamanoScreen();
		switch (tamanoPantalla) {
			case "xlarge":
			case "large":
				layoutParams.bottomPercent = layoutParams.topPercent + 0.075f;
	    		// API 23 added the context-free setTextAppearance, and older versions need the
	    		// deprecated overload.
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {		    		
	    			info.setTextAppearance(android.R.style.TextAppearance_Medium);
	    		}
	    		else{
	    			info.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
	    		}				
				break;
			default:
				layoutParams.bottomPercent = layoutParams.topPercent + 0.1f;
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {		    		
	    			info.setTextAppearance(android.R.style.TextAppearance_Small);
	    		}
	    		else{
	    			info.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
	    		}
				break;
		}

		this.layoutMoreInfo.setLayoutParams(layoutParams);
		FrameLayoutParams infoLayout = new FrameLayoutParams( //
				ViewGroup.LayoutParams.WRAP_CONTENT, //
				ViewGroup.LayoutParams.WRAP_CONTENT);
		infoLayout.gravity = Gravity.CENTER;
		info.setLayoutParams(infoLayout);

		// Lifts the popup by half the button's pixel height, so a 60-pixel button moves it up 30
		// pixels.
		this.layoutMoreInfo.setTranslationY(-view.getHeight() / 2);
		this.layoutMoreInfo.addView(info);
		this.addView(this.layoutMoreInfo);
		
		Analytics.evento("Action-Point", "more-info", //
				paqueteGA.concat("/id/").concat(String.valueOf(elemento.idElemento)),0);
	}

	/**
	 * Opens the element's video by id, using the same version split and showing check as the other
	 * dialogs.
	 */
	private void video(Elemento elemento) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			Intent i = new Intent(getContext(), ActividadDeFragmento.class);
			i.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoVideo.class);
			i.putExtra("EXTRA_ELEMENTO", elemento.idElemento);
			getContext().startActivity(i);
		}
		else {
			if (DialogoVideo.isShowing())
				return;
			
			DialogoVideo dialogoVideo = DialogoVideo.newInstance(
					elemento.idElemento, 0);
			dialogoVideo.show(((VistaDocumento) getContext())
					.getSupportFragmentManager(), "video");
		}
	}

	/**
	 * Opens the gallery of the element's article, using the same version split as the other
	 * dialogs.
	 */
	private void galeria(Elemento elemento) {
		Analytics.evento("Action-Point", "galeria", paqueteGA.concat("/id/").concat(String.valueOf(elemento.idElemento)),0);
				
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			Intent i = new Intent(getContext(), ActividadDeFragmento.class);
			i.putExtra(ActividadDeFragmento.EXTRA_CLASS, FragmentoGaleria.class);
			i.putExtra("EXTRA_ARTICULO",
					elemento.articulo.idArticulo);
			getContext().startActivity(i);
		}
		else {
			
			if (DialogoGaleria.isShowing())
				return;
			
			DialogoGaleria dialogoGaleria = DialogoGaleria
					.newInstance(elemento.articulo.idArticulo);
			dialogoGaleria.show(((VistaDocumento) getContext())
					.getSupportFragmentManager(), "galeria");
		}
	}

	/**
	 * Crops the page image to the element's zone and scales it 4x on xlarge screens or 2x
	 * otherwise. For example, a 150x100 crop becomes 600x400 on xlarge.
	 */
	private void ad(Elemento elemento) {
		File pathPagina = this.pagina.pathPagina();
		Bitmap pedazo = Recortador.recortar(pathPagina, elemento.zonaInt());
		String tamanoScreen = Configuracion.tamanoScreen();
		int ancho;
		int alto;
		if (tamanoScreen.equals("xlarge")) {
			ancho = pedazo.getWidth() * 4;
			alto = pedazo.getHeight() * 4;
		} else {
			ancho = pedazo.getWidth() * 2;
			alto = pedazo.getHeight() * 2;
		}
		final Bitmap bitmapParaMostrar = Bitmap.createScaledBitmap(pedazo,
				ancho, alto, false);
		final TouchImageViewFull ad = new TouchImageViewFull(getContext());
		// The zoomable view is given a software layer.
		ad.setLayerType(LAYER_TYPE_SOFTWARE, null);
		ad.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		ad.setImageBitmap(bitmapParaMostrar);
		final Dialog dialog = new Dialog(getContext(), R.style.Dialog_No_Border);
		dialog.setContentView(ad);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.setTitle(null);

		final long duration = Configuracion
				.getInt(R.integer.duracion_media);

		AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(duration);

		// The entry animation fades in and grows from half size around the centre. The tap
		// animation reverses it.
		ScaleAnimation scale = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		scale.setDuration(duration);

		AnimationSet set = new AnimationSet(true);
		set.setInterpolator(new DecelerateInterpolator());
		set.addAnimation(alpha);
		set.addAnimation(scale);
		set.setFillAfter(true);

		ad.startAnimation(set);
		ad.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
				alpha.setDuration(duration);

				ScaleAnimation scale = new ScaleAnimation(1.0f, 0.5f, 1.0f,
						0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
						ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
				scale.setDuration(duration);

				AnimationSet set = new AnimationSet(true);
				set.setInterpolator(new DecelerateInterpolator());
				set.addAnimation(alpha);
				set.addAnimation(scale);
				set.setFillAfter(true);
				set.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					// The scaled bitmap is recycled only after the exit animation ends, because it
					// is still being drawn until then.
					@Override
					public void onAnimationEnd(Animation animation) {
						bitmapParaMostrar.recycle();
						dialog.dismiss();
					}
				});
				ad.startAnimation(set);
			}
		});
		// The crop is no longer needed once the scaled copy exists, so it is recycled before
		// showing the dialog.
		pedazo.recycle();
		System.gc();
		Runtime.getRuntime().gc();
		dialog.show();
		
		Analytics.evento("Action-Point", "ad", paqueteGA.concat("/id/").concat(String.valueOf(elemento.idElemento)),0);
	}

	/**
	 * After the base task sets the sticker image, cart stickers are resized to the bitmap's size
	 * and centred on the page. The layout is held weakly so the task does not keep a discarded
	 * view alive.
	 */
	private static class ColocarImagen extends TaskColocarImagen {

		private final Elemento elemento;
		private final Rect tamano;
		private WeakReference<LinearLayout> layoutSticker;

		ColocarImagen(ImageViewRecicladora vistaImagen, File path, String url,
				Elemento elemento, Rect tamano, LinearLayout layoutSticker)
		{
			super(vistaImagen, path,
					1, url);
			this.elemento = elemento;
			this.tamano = tamano;
			this.layoutSticker = new WeakReference<LinearLayout>(layoutSticker);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Agregar la imagen
			super.onPostExecute(bitmap);
			switch (this.elemento.tipo()) {
				case CARRITO: {
					LinearLayout layout = layoutSticker.get();
					if (layout == null)
						return;

					int width = bitmap.getWidth();
					int height = bitmap.getHeight();
					int maxWidth = this.tamano.width();
					int maxHeight = this.tamano.height();

					// Example: with tamano 1000x800 and a 200x100 bitmap, left is 400/1000 = 0.4,
					// right 600/1000 = 0.6, top 350/800 = 0.4375 and bottom 450/800 = 0.5625.
					float leftPercent = (maxWidth - width) / 2f;
					leftPercent = leftPercent / maxWidth;

					float topPercent = (maxHeight - height) / 2f;
					topPercent = topPercent / maxHeight;

					float rightPercent = (width + maxWidth) / 2f;
					rightPercent = rightPercent / maxWidth;

					float bottomPercent = (height + maxHeight) / 2f;
					bottomPercent = bottomPercent / maxHeight;

					PercentLayoutParams params = new PercentLayoutParams( //
							leftPercent, topPercent, rightPercent, bottomPercent);
					layout.setLayoutParams(params);
					break;
				}
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Sets the layer type back to none each time the view is attached.
		this.setLayerType(LAYER_TYPE_NONE, null);
		this.buildLayer();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Every control is removed on detach, so reattaching this instance shows an empty overlay.
		// A new VistaControles must be built instead.
		this.removeAllViewsInLayout();
		System.gc();
		Runtime.getRuntime().gc();
	}
}
