/*
 * A full-size pager of multirack edition images that remembers the last page viewed and announces
 * page changes. The constructor restores the saved page index and builds the adapter over the
 * shared `ediciones` list. `actualizarMultirack` fills that list from the database right away and,
 * when the list is empty, adds a placeholder entry. It then starts a background refresh that saves
 * the web service JSON and reloads from the database. The page listener posts a notification with
 * the selected edition and persists the new index.
 */
package com.telrofen.ui.rack;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseHelper;
import com.telrofen.datos.ParserMultirack;
import com.telrofen.datos.modelo.EdicionMultirack;
import com.telrofen.nativo.R;
import com.telrofen.ui.widget.ImageViewRecicladora;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.BitmapAutoreciclableDrawable;
import com.telrofen.utils.NotifyDataChange;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;
import com.telrofen.web.Webservices;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;

public class VistaMultirack extends FrameLayout {

	private int paginaActual = 0;
	private List<EdicionMultirack> ediciones = new ArrayList<>();
	private ViewPager pager;

	public VistaMultirack(Context context) {
		super(context);
		// Only a positive stored index is adopted; a stored 3 gives page 3, while 0 or -1 gives
		// page 0.
		if(Configuracion.getPreferenciaInt(R.integer.multirack_actual, paginaActual) > 0)
			paginaActual = Configuracion.getPreferenciaInt(R.integer.multirack_actual, paginaActual);
		else
			paginaActual = 0;

		pager = new ViewPager(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		pager.setPageMargin(0);			
		pager.setLayoutParams(params);		
		PagerAdapter adaptador = new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			@Override
			public int getCount() {
				// The count follows the shared `ediciones` list, so every change to that list must
				// be followed by `notifyDataSetChanged`, as `actualizarMultirack` does.
				return ediciones.size();
			}
			@Override
			public Object instantiateItem(ViewGroup container, int position) {		
				final EdicionMultirack multirack = ediciones.get(position);
				final ImageViewRecicladora imagen = new ImageViewRecicladora(getContext());
				imagen.setScaleType(ImageView.ScaleType.CENTER_CROP);				
				// The page view carries its edition as a tag, and the view itself is the page key
				// returned below, which is why `isViewFromObject` compares identity.
				imagen.setTag(multirack);
				container.addView(imagen);
				try {
					String imagenUrl = multirack.imagen_android;
					// An empty `imagen_android` falls back to `imagen`; otherwise, on screens
					// other than "smartphone", the result of `quitarExtension` gets "_tablet.png"
					// appended.
					if(imagenUrl.length() == 0){
						imagenUrl = multirack.imagen;
					}else{
						if(!Configuracion.tamanoScreen().equals("smartphone")){
							imagenUrl = Configuracion.quitarExtension(imagenUrl).concat("_tablet.png");
						}
					}
					// Anything that is not a valid URL gets the fallback drawable; for the
					// placeholder entry, `imagen_android` and `imagen` are both "", so this branch
					// is taken.
					if (URLUtil.isValidUrl(imagenUrl)) {
						URL url = new URL(imagenUrl);
						// The target file is named after the URL's last path segment inside
						// internal memory; if no such file exists there, the same name under
						// `pathMultirack` is used, and the download is requested either way.
						File rutaLocalPortadaMultirack = FileUtils.getFile(Almacenamiento.memoriaInterna(),FilenameUtils.getName(url.getFile().substring(url.getPath().lastIndexOf('/'))));
						if(!rutaLocalPortadaMultirack.exists()){
							rutaLocalPortadaMultirack = FileUtils.getFile(Almacenamiento.pathMultirack(), url.getFile().substring(url.getPath().lastIndexOf('/')));
						}
                        final File destino = rutaLocalPortadaMultirack;
                        Descargas.descargar(new URL(imagenUrl), rutaLocalPortadaMultirack, new DescargaListener(true) {
							@Override
							public void exito(URL url) {
								Bitmap mapa = BitmapFactory.decodeFile(destino.getAbsolutePath());
								imagen.setImageDrawable(BitmapAutoreciclableDrawable.deBitmap(mapa));
							}
							@Override
							public void fracaso(URL url, String mensaje) {								
								// The failure callback sets the fallback image through `post`, so
								// the change runs on this view's UI thread.
								post(new Runnable() {									
									@Override
									public void run() {
										imagen.setImageResource(R.drawable.barra_publicacion);
								}});									
							}						
						});
					}else{
						imagen.setImageResource(R.drawable.barra_publicacion);
					}					
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				return imagen;
			}			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);				
			}			
			@Override
		    public float getPageWidth(int position) {
		        return 1f;
		    }
		};	
		pager.setCurrentItem(paginaActual, false);
		pager.addOnPageChangeListener(new CambiaPagina());
		pager.setAdapter(adaptador);
		addView(pager);
	}	
	private class CambiaPagina extends ViewPager.SimpleOnPageChangeListener{
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}
		@Override
		public void onPageSelected(int position) {
			
		}
		@Override
		public void onPageScrollStateChanged(int estado) {
			// Acting only when scrolling settles means pages passed through during a fling neither
			// notify nor get saved.
			if (estado == ViewPager.SCROLL_STATE_IDLE) {
				int paginaNueva = pager.getCurrentItem();
				if (paginaNueva != paginaActual) {
					// The notification fires only on a real change, but the index is saved after
					// every settle.
					NotifyDataChange.postNotification("CAMBIO_MULTIRACK", ediciones.get(paginaNueva));				
				}
				paginaActual = paginaNueva;		
				Configuracion.setPreferenciaInt(R.integer.multirack_actual, paginaActual);				
			}
		}
	}
	public void actualizarMultirack() {						
		// The background task fetches and stores the multirack JSON, then reloads from the
		// database. It replaces the list only when the reload is non-empty, so the current entries
		// or the placeholder stay otherwise.
		new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... params) {
				try {
					ParserMultirack.guardarModelo(Webservices.jsonMultirackHTTPS());
				} catch (IOException e) {					
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				try {
					List<EdicionMultirack> ediciones = DatabaseHelper.get(EdicionMultirack.class).queryForAll();										
					if(!ediciones.isEmpty()){
						VistaMultirack.this.ediciones.clear();
						VistaMultirack.this.ediciones.addAll(ediciones);
						pager.getAdapter().notifyDataSetChanged();
						pager.setCurrentItem(paginaActual, false);	
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}.execute();	
		// This synchronous load runs before the background task finishes, so the pager has content
		// at once.
		try {
			List<EdicionMultirack> ediciones = DatabaseHelper.get(EdicionMultirack.class).queryForAll();											
			this.ediciones.clear();
			this.ediciones.addAll(ediciones);
			// With no stored editions, one placeholder named after the app is added, keeping the
			// pager at one page. Its empty image fields lead `instantiateItem` to the fallback
			// drawable.
			if(ediciones.isEmpty()){
				EdicionMultirack fake = new EdicionMultirack();
				fake.edicion = Configuracion.getIdRevista();
				fake.imagen = "";
				fake.imagenNewspaper = "";
				fake.imagenNewspaperIphone = "";
				fake.imagen_android = "";
				fake.nombre = this.getResources().getString(R.string.app_name);
				fake.orden = 0L;
				this.ediciones.add(fake);
			}
			pager.getAdapter().notifyDataSetChanged();
			// The saved page is reapplied after the data change so the pager returns to the
			// remembered edition.
			pager.setCurrentItem(paginaActual, false);	
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
}
