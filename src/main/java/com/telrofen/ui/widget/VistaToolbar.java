/*
 * A custom ViewGroup for the document screen that lays out a bottom toolbar overlay and a sections
 * panel above it, and slides both in and out. The constructor inflates the toolbar, hides buttons
 * according to Configuracion flags and sends every tap to onClick, which logs an Analytics event
 * and dispatches to a private action. Paired flags (shown / moving) are shared by the animation
 * methods and by onLayout, which parks the overlay partly below the bottom edge while the toolbar
 * is hidden. The sections panel is created after a delay. The main button only toggles the panel
 * after activarBotonToolbar has run, unless it is configured as a back button.
 */
package com.telrofen.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Property;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;

import com.telrofen.Configuracion;
import com.telrofen.avisos.TaskBannersDoc;
import com.telrofen.datos.modelo.Documento;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.ui.DialogoAyuda;
import com.telrofen.ui.DialogoInfo;
import com.telrofen.ui.pager.VistaDocumento;

import java.util.Arrays;

public class VistaToolbar extends ViewGroup implements View.OnClickListener {
	
	/**
	 * True once a show slide has started and false once a hide slide has started; onLayout reads
	 * it to choose where to place the overlay.
	 */
	private boolean mostrandoToolbar = false;
	/**
	 * Set when a slide starts and cleared in onAnimationEnd; while set, mostrarToolbar and
	 * ocultarToolbar return without doing anything.
	 */
	private boolean moviendoToolbar = false;
	
	/**
	 * Becomes true only when the show animation ends and false when the hide animation ends, so it
	 * lags behind the visible state while a slide runs.
	 */
	private boolean mostrandoSecciones = false;
	/**
	 * Set on the first animation frame rather than when start() is called, so a call made right
	 * after a slide is started can still get past the guards.
	 */
	private boolean moviendoSecciones = false;
	
	/**
	 * Set by activarBotonToolbar; until then a tap on the main button does nothing unless it acts
	 * as back.
	 */
	private boolean seccionesCargadas;
	
	/**
	 * Its height is the slide distance for the overlay, in both moverToolbar and onLayout.
	 */
	private View contenidoToolbar;
	private View contenedor;
	private FragmentManager fragmentManager;
	private ProgressBar bar;
	private ImageView botonToolbar;
	private VistaSecciones vistaSecciones;
	/**
	 * Handed to VistaSecciones only when that view is created, so setDocumento must run before
	 * procesarVistaSecciones does.
	 */
	private Documento documento;
	
	
	public VistaToolbar ( Context context ) {
		
		super ( context );
		setBackgroundColor ( Color.TRANSPARENT );
		
		// Attaching to this group makes the inflated views its children, so the findViewById calls
		// below resolve against them.
		View vista = LayoutInflater.from ( context ).inflate ( R.layout.toolbar, this, true );
		// The context must be a VistaDocumento, otherwise this cast throws ClassCastException; the
		// rest of the class casts the same way.
		fragmentManager = ( ( VistaDocumento ) getContext () ).getSupportFragmentManager ();
		botonToolbar = findViewById ( R.id.boton_toolbar );
		botonToolbar.setOnClickListener ( this );
		botonToolbar.setVisibility ( View.GONE );
		
		bar = vista.findViewById ( R.id.progreso_toolbar );
		seccionesCargadas = false;
		
		// The casts assume the button and the progress bar sit inside a LinearLayout in
		// R.layout.toolbar.
		if ( Configuracion.boton_toolbar_a_la_izquierda () ) {
			LinearLayout.LayoutParams lp = ( LinearLayout.LayoutParams ) botonToolbar.getLayoutParams ();
			
			lp.gravity = ( Gravity.LEFT | Gravity.START );
			
			botonToolbar.setImageResource ( R.drawable.toolbar_izq );
			botonToolbar.setLayoutParams ( lp );
			
			LinearLayout.LayoutParams barLp = ( LinearLayout.LayoutParams ) bar.getLayoutParams ();
			barLp.gravity = ( Gravity.LEFT | Gravity.START );
			
			bar.setLayoutParams ( barLp );
		}
		
		// In back mode there is nothing to load, so the button is shown at once instead of waiting
		// for activarBotonToolbar.
		if ( Configuracion.botonToolbarHaceBack () ) {
			bar.setVisibility ( View.GONE );
			botonToolbar.setVisibility ( View.VISIBLE );
		}
		
		contenidoToolbar = findViewById ( R.id.contenido_toolbar );
		contenedor = findViewById ( R.id.overlay_toolbar );
		
		View website = findViewById ( R.id.boton_website );
		if ( !Configuracion.mostrar_boton_toolbar_website () ) {
			website.setVisibility ( View.GONE );
		}
		
		View info = findViewById ( R.id.boton_info );
		if ( !Configuracion.mostrar_boton_toolbar_info () ) {
			info.setVisibility ( View.GONE );
		}
		
		View ayuda = findViewById ( R.id.boton_ayuda );
		if ( !Configuracion.mostrar_boton_toolbar_ayuda () ) {
			ayuda.setVisibility ( View.GONE );
		}
		
		View ediciones = findViewById ( R.id.boton_ediciones );
		if ( !Configuracion.mostrar_boton_toolbar_ediciones () ) {
			ediciones.setVisibility ( View.GONE );
		}
		
		View secciones = findViewById ( R.id.boton_secciones );
		if ( !Configuracion.mostrar_boton_toolbar_secciones () ) {
			secciones.setVisibility ( View.GONE );
		}
		
		View compartir = findViewById ( R.id.boton_compartir );
		if ( !Configuracion.mostrar_boton_toolbar_compartir () ) {
			compartir.setVisibility ( View.GONE );
		}
		
		for ( View b : Arrays.asList ( website, info, ayuda, ediciones, secciones, compartir ) ) {
			b.setOnClickListener ( this );
		}
		
		// Sections are built 3000 ms after construction when aceleracion_por_sw is on, otherwise
		// 1500 ms; a Handler with no argument runs on the constructing thread's Looper.
		long delay = Configuracion.aceleracion_por_sw () ? 3000 : 1500;
		
		new Handler ().postDelayed ( new Runnable () {
			@Override
			public void run () {
				procesarVistaSecciones ();
			}
		}, delay );
		
	}
	
