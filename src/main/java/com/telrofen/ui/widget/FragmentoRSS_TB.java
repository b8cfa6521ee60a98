/*
 * Shows an RSS feed as paged cards for an effect record whose id comes from the fragment
 * arguments. onCreateView loads the effect, builds a list of named section URLs from whichever of
 * two database sources yields more entries, and starts a ParserRSS download of the effect's URL.
 * When the download finishes, the items are appended to rssItems and a ViewPagerAdapter is
 * attached that splits them into pages of five, each page a two-row staggered grid. The sections
 * menu replaces rssItems with the feed of the chosen section, and a configuration change tears
 * everything down and finishes the activity.
 */
package com.telrofen.ui.widget;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.j256.ormlite.stmt.QueryBuilder;
import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.ParserRSS;
import com.telrofen.datos.RSSItem;
import com.telrofen.datos.modelo.Efecto;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.datos.modelo.Seccion;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.utils.BitmapAutoreciclableDrawable;
import com.telrofen.utils.ParseHTML;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class FragmentoRSS_TB extends Fragment {

	/**
	 * Argument key whose long value is the Efecto database id; a missing key reads as 0, which
	 * skips loading entirely.
	 */
	public static final String EXTRA_EFECTO = "EXTRA_EFECTO";
	private Efecto efecto;
	private ViewPager pager;
	private ParserRSS parserRSS;
	private ProgressDialog progressDialog;
	/**
	 * Shared by both parser callbacks, the pager adapter and limpiarVista; the page count and each
	 * page's slice are read from it live.
	 */
	private List<RSSItem> rssItems = new ArrayList<>();
	private ArrayAdapter<String> adapterSecciones;
	/**
	 * Filled in the same order as adapterSecciones, so a dialog index picks the matching URL here.
	 */
	private List<SeccionRSS> seccionesRSS = new ArrayList<>();

	public FragmentoRSS_TB() {
		// Without this the menu callbacks below are not invoked for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getMenuInflater().inflate(R.menu.rss_menu, menu);

		// Force all items to have the Action Button always
		menu.findItem(R.id.rss_website)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.findItem(R.id.rss_secciones)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem i) {
		int itemID = i.getItemId();

		if (itemID == R.id.rss_website) {
			// Returns false without calling super so a second web dialog is never stacked on an
			// open one.
			if (DialogoWeb.isShowing())
				return false;

			DialogoWeb.newInstance(Configuracion.urlContactoWebsite()).show(
					getFragmentManager(), "website");
		}

		if (itemID == R.id.rss_secciones) {
			mostrarListaSecciones();
		}
		return super.onOptionsItemSelected(i);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Defaults to 0 when the argument is absent; only positive ids load an effect, so an
		// absent or zero id leaves efecto null and the pager empty.
		long idEfecto = this.getArguments().getLong(EXTRA_EFECTO, 0L);

		if (idEfecto > 0L) {
			try {
				efecto = DatabaseHelper.get(Efecto.class).queryForId(idEfecto);
				enviarAnalytics();

				adapterSecciones = new ArrayAdapter<>(getActivity(),
						android.R.layout.simple_list_item_1);

				// Esto finalmente mide el mayor de los dos listados para
				// utilizarlo en el listado
				QueryBuilder paginasQB = DatabaseHelper.get(
						Pagina.class).queryBuilder();
				// Distinct over the two selected columns yields one row per section URL and name
				// pair among the document's pages.
				paginasQB.distinct().where()
						.eq("documento_id", efecto.documento.idDocumento);
				paginasQB = paginasQB.selectColumns("pagSeccionUrl")
						.selectColumns("pagSeccionNombre");

				// Descarta las paginas sin url de seccion
				List<Pagina> pagQueryLimpia = new ArrayList<>();
				List<Pagina> pagResul = paginasQB.query();
				for (Pagina p : pagResul) {
					if (!TextUtils.isEmpty(p.pagSeccionUrl))
						pagQueryLimpia.add(p);
				}

				QueryBuilder seccionesQB = DatabaseHelper
						.get(Seccion.class).queryBuilder();
				seccionesQB.where().eq("tipo", 2)
						.or().eq("tipo", 3);

				// Descarta las secciones sin url
				List<Seccion> secQueryLimpia = new ArrayList<>();
				List<Seccion> secResul = seccionesQB.query();
				for (Seccion s : secResul) {
					if (!TextUtils.isEmpty(s.url))
						secQueryLimpia.add(s);
				}

				String tituloSeccion = null;
				// Pages win ties: with 4 page sections and 4 typed sections the page list is used.
				// Both counts only consider non-empty URLs, but entries with an empty name are
				// still skipped when building the list.
				if (pagQueryLimpia.size() >= secQueryLimpia.size()) {

					for (Pagina p : pagQueryLimpia) {
						if (!TextUtils.isEmpty(p.pagSeccionUrl)
								&& !TextUtils.isEmpty(p.pagSeccionNombre)) {

							SeccionRSS sec = new SeccionRSS();
							sec.nombre = p.pagSeccionNombre;
							sec.url = p.pagSeccionUrl;

							seccionesRSS.add(sec);
							adapterSecciones.add(sec.nombre);

							// Objects.toString turns a null effect URL into null, which equals
							// never matches, so no subtitle is chosen; if several entries match,
							// the last one wins.
							if (p.pagSeccionUrl.equals(Objects.toString(efecto.urlEfecto(), null)))
								tituloSeccion = sec.nombre;
						}
					}
				} else {
					for (Seccion s : secQueryLimpia) {
						if (!TextUtils.isEmpty(s.url)
								&& !TextUtils.isEmpty(s.nombre)) {
							SeccionRSS sec = new SeccionRSS();
							sec.nombre = s.nombre;
							sec.url = s.url;

							seccionesRSS.add(sec);
							adapterSecciones.add(sec.nombre);

							String urlEfecto = Objects.toString(efecto.urlEfecto(), null);
							if (urlEfecto != null) {
								if (s.url.equals(urlEfecto)) {
									tituloSeccion = sec.nombre;
								}
							}
						}
					}
				}

				if (tituloSeccion != null && getActivity().getActionBar() != null)
					getActivity().getActionBar().setSubtitle(tituloSeccion);

			} catch (SQLException e) {
				// On failure the section list stays partly or fully empty, and efecto may still be
				// set if the first query succeeded.
				e.printStackTrace();
			}

		}

		if (efecto != null && efecto.urlEfecto() != null) {

			// Subclasses ParserRSS so the progress dialog is shown before the download and the
			// results are handed to the pager afterwards.
			parserRSS = new ParserRSS(efecto.urlEfecto()) {
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage(Configuracion
							.getString(R.string.espere));
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					progressDialog.show();
				}

				@Override
				protected void onPostExecute(List<RSSItem> items) {
					super.onPostExecute(items);

					if (items != null) {
						// Appends rather than replaces; callers that switch feeds clear rssItems
						// first through limpiarVista.
						rssItems.addAll(items);
						generarListaDeItems();
					}
					// Dismissed whether or not items arrived, so a failed download still releases
					// the non-cancelable dialog.
					if (progressDialog.isShowing())
						progressDialog.dismiss();
				}
			};
			parserRSS.execute();
		} else {
			Configuracion.v("Sin efecto para RSS");
		}
		// Returned empty; it only gets an adapter once a download delivers items.
		pager = new ViewPager(container.getContext());

		return pager;
	}

	private void generarListaDeItems() {

		pager.setBackgroundColor(Color.WHITE);
		pager.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		pager.setLayoutParams(FrameLayoutParams.matchParentParams());
		// A fresh adapter each time makes the pager recompute its page count from the current
		// rssItems.
		pager.setAdapter(new ViewPagerAdapter());
	}

	private void mostrarListaSecciones() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setTitle(Configuracion.app_name());
		builder.setAdapter(adapterSecciones, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// which indexes seccionesRSS directly, relying on it and adapterSecciones having
				// been filled together.
				String nombreSeccion = seccionesRSS.get(which).nombre;
				if (nombreSeccion != null && getActivity().getActionBar() != null) {
					getActivity().getActionBar().setSubtitle(nombreSeccion);
				}
				// Detaching the adapter and emptying rssItems first makes the new section's items
				// replace the old ones instead of appending to them.
				limpiarVista();
				try {
					URL url = new URL(seccionesRSS.get(which).url);
					parserRSS = new ParserRSS(url) {
						@Override
						protected void onPreExecute() {
							super.onPreExecute();
							progressDialog = new ProgressDialog(getActivity());
							progressDialog.setMessage(Configuracion
									.getString(R.string.espere));
							progressDialog.setIndeterminate(true);
							progressDialog.setCancelable(false);
							progressDialog.show();
						}

						@Override
						protected void onPostExecute(List<RSSItem> items) {
							super.onPostExecute(items);

							if (items != null) {
								rssItems.addAll(items);
								generarListaDeItems();
							}
							if (progressDialog.isShowing())
								progressDialog.dismiss();
						}
					};
					parserRSS.execute();

				} catch (MalformedURLException e) {
					// A bad section URL leaves the view empty, since it was cleared above.
					e.printStackTrace();
				}
			}
		});

		AlertDialog dialog = builder.create();
		WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
		// Pins the dialog to the end edge with a fixed 240 by 480 pixel size and its own enter and
		// exit animation.
		wmlp.windowAnimations = R.style.animacion_rss_menu_secciones;
		wmlp.gravity = Gravity.END;

		wmlp.width = 240;
		wmlp.height = 480;

		dialog.getWindow().setAttributes(wmlp);
		dialog.show();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Cancels any running download and clears all state, then finishes the activity, so a
		// rotation closes the screen instead of rebuilding it.
		limpiarVista();

		if (parserRSS != null)
			parserRSS.cancel(true);
		if (seccionesRSS != null && seccionesRSS.size() > 0)
			seccionesRSS.clear();

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		getActivity().finish();
	}

	private void limpiarVista() {
		if (pager != null)
			pager.setAdapter(null);
		if (rssItems != null && rssItems.size() > 0)
			rssItems.clear();
	}

	private class ViewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Ceiling division by five: 12 items give (12 + 4) / 5 = 3 pages, holding items 0 to
			// 4, 5 to 9 and 10 to 11; no items give 0 pages.
			return (rssItems.size() + 4) / 5;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			RecyclerView stagRV = new RecyclerView(getActivity());
			stagRV.setPadding(3, 3, 3, 3);
			stagRV.setBackgroundColor(Color.LTGRAY);
			stagRV.setHasFixedSize(true);
			stagRV.setItemAnimator(new DefaultItemAnimator());
			// Two horizontal rows of cards per page, scrolled sideways inside the pager.
			stagRV.setLayoutManager(new StaggeredGridLayoutManager(2,
					StaggeredGridLayoutManager.HORIZONTAL));
			// Cada pagina muestra hasta cinco elementos
			List<RSSItem> itemsPagina = new ArrayList<>();
			// Starts at the page's first index and stops after five items or at the end of the
			// list, so the last page may be shorter.
			for (int j = position * 5; j < rssItems.size()
					&& itemsPagina.size() != 5; j++) {
				itemsPagina.add(rssItems.get(j));
			}

			// Even positions, including 0, use layout type 1 and odd positions use type 2, so
			// pages alternate between the two arrangements.
			if (position == 0)
				stagRV.setAdapter(new RSSAdapter(itemsPagina, 1));
			else {
				if (position % 2 == 0)
					stagRV.setAdapter(new RSSAdapter(itemsPagina, 1));
				else
					stagRV.setAdapter(new RSSAdapter(itemsPagina, 2));

			}
			container.addView(stagRV);
			return stagRV;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object view) {
			container.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself, so identity is the match test.
			return view == object;
		}
	}

	private class RSSAdapter extends
			RecyclerView.Adapter<RSSAdapter.RSSViewHolder> {

		private List<RSSItem> itemsAdapter = new ArrayList<>();
		/**
		 * 1 makes the page's first card span both rows; 2 makes it a single wide card; in both,
		 * the other cards are narrow and show no image.
		 */
		private int tipoVista;

		public RSSAdapter(List<RSSItem> itemsAdapter, int tipoVista) {
			this.itemsAdapter = itemsAdapter;
			this.tipoVista = tipoVista;
		}

		public final class RSSViewHolder extends RecyclerView.ViewHolder
				implements View.OnClickListener {
			private final TextView category;
			private final TextView pubDate;
			private final TextView title;
			private final TextView creator;
			private final TextView description;
			private final ImageView imagenitem;
			private final LinearLayout layoutImagen;
			private final LinearLayout layoutTextos;

			RSSViewHolder(View rssView) {
				super(rssView);
				rssView.setOnClickListener(this);
				category = rssView
						.findViewById(R.id.rss_categoria_item_tablet);
				pubDate = rssView
						.findViewById(R.id.rss_fecha_item_tablet);
				title = rssView
						.findViewById(R.id.rss_titulo_item_tablet);
				creator = rssView
						.findViewById(R.id.rss_creator_item_tablet);
				description = rssView
						.findViewById(R.id.rss_descripcion_item_tablet);
				imagenitem = rssView
						.findViewById(R.id.rss_imagen_item_tablet);
				layoutImagen = rssView
						.findViewById(R.id.rss_layout_imagen_tablet);
				layoutTextos = rssView
						.findViewById(R.id.rss_layout_textos_tablet);
			}

			@Override
			public void onClick(View v) {
				// Opens the tapped item's link in the web dialog unless one is already open.
				if (!DialogoWeb.isShowing()) {
					DialogoWeb
							.newInstance(
									itemsAdapter.get(this.getAdapterPosition())
											.getLink()).show(getFragmentManager(),
									"website");
				}

			}

		}

		@Override
		public RSSViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(
					R.layout.rss_cardview_tablet, viewGroup, false);
			return new RSSViewHolder(v);
		}

		@Override
		public void onBindViewHolder(RSSViewHolder rsshold, int position) {

			// Each field is read again from the list per call; pImagen is only drawn for the
			// page's first card.
			String pCategory = itemsAdapter.get(position).getCategory();
			String pPubdate = itemsAdapter.get(position).getPubDate();
			String pTitle = itemsAdapter.get(position).getTitle();
			String pCreator = itemsAdapter.get(position).getCreator();
			String pDescription = ParseHTML.aTexto(itemsAdapter.get(position)
					.getDescription());
			Bitmap pImagen = itemsAdapter.get(position).getBitmapItem();

			rsshold.category.setText(pCategory);
			rsshold.title.setText(pTitle);
			rsshold.creator.setText(pCreator);
			// pDescription has already been converted once above and is passed through aTexto a
			// second time.
			rsshold.description.setText(ParseHTML.aTexto(pDescription));
			try {

				// Only when the configured id equals 517 does the date text get this fixed color;
				// other ids keep the layout's color.
				if (Configuracion.getIdRevista() == 517) {
					rsshold.pubDate.setTextColor(Color.parseColor("#a0a627"));
				}

				// Parses feed dates such as "Tue, 05 Mar 2019 10:30:00 +0000" in the US locale and
				// reformats them as month, day and 12-hour time in the app's locale; text that
				// does not match is shown unchanged by the catch.
				SimpleDateFormat formatoDelTexto = new SimpleDateFormat(
						"EEE, dd MMM yyyy hh:mm:ss Z", Locale.US);
				Date myDate = formatoDelTexto.parse(pPubdate);
				SimpleDateFormat formatoNuevo = new SimpleDateFormat(
						"MMM dd hh:mm", Configuracion.locale());
				String fecha = formatoNuevo.format(myDate);
				rsshold.pubDate.setText(fecha);
			} catch (ParseException e) {
				rsshold.pubDate.setText(pPubdate);

			}

			// Taken from the y component of the screen size minus 6, the same total as the 3-pixel
			// padding on both sides of each page's grid.
			int anchoVista = Configuracion
					.tamanoPantalla(getActivity()).y - 6;
			switch (tipoVista) {
			case 1:
				if (position == 0) {

					StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) rsshold.itemView
							.getLayoutParams();
					// The lead card spans both rows at half of anchoVista, with the image cropped
					// to fill that width.
					lp.width = anchoVista / 2;
					lp.setFullSpan(true);
					rsshold.itemView.setLayoutParams(lp);
					rsshold.imagenitem.setImageDrawable(BitmapAutoreciclableDrawable.deBitmap(pImagen));
					rsshold.imagenitem.setScaleType(ImageView.ScaleType.CENTER_CROP);
					 rsshold.imagenitem.getLayoutParams().width = lp.width;
					 rsshold.imagenitem.requestLayout();
					int altoUtil = Configuracion.tamanoPantalla(
							getActivity()).x;
					int barraNav = (int) Configuracion
							.getAltoBarraNavegacion();
					// Image block and text block each get half the x screen size minus the
					// navigation bar height; for 1200 and 48 that is 552 pixels each, text placed
					// below the image.
					int altoView = altoUtil / 2 - barraNav;

					RelativeLayout.LayoutParams rlp1 = new RelativeLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, altoView);
					rlp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					rsshold.layoutImagen.setLayoutParams(rlp1);

					RelativeLayout.LayoutParams rlp2 = new RelativeLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, altoView);

					rlp2.addRule(
							RelativeLayout.BELOW,
							R.id.rss_layout_imagen_tablet);
					rsshold.layoutTextos.setLayoutParams(rlp2);
					rsshold.description.setMaxLines(6);
				}
				if (position != 0) {

					StaggeredGridLayoutManager.LayoutParams lpSiguiente = (StaggeredGridLayoutManager.LayoutParams) rsshold.itemView
							.getLayoutParams();

					// Non-lead cards take a quarter of anchoVista and have their image cleared,
					// since recycled holders may still hold the lead card's picture.
					lpSiguiente.width = (anchoVista / 4);
					rsshold.imagenitem.setImageBitmap(null);
					lpSiguiente.setFullSpan(false);
					rsshold.itemView.setLayoutParams(lpSiguiente);
				}
				break;
			case 2:
				if (position == 0) {

					StaggeredGridLayoutManager.LayoutParams lp1 = (StaggeredGridLayoutManager.LayoutParams) rsshold.itemView
							.getLayoutParams();
					// Full width, but full span is left as the layout params already had it; the
					// image fills half the width minus 3 pixels beside the text.
					lp1.width = anchoVista;
					rsshold.itemView.setLayoutParams(lp1);
					rsshold.imagenitem.setImageDrawable(BitmapAutoreciclableDrawable.deBitmap(pImagen));
					rsshold.imagenitem.setScaleType(ImageView.ScaleType.CENTER_CROP);
					 rsshold.imagenitem.getLayoutParams().width = anchoVista / 2 - 3;
					 rsshold.imagenitem.requestLayout();
					rsshold.description.setMaxLines(6);

				}

				if (position != 0) {

					StaggeredGridLayoutManager.LayoutParams lpSiguiente1 = (StaggeredGridLayoutManager.LayoutParams) rsshold.itemView
							.getLayoutParams();

					lpSiguiente1.width = (anchoVista / 4);
					rsshold.imagenitem.setImageBitmap(null);
					lpSiguiente1.setFullSpan(false);
					rsshold.itemView.setLayoutParams(lpSiguiente1);
				}
				break;
			}
		}

		@Override
		public int getItemCount() {
			return itemsAdapter.size();
		}

	}

	/**
	 * Name and URL pair behind one entry of the sections dialog.
	 */
	private class SeccionRSS {
		private String nombre;
		private String url;
	}

	private void enviarAnalytics() {

		// Builds a label such as "pkg/period/cajon/3/url/<effect url>" from the package name, the
		// current period and drawer value, and the effect URL; the event is sent with value 0 and
		// skipped when the effect has no URL.
		String cajonD = String.valueOf(VistaDocumento.cajonD);
		String periodoD = VistaDocumento.periodoD;
		String package_name = Configuracion.ga_package_name();

		if (efecto.urlEfecto() != null) {
			Analytics.evento("Power-Flip",
					"rss",
					package_name.concat("/").concat(periodoD).concat("/cajon/")
							.concat(cajonD).concat("/url/")
							.concat(efecto.urlEfecto().toString()), 0L);
		}

	}

}
