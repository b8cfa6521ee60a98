/*
 * Shows, as a vertical pager, the pages that share the given element's cajon within its document,
 * each cropped to the element's interior zone. setElemento loads the page list and must run before
 * the view first gets a non-zero size, because onSizeChanged attaches the adapter once, and the
 * adapter reads paginas and elemento from then on. For SLIDER elements the pager is disabled.
 */
package com.telrofen.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.telrofen.Configuracion;
import com.telrofen.datos.Database;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Pagina;
import com.telrofen.utils.BitmapAutoreciclableDrawable;
import com.telrofen.utils.Recortador;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class VistaScroll extends FrameLayout 
{
		
	/**
	 * Starts empty, so an adapter attached before setElemento reports zero pages.
	 */
	private List<Pagina> paginas = new ArrayList<Pagina>();
	
	private VerticalViewPager scroll;
	
	private Elemento elemento;
	
	public VistaScroll(Context context) {
		super(context);
		scroll = new VerticalViewPager(context);
		scroll.setLayoutParams(FrameLayoutParams.matchParentParams());

		if (Configuracion.getPantallaBajaResolucion()) {
			scroll.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		

		addView(scroll);
	}
	
	public void setElemento(Elemento elemento) 
	{
		this.elemento = elemento;
		
        if (elemento.tipo() == Elemento.TipoElemento.SLIDER) {

            // A disabled pager keeps SLIDER elements from being paged.
            scroll.setEnabled(false);
        }
		
		Pagina pagina = elemento.pagina;


        try {

            // Refreshes the page before its cajon is read; a SQLException is only printed and the
            // page list is still loaded.
            pagina.update();

        } catch (SQLException e) {
            e.printStackTrace();
        }
		paginas = Database.paginasDeCajonEnDocumento(
                elemento.documento,
                pagina.cajon);
	}
	
	

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Attached once, the first time both dimensions are positive, so each page can be cropped
		// knowing the view has a real size.
		if(scroll.getAdapter() == null && w > 0 && h > 0){
			scroll.setAdapter(new Adapter());
			scroll.getAdapter().notifyDataSetChanged();
		}
	}

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The pager is removed on detach; the view does not add it again if it is re-attached.
        removeView(scroll);
    }

    private class Adapter extends PagerAdapter{

		@Override
		public int getCount() {
			return paginas.size();
		}

		@Override
		public Object instantiateItem(ViewGroup contenedor, int indice){
			
			ImageViewRecicladora ivr = new ImageViewRecicladora(getContext());

            if (Configuracion.getPantallaBajaResolucion()) {
                ivr.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

			
			File pathImagen = paginas.get(indice).pathPagina();
			
			Bitmap cached = null;
			
			// Every page is cropped to the same interior zone of the element, e.g. a 400x300 zone
			// gives 400x300 as the target size on low-resolution screens.
			Rect ZonaInt =  elemento.zonaInt();
			
			Point scaled = new Point(ZonaInt.width(), ZonaInt.height());
			
			// If the page file is missing, cached stays null and the drawable is built from null.
			if (pathImagen.exists()) 
			{
				cached = Configuracion.getPantallaBajaResolucion()
						 ? Recortador.recortar(pathImagen, ZonaInt, 1, scaled)
						 : Recortador.recortar(pathImagen, ZonaInt);
			}

			
			ivr.setImageDrawable(BitmapAutoreciclableDrawable.deBitmap(cached));

			ivr.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			contenedor.addView(ivr);
			return ivr;
		}

		@Override
		public void destroyItem(ViewGroup contenedor, int posicion, Object objeto){
			// Called by the pager for pages that leave its retained range, so their image views
			// are dropped.
			contenedor.removeView((View) objeto);
		}

		@Override
		public boolean isViewFromObject(View vista, Object objeto) {
			return vista == objeto;
		}

		
	}
}