	/**
	 * A touch this group does not consume, such as a tap outside any child, closes the share panel
	 * and hides the toolbar.
	 */
	@Override
	public boolean onTouchEvent ( MotionEvent event ) {
		
		boolean resultado = super.onTouchEvent ( event );
		
		if ( !resultado ) {
			( ( VistaDocumento ) getContext () ).ocultarCompartir ();
			
			if ( Configuracion.isDebuggable () ) {
				( ( VistaDocumento ) getContext () ).ocultarLanzarLecturaComoda ( false );
				( ( VistaDocumento ) getContext () ).fabLCPosicionOriginal ();
			}
			
			if ( mostrandoToolbar ) {
				ocultarVista ();
			}
		}
		
		return resultado;
		
	}
	
	@Override
	public void onClick ( View v ) {
		
		int id = v.getId ();
		
		if ( id == R.id.boton_toolbar ) {
			if ( Configuracion.botonToolbarHaceBack () ) {
				Context context = getContext ();
				if ( context instanceof VistaDocumento ) {
					( ( VistaDocumento ) context ).toolbarBack ();
				}
			} else if ( seccionesCargadas ) {
				mostrarOcultar ();
			}
		} else if ( id == R.id.boton_website ) {
			Analytics.evento ( "Toolbar", "tap", "website", 0 );
			website ();
		} else if ( id == R.id.boton_info ) {
			Analytics.evento ( "Toolbar", "tap", "info", 0 );
			info ();
		} else if ( id == R.id.boton_ayuda ) {
			Analytics.evento ( "Toolbar", "tap", "ayuda", 0 );
			ayuda ();
		} else if ( id == R.id.boton_ediciones ) {
			Analytics.evento ( "Toolbar", "tap", "rack", 0 );
			ediciones ();
		} else if ( id == R.id.boton_secciones ) {
			Analytics.evento ( "Toolbar", "tap", "secciones", 0 );
			secciones ();
		} else if ( id == R.id.boton_compartir ) {
			Analytics.evento ( "Toolbar", "tap", "compartir", 0 );
			compartir ();
		}
		
	}
	
	/**
	 * Inserting at index 0 places the panel first in drawing order, so the overlay is drawn on top
	 * of it; it starts GONE until mostrarSecciones shows it.
	 */
	private void procesarVistaSecciones () {
		
		vistaSecciones = new VistaSecciones ( getContext () );
		vistaSecciones.setDocumento ( documento );
		vistaSecciones.setVisibility ( View.GONE );
		
		addView ( vistaSecciones, 0 );
		
	}
	
	private void secciones () {
		
		if ( moviendoSecciones ) {
			return;
		}
		
		if ( !mostrandoSecciones ) {
			mostrarSecciones ();
		} else {
			ocultarSecciones ();
		}
		
	}
	
