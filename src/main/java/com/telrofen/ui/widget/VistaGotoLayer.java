/*
 * Shows one image layer at a time over an element's area, picked by which GOTO_LAYER element of
 * the same article is activated. The constructor pairs each such element with the page layer whose
 * nombre equals the element's moreInfo and stores the pair in layerParaElemento. mostrarLayer
 * looks up that layer, records it as the one shown and downloads its file. When the download
 * succeeds and the layer is still the latest requested, colocarLayer crops the image to the area,
 * fades it in over the current one and then drops the older children. The animando flag blocks new
 * requests while a fade runs, and onLayout stretches each child over the whole view.
 */
package com.telrofen.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telrofen.Configuracion;
import com.telrofen.datos.DatabaseUtils;
import com.telrofen.datos.modelo.Articulo;
import com.telrofen.datos.modelo.Elemento;
import com.telrofen.datos.modelo.Layer;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.ui.pager.VistaDocumento;
import com.telrofen.utils.BitmapAutoreciclableDrawable;
import com.telrofen.utils.Callback;
import com.telrofen.utils.Recortador;
import com.telrofen.web.DescargaListener;
import com.telrofen.web.Descargas;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Muestra el layer correspondiente al Layer cajon, segun el tipo de accion
 * Goto layer de un elemento recibido
 */

public class VistaGotoLayer extends ViewGroup {
    /**
     * Supplies the crop rectangle (zonaIntLayer) for every layer image; only the two-argument
     * constructor sets it, and colocarLayer needs it non-null.
     */
    private Elemento layerArea;
  
	
	/**
	 * Layers matched to at least one GOTO_LAYER element; as a set, a layer named by several
	 * elements is kept once, while each element still gets its own map entry.
	 */
	private HashSet<Layer> layers;
	
	/**
	 * idLayer of the latest requested layer, 0 before any request.
	 */
	public long layerMostrado=0;
	
	/**
	 * True from the start of a fade-in until its end listener runs; while true, mostrarLayer and
	 * colocarLayer return at once.
	 */
	private boolean animando;

	/**
	 * Element id to layer; if several layers share a name, the one iterated last is kept for that
	 * element.
	 */
	public Map<Long, Layer> layerParaElemento = new HashMap<Long, Layer>();
	
	public VistaGotoLayer(Context context) {
		super(context);

	}

    public VistaGotoLayer(Context context, final Elemento layerArea) {
		super(context);
		this.layerArea = layerArea;

        Articulo articulo = layerArea.articulo;
        articulo.refresh();
        final List<Elemento> elementos = new ArrayList<Elemento>();
        DatabaseUtils.iterarCollecion(articulo.elementos, new Callback<Elemento>() {
            @Override
            public void callback(Elemento elemento) {
                // Compares the stored numeric type code with the code carried by the GOTO_LAYER
                // enum value.
                if (elemento.tipoElemento == Elemento.TipoElemento.GOTO_LAYER.tipo) {

                    elementos.add(elemento);
                }
            }
        });
  
		layers = new HashSet<>(); //los posibles goto
		DatabaseUtils.iterarCollecion(layerArea.pagina.layers, new Callback<Layer>() {
            @Override
            public void callback(final Layer layer) {
                for (Elemento elemento : elementos) {

                    // Exact string equality, so an element whose moreInfo is "mapa" pairs only
                    // with a layer named exactly "mapa".
                    if (layer.nombre.equals(elemento.moreInfo)) {

                        layers.add(layer);

                        layerParaElemento.put(elemento.idElemento, layer);

                    }
                }
            }
        });



		Configuracion.v("Layers goto = " + layers);
		
	}


	/**
	 * Ignores the request if a fade is running, the element has no paired layer, or that layer is
	 * already the one shown.
	 */
	public void mostrarLayer(long idElemento){

		final Layer layer = layerParaElemento.get(idElemento);

        // el layer no debe estar animando, el layer no puede ser nulo y no debe estar ya mostrado.
		if(animando || layer == null || layer.idLayer == layerMostrado)
			return;

		// Recorded before the download starts: a repeated call for the same element returns early
		// above, and a call for another element overwrites it so that the earlier download's
		// callback is discarded below.
		layerMostrado = layer.idLayer;
		
		final File pathLayer = layer.pathLayer();
		
		Descargas.descargar(layer.urlLayer(), pathLayer, new DescargaListener(true){
			@Override
			public void exito(URL url) 
			{	
				if(layer.idLayer != layerMostrado)//Evitamos mostrar si ya otro fue el seleccionado
					return;
				
				// The file is checked again after a successful download before it is cropped.
				if(pathLayer.exists()){
					colocarLayer(pathLayer);

                    Analytics.evento("Action-Point", "goto-layer",
                            Configuracion.ga_package_name()+"/"+
                            VistaDocumento.periodoD+"/" +
                            "cajon/"+VistaDocumento.cajonD +
                            "/layer/"+ layer.idLayer, 0);
				}

			}
		});		
	}

	
	private void colocarLayer(File pathLayer) {
		if(animando)
			return;		
		animando = true;	
		
		// Starts fully transparent so the animation below fades it in from 0 to 1 over the image
		// already shown.
		final ImageViewRecicladora vistaImagen = new ImageViewRecicladora(getContext());
		vistaImagen.setScaleType(ImageView.ScaleType.FIT_CENTER);
		vistaImagen.setAlpha(0f);
		
		Rect ZonaInt =  layerArea.zonaIntLayer();
		Point scaled = new Point(ZonaInt.width(), ZonaInt.height());

        Bitmap cached;
        // On low-resolution screens the view uses a software layer and the crop is asked for at
        // the zone's own width and height.
        if (Configuracion.getPantallaBajaResolucion()) {

            vistaImagen.setLayerType(LAYER_TYPE_SOFTWARE, null);

            cached = Recortador.recortar(pathLayer, ZonaInt, 1, scaled);

        } else {
            cached = Recortador.recortar(pathLayer, ZonaInt);
        }


		vistaImagen.setImageDrawable(BitmapAutoreciclableDrawable.deBitmap(cached));
		
		// Added last, so it is drawn above the previous layer image, which stays visible
		// underneath during the fade.
		addView(vistaImagen);
		
		ObjectAnimator anim = ObjectAnimator.ofFloat(vistaImagen, "alpha", 0, 1);
		anim.setDuration(getResources().getInteger(R.integer.duracion_corta));
		anim.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {	
				// Once the new image is fully opaque, the other children are removed so the view
				// keeps only the current layer.
				for(int i=0; i < getChildCount(); i++){
					View hijo = getChildAt(i);
					if(hijo != vistaImagen)
						removeView(hijo);
				}
				// Cleared only after the fade ends, which is what lets the next mostrarLayer call
				// through.
				animando = false;
			}

		});
		
		anim.start();
	
	}

	@Override
	protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
		int hijos = getChildCount();

        if (Configuracion.getPantallaBajaResolucion()) {

            // Repeated on every layout pass so the container itself also draws in software on
            // low-resolution screens.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

		for(int i=0; i<hijos; i++){
			View hijo = getChildAt(i);
			// OR-ing the EXACTLY mode bits with the pixel size builds an exact measure spec,
			// forcing each child to the full size of this view.
			hijo.measure(MeasureSpec.EXACTLY | getWidth(), MeasureSpec.EXACTLY | getHeight());
			hijo.layout(0, 0, getWidth(), getHeight());
		}		
	}
}