	/**
	 * Slides the panel down by twice its height, for example 0 to 800 for a 400 px panel, then
	 * sets it GONE. A NullPointerException raised while the animator is built, such as when the
	 * panel is still null, is only printed.
	 */
	private void ocultarSecciones () {
		
		if ( moviendoSecciones ) {
			return;
		}
		
		try {
			ValueAnimator va = ValueAnimator.ofFloat ( 0, vistaSecciones.getHeight () * 2 );
			va.setDuration ( Configuracion.getInt ( R.integer.duracion_media ) );
			va.addUpdateListener ( new ValueAnimator.AnimatorUpdateListener () {
				@Override
				public void onAnimationUpdate ( ValueAnimator va ) {
					moviendoSecciones = true;
					vistaSecciones.setTranslationY ( ( float ) va.getAnimatedValue () );
				}
			} );
			va.addListener ( new AnimatorListenerAdapter () {
				@Override
				public void onAnimationEnd ( Animator animation ) {
					mostrandoSecciones = false;
					moviendoSecciones = false;
					vistaSecciones.setVisibility ( View.GONE );
				}
			} );
			va.start ();
		} catch ( NullPointerException e ) {
			e.printStackTrace ();
		}
		
	}
	
	/**
	 * Waits duracion_media before sliding the panel up from its own height to 0, and creates the
	 * panel first if the delayed constructor task has not run yet. A panel created here has not
	 * been laid out, so its height is 0 and it appears without sliding.
	 */
	private void mostrarSecciones () {
		
		if ( moviendoSecciones ) {
			return;
		}
		
		try {
			new Handler ().postDelayed ( new Runnable () {
				@Override
				public void run () {
					
					if ( vistaSecciones == null ) {
						procesarVistaSecciones ();
					}
					
					ValueAnimator va = ValueAnimator.ofFloat ( vistaSecciones.getHeight (), 0 );
					va.addUpdateListener ( new ValueAnimator.AnimatorUpdateListener () {
						@Override
						public void onAnimationUpdate ( ValueAnimator va ) {
							moviendoSecciones = true;
							vistaSecciones.setTranslationY ( ( float ) va.getAnimatedValue () );
						}
					} );
					va.addListener ( new AnimatorListenerAdapter () {
						@Override
						public void onAnimationStart ( Animator animation ) {
							super.onAnimationStart ( animation );
							vistaSecciones.setVisibility ( View.VISIBLE );
						}
						
						@Override
						public void onAnimationEnd ( Animator animation ) {
							moviendoSecciones = false;
							mostrandoSecciones = true;
						}
					} );
					va.start ();
				}
			}, Configuracion.getInt ( R.integer.duracion_media ) );
		} catch ( NullPointerException e ) {
			e.printStackTrace ();
		}
		
	}
	
	/**
	 * While the share panel is open, the first tap only closes it. Otherwise the toolbar and the
	 * sections panel are toggled together, and the banner is moved to match.
	 */
	private void mostrarOcultar () {
		
		if ( ( ( VistaDocumento ) getContext () ).mostrandoCompartir ) {
			( ( VistaDocumento ) getContext () ).ocultarCompartir ();
			return;
		}
		
		if ( mostrandoToolbar ) {
			ocultarSecciones ();
			ocultarToolbar ();
			
			if ( Configuracion.isDebuggable () ) {
				( ( VistaDocumento ) getContext () ).fabLCPosicionOriginal ();
			}
			
			TaskBannersDoc.trasladarBanner ( true );
			
		} else {
			mostrarSecciones ();
			mostrarToolbar ();
			
			( ( VistaDocumento ) getContext () ).ocultarCompartir ();
			
			if ( Configuracion.isDebuggable () ) {
				( ( VistaDocumento ) getContext () ).ocultarLanzarLecturaComoda ( false );
				( ( VistaDocumento ) getContext () ).fabLCPosicionAjustada ();
			}
			
			TaskBannersDoc.trasladarBanner ( false );
		}
		
	}
	
	/**
	 * Returns to the previous screen through back navigation, then asks VistaDocumento to clear
	 * the activity.
	 */
	private void ediciones () {
		
		( ( Activity ) getContext () ).onBackPressed ();
		( ( VistaDocumento ) getContext () ).limpiarActividad ();
		
	}
	
	/**
	 * The dialog opens after duracion_media so the toolbar can start hiding first; the isShowing
	 * check stops a second tap from stacking a second dialog.
	 */
	private void info () {
		
		new Handler ().postDelayed ( new Runnable () {
			@Override
			public void run () {
				if ( DialogoInfo.isShowing () ) {
					return;
				}
				DialogoInfo.newInstance ().show ( fragmentManager, "info" );
			}
		}, Configuracion.getInt ( R.integer.duracion_media ) );
		
		ocultarVista ();
		
	}
	
	private void ayuda () {
		
		new Handler ().postDelayed ( new Runnable () {
			@Override
			public void run () {
				if ( DialogoAyuda.isShowing () ) {
					return;
				}
				DialogoAyuda.newInstance ().show ( fragmentManager, "ayuda" );
			}
		}, Configuracion.getInt ( R.integer.duracion_media ) );
		
		ocultarVista ();
		
	}
	
	private void website () {
		
		new Handler ().postDelayed ( new Runnable () {
			@Override
			public void run () {
				if ( DialogoWeb.isShowing () ) {
					return;
				}
				DialogoWeb.newInstance ( Configuracion.urlContactoWebsite () ).show ( fragmentManager, "website" );
			}
		}, Configuracion.getInt ( R.integer.duracion_media ) );
		
		ocultarVista ();
		
	}
	
	/**
	 * The flags are set after the animator starts, which is safe here because moverToolbar does
	 * not clear moviendoToolbar synchronously.
	 */
	private void mostrarToolbar () {
		
		if ( moviendoToolbar ) {
			return;
		}
		
		moverToolbar ( contenidoToolbar.getHeight (), 0 );
		
		mostrandoToolbar = true;
		moviendoToolbar = true;
		
	}
	
	private void ocultarToolbar () {
		
		if ( moviendoToolbar ) {
			return;
		}
		
		moverToolbar ( 0, contenidoToolbar.getHeight () );
		
		mostrandoToolbar = false;
		moviendoToolbar = true;
		
	}
	
	/**
	 * Animates the bottomMargin field of the layout params without requesting a layout, and uses
	 * each frame's value to set the overlay's Y directly: Y = parent height + value − overlay
	 * height. Example: parent 1000, overlay 300, toolbar content 120; hidden (120) gives Y = 820,
	 * and shown (0) gives Y = 700.
	 */
	private void moverToolbar ( int inicio, int fin ) {
		
		ViewGroup.MarginLayoutParams lp = ( ViewGroup.MarginLayoutParams ) contenedor.getLayoutParams ();
		// Writes the start value first so the params object already holds it before the first
		// animation frame.
		lp.bottomMargin = inicio;
		
		ObjectAnimator oa = ObjectAnimator.ofInt (
				lp,
				Property.of ( ViewGroup.MarginLayoutParams.class, int.class, "bottomMargin" ),
				inicio,
				fin
		);
		oa.setDuration ( Configuracion.getInt ( R.integer.duracion_media ) );
		oa.addListener ( new AnimatorListenerAdapter () {
			@Override
			public void onAnimationEnd ( Animator animation ) {
				moviendoToolbar = false;
			}
		} );
		oa.addUpdateListener ( new ValueAnimator.AnimatorUpdateListener () {
			@Override
			public void onAnimationUpdate ( ValueAnimator animation ) {
				int py = getHeight () + ( int ) animation.getAnimatedValue ();
				contenedor.setY ( py - contenedor.getHeight () );
			}
		} );
		
		oa.start ();
		
	}
	
	/**
	 * Places the overlay from the shown flag alone, so a layout pass during a slide snaps it to
	 * the final position. When hidden, its bottom edge moves down by the content height, leaving
	 * only the strip above the content on screen.
	 */
	@Override
	protected void onLayout ( boolean changed, int l, int t, int r, int b ) {
		
		try {
			
			int altoBase = getHeight ();
			
			if ( !mostrandoToolbar ) {
				altoBase += contenidoToolbar.getMeasuredHeight ();
			}
			
			// Clears any translation so the position set by layout is the one that shows.
			contenedor.setTranslationY ( 0 );
			
			contenedor.layout (
					0,
					altoBase - contenedor.getMeasuredHeight (),
					getWidth (),
					altoBase
			);
			
			if ( vistaSecciones != null ) {
				int altoSecciones = vistaSecciones.getMeasuredHeight ();
				// The panel's bottom edge is the overlay's top plus the main button's height.
				// Example: overlay top 820 and button 48 put the bottom at 868; a 400 px panel
				// then spans 468 to 868.
				int altoMenos = contenedor.getTop () + botonToolbar.getHeight ();
				
				vistaSecciones.layout (
						0,
						altoMenos - altoSecciones,
						getWidth (),
						altoMenos
				);
			}
			
		} catch ( NullPointerException e ) {
			e.printStackTrace ();
		}
		
	}
	
	/**
	 * The overlay gets the full width and up to the full height. The panel gets a third of the
	 * height in portrait (1200 gives 400) and half the height plus the toolbar content height
	 * otherwise.
	 */
	@Override
	protected void onMeasure ( int widthMeasureSpec, int heightMeasureSpec ) {
		
		super.onMeasure ( widthMeasureSpec, heightMeasureSpec );
		
		try {
			
			int altoVentana = MeasureSpec.getSize ( heightMeasureSpec );
			int anchoVentana = MeasureSpec.getSize ( widthMeasureSpec );
			
			contenedor.measure (
					MeasureSpec.makeMeasureSpec ( anchoVentana, MeasureSpec.EXACTLY ),
					MeasureSpec.makeMeasureSpec ( altoVentana, MeasureSpec.AT_MOST )
			);
			
			if ( vistaSecciones != null ) {
				if ( getResources ().getConfiguration ().orientation == Configuration.ORIENTATION_PORTRAIT ) {
					vistaSecciones.measure (
							MeasureSpec.makeMeasureSpec ( anchoVentana, MeasureSpec.EXACTLY ),
							MeasureSpec.makeMeasureSpec ( altoVentana / 3, MeasureSpec.EXACTLY )
					);
				} else {
					vistaSecciones.measure (
							MeasureSpec.makeMeasureSpec ( anchoVentana, MeasureSpec.EXACTLY ),
							MeasureSpec.makeMeasureSpec ( ( altoVentana / 2 ) + contenidoToolbar.getHeight (), MeasureSpec.EXACTLY )
					);
				}
			}
		} catch ( NullPointerException e ) {
			e.printStackTrace ();
		}
		
	}
	
	/**
	 * The children need MarginLayoutParams because moverToolbar casts the overlay's params to that
	 * type.
	 */
	@Override
	public ViewGroup.LayoutParams generateLayoutParams ( AttributeSet attrs ) {
		return new ViewGroup.MarginLayoutParams ( getContext (), attrs );
	}
	
	public void setDocumento ( Documento documento ) {
		this.documento = documento;
	}
	
	/**
	 * Unlike the tap paths, this resets the FAB position even when nothing was showing; it can be
	 * called from outside, for example by VistaDocumento.
	 */
	public void ocultarVista () {
		
		if ( mostrandoSecciones ) {
			ocultarSecciones ();
		}
		
		if ( mostrandoToolbar ) {
			ocultarToolbar ();
			TaskBannersDoc.trasladarBanner ( true );
		}
		
		( ( VistaDocumento ) getContext () ).fabLCPosicionOriginal ();
		
	}
	
	/**
	 * Posts to the main Looper so it can be called from any thread; it swaps the progress bar for
	 * the button and enables toggling.
	 */
	public void activarBotonToolbar () {
		new Handler ( Looper.getMainLooper () ).post ( new Runnable () {
			@Override
			public void run () {
				seccionesCargadas = true;
				bar.setVisibility ( View.GONE );
				botonToolbar.setVisibility ( View.VISIBLE );
			}
		} );
	}
	
	/**
	 * Hides the button again but leaves seccionesCargadas true, so toggling is enabled again as
	 * soon as the button is visible.
	 */
	public void desactivarBotonToolbar () {
		new Handler ( Looper.getMainLooper () ).post ( new Runnable () {
			@Override
			public void run () {
				bar.setVisibility ( View.VISIBLE );
				botonToolbar.setVisibility ( View.GONE );
			}
		} );
	}
	
	/**
	 * measure(0, 0) passes UNSPECIFIED specs for both sides before reading altoVista; the result
	 * is 0 while the panel does not exist.
	 */
	public float altoSecciones () {
		
		float altoSecciones = 0;
		
		if ( vistaSecciones != null ) {
			vistaSecciones.measure ( 0, 0 );
			altoSecciones = vistaSecciones.altoVista ();
		}
		
		return altoSecciones;
		
	}
	
	/**
	 * Ignored while either the toolbar or the sections panel is sliding.
	 */
	private void compartir () {
		if ( !moviendoToolbar && !moviendoSecciones ) {
			( ( VistaDocumento ) getContext () ).mostrarOcultarCompartir ();
			ocultarVista ();
		}
	}
	
}
