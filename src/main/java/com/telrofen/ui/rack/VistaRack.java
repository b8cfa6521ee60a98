/*
 * Hosts the main rack screen: a multirack strip on top, a row of three tab buttons under it, and a
 * frame below that shows one tab's view at a time. The static flags tab_ediciones,
 * tab_misediciones and tab_contacto record the chosen tab. Clicks and back presses set them, and
 * onResume reads them to show the matching view. onCreate loads configuration and creates the
 * empty container. onStart builds the layout into it, onResume refreshes the strip and shows the
 * tab, and onStop empties the container so the next onStart can rebuild it. Back steps through the
 * tabs toward Ediciones, where a second press within three seconds leaves the screen.
 */
package com.telrofen.ui.rack;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.telrofen.Configuracion;
import com.telrofen.entitlements.Entitlements;
import com.telrofen.estadisticas.Analytics;
import com.telrofen.nativo.R;
import com.telrofen.utils.Almacenamiento;
import com.telrofen.utils.CustomDialog;
import com.telrofen.web.TaskObtenerParametros;

public class VistaRack extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Marks the first resume, so onResume plays the entry animation pair only once;
		// onRestoreInstanceState may overwrite this with the saved value.
		traslacionInicial = true;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP){
			setTheme(android.R.style.Theme_Holo_NoActionBar);
		}else{
			setTheme(android.R.style.Theme_Material_NoActionBar);
		}
		Configuracion.cargarConfiguracion(getApplicationContext());
		// The low-resolution flag is set when the screen's x size is 540 or less: 480 gives true,
		// 720 gives false.
		Configuracion.setPantallaBajaResolucion(Configuracion.tamanoPantalla(this).x <= 540);
		TaskObtenerParametros.cargarParametros();
		// Created once per activity and refilled on every onStart, because onStop removes all of
		// its children.
		contenido = new LinearLayout(this);
		dialogoInicial();
		Analytics.evento("aplicacion", "inicio", "", 0L);
		Analytics.pantalla("Home Screen", this);
	}

	private void dialogoInicial() {
		new CustomDialog(this, null, Configuracion.getString(R.string.cargando_portadas), 3).execute();
	}
	
	/**
	 * Each call creates a new multirack and a new tab frame, so after a stop and start the frame
	 * is empty and the next mostrar call builds the tab view again. The order of the addView calls
	 * sets the vertical order: strip, buttons, frame.
	 */
	private void cargarContenido(){
		contenido.setOrientation(LinearLayout.VERTICAL);
		contenido.setBackgroundColor(Color.BLACK);
		multirack = new VistaMultirack(this);
		// The strip has a fixed height of 60 dip and weight 0, so it never grows.
		LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Configuracion.dipApx(60), 0.0f);
		multirack.setLayoutParams(pm);
		// agregar layout de botones
		LinearLayout botonesTabs = vistaTabs(contenido);
		// agregar layout para la pestaña actual
		vistaTabActual = new FrameLayout(this);
		vistaTabActual.setBackgroundColor(Color.DKGRAY);
		// Height 0 with weight 1 lets the frame take all the height left after the strip and the
		// buttons.
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 0);
		lp.weight = 1.0f;
		vistaTabActual.setLayoutParams(lp);
		contenido.addView(multirack);
		contenido.addView(botonesTabs);
		contenido.addView(vistaTabActual);
		setContentView(contenido);
	}
	
	/**
	 * Inflates with attachToRoot false so the caller can add the row at its own position; the
	 * layout chosen here decides which set of button ids exists for clickBotonTab and the
	 * colorBoton methods.
	 */
	private LinearLayout vistaTabs(LinearLayout contenido) {
		LinearLayout result;
		if(Configuracion.white_theme()) {
			result = (LinearLayout) this.getLayoutInflater().inflate(R.layout.botones_tabs_white_theme, contenido, false);
		}else{
			result = (LinearLayout) this.getLayoutInflater().inflate(R.layout.botones_tabs, contenido, false);
		}
		LayoutParams pm = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		result.setLayoutParams(pm);
		return result;
	}
	
	/**
	 * Compares ids to highlight the pressed button and reset the other two, then sets exactly one
	 * tab flag and shows that tab. All three ids for the current theme must be present in the
	 * inflated layout, since findViewById returns null for a missing id and b.getId() would then
	 * throw.
	 */
	public void clickBotonTab(View v) {
		View[] botones;
		if(Configuracion.white_theme()) {
			botones = new View[] {
					findViewById(R.id.boton_rack_ediciones_theme_white),
					findViewById(R.id.boton_rack_mis_theme_white),
					findViewById(R.id.boton_rack_contacto_theme_white)
			};
		}else{
			botones = new View[] {
					findViewById(R.id.boton_rack_ediciones),
					findViewById(R.id.boton_rack_mis),
					findViewById(R.id.boton_rack_contacto)				
			};
		}
		for(View b : botones) {
			if (Configuracion.white_theme()) {
				if (b.getId() == v.getId())
					b.setBackgroundResource(R.color.btn_rack_seleccionado_theme_white);
				else b.setBackgroundResource(R.color.btn_rack_regular_theme_white);
			} else {
				if (b.getId() == v.getId())
					b.setBackgroundResource(R.color.btn_rack_seleccionado);
				else b.setBackgroundResource(R.color.btn_rack_regular);
			}
		}
		// An id matching none of the buttons still updates the colors but leaves the flags and the
		// shown tab unchanged.
		final int idBoton = v.getId();

		if(Configuracion.white_theme()) {
			if (idBoton == R.id.boton_rack_ediciones_theme_white) {
				tab_ediciones = true;
				tab_misediciones = false;
				tab_contacto = false;
				mostrarEdiciones();
			} else if (idBoton == R.id.boton_rack_mis_theme_white) {
				tab_ediciones = false;
				tab_misediciones = true;
				tab_contacto = false;
				mostrarMisEdiciones();
			} else if (idBoton == R.id.boton_rack_contacto_theme_white) {
				tab_ediciones = false;
				tab_misediciones = false;
				tab_contacto = true;
				mostrarContacto();
			}
		}else{
			if (idBoton == R.id.boton_rack_ediciones) {
				tab_ediciones = true;
				tab_misediciones = false;
				tab_contacto = false;
				mostrarEdiciones();
			} else if (idBoton == R.id.boton_rack_mis) {
				tab_ediciones = false;
				tab_misediciones = true;
				tab_contacto = false;
				mostrarMisEdiciones();
			} else if (idBoton == R.id.boton_rack_contacto) {
				tab_ediciones = false;
				tab_misediciones = false;
				tab_contacto = true;
				mostrarContacto();
			}
		}
	}
	
	/**
	 * Returns early when the frame already holds a VistaEdiciones, so repeated resumes or clicks
	 * don't rebuild it. Otherwise it replaces the child, calls actualizar before adding it, and
	 * keeps the new instance in the static vistaEdiciones.
	 */
	public void mostrarEdiciones() {
		View vistaActual = vistaTabActual.getChildAt(0);
		if( vistaActual instanceof VistaEdiciones )
			return;
		
		vistaTabActual.removeAllViews();
		vistaEdiciones = new VistaEdiciones(this);
		vistaEdiciones.actualizar();
		vistaTabActual.addView(vistaEdiciones);
	}
	
	/**
	 * Same replace-unless-present pattern; the instance is stored in vistaMisEdiciones so recrear
	 * can refresh it later.
	 */
	private void mostrarMisEdiciones() {
		View vistaActual = vistaTabActual.getChildAt(0);
		if( vistaActual instanceof VistaMisEdiciones )
			return;
		
		vistaTabActual.removeAllViews();
		final VistaMisEdiciones v = new VistaMisEdiciones(this);
		vistaMisEdiciones = v; 
		
		vistaTabActual.addView(v);
	}
	
	private void mostrarContacto() {
		View vistaActual = vistaTabActual.getChildAt(0);
		if( vistaActual instanceof VistaContacto )
			return;
		
		vistaTabActual.removeAllViews();
		final VistaContacto v = new VistaContacto(this);
		vistaContacto = v;
		
		vistaTabActual.addView(v);
	}
	
	/**
	 * Used when the tab changes without a click, from onResume and onBackPressed, where
	 * clickBotonTab's recoloring does not run.
	 */
	private void colorBotonContacto() {
		if(Configuracion.white_theme()) {
			View b = findViewById(R.id.boton_rack_contacto_theme_white);
			b.setBackgroundResource(R.color.btn_rack_seleccionado_theme_white);
			b = findViewById(R.id.boton_rack_ediciones_theme_white);
			b.setBackgroundResource(R.color.btn_rack_regular_theme_white);
		}else{
			View b = findViewById(R.id.boton_rack_contacto);
			b.setBackgroundResource(R.color.btn_rack_seleccionado);
			b = findViewById(R.id.boton_rack_ediciones);
			b.setBackgroundResource(R.color.btn_rack_regular);
		}
	}
	
	private void colorBotonMisEdiciones() {
		if(Configuracion.white_theme()) {
			View b = findViewById(R.id.boton_rack_mis_theme_white);
			b.setBackgroundResource(R.color.btn_rack_seleccionado_theme_white);
			b = findViewById(R.id.boton_rack_ediciones_theme_white);
			b.setBackgroundResource(R.color.btn_rack_regular_theme_white);
			b = findViewById(R.id.boton_rack_contacto_theme_white);
			b.setBackgroundResource(R.color.btn_rack_regular_theme_white);
		}else{
			View b = findViewById(R.id.boton_rack_mis);
			b.setBackgroundResource(R.color.btn_rack_seleccionado);
			b = findViewById(R.id.boton_rack_ediciones);
			b.setBackgroundResource(R.color.btn_rack_regular);
			b = findViewById(R.id.boton_rack_contacto);
			b.setBackgroundResource(R.color.btn_rack_regular);
		}
	}
	
	private void colorBotonEdiciones() {
		if(Configuracion.white_theme()) {
			View b = findViewById(R.id.boton_rack_ediciones_theme_white);
			b.setBackgroundResource(R.color.btn_rack_seleccionado_theme_white);
			b = findViewById(R.id.boton_rack_mis_theme_white);
			b.setBackgroundResource(R.color.btn_rack_regular_theme_white);
		}else {
			View b = findViewById(R.id.boton_rack_ediciones);
			b.setBackgroundResource(R.color.btn_rack_seleccionado);
			b = findViewById(R.id.boton_rack_mis);
			b.setBackgroundResource(R.color.btn_rack_regular);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("tab_ediciones", tab_ediciones);
		outState.putBoolean("tab_misediciones", tab_misediciones);
		outState.putBoolean("tab_contacto", tab_contacto);
		outState.putBoolean("TRASLACION_INICIAL", traslacionInicial);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Only traslacionInicial is read back, keeping the current value when the key is absent;
		// the tab flags are static, so they keep their values while the process lives.
		traslacionInicial = savedInstanceState.getBoolean("TRASLACION_INICIAL", traslacionInicial);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Sets only tab_ediciones without clearing the other flags; onResume checks tab_contacto
		// and then tab_misediciones first, so a tab chosen earlier still wins.
		tab_ediciones = true;
		cargarContenido();
		Analytics.iniciar(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The first resume uses the move-right/push-left pair; every later resume uses the
		// opposite pair.
		if(traslacionInicial) {
			overridePendingTransition(R.anim.transicion_mover_derecha, R.anim.transicion_empujar_izquierda);
			traslacionInicial = false;
		}else {
			overridePendingTransition(R.anim.transicion_mover_izquierda, R.anim.transicion_empujar_derecha);
		}
		// multirack is non-null here only because onStart ran cargarContenido before this.
		multirack.actualizarMultirack();
		Entitlements.getEntitlements().startHelper(this);
		// The frame is new after onStart, so the instanceof check in each mostrar method fails and
		// the tab view is built fresh.
		if (tab_contacto) {
			mostrarContacto();
			colorBotonContacto();
		} else if (tab_misediciones) {
			mostrarMisEdiciones();
			colorBotonMisEdiciones();
		}else {
			mostrarEdiciones();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Shared files are deleted on every destroy. The process is ended only when the destroy is
		// not part of a configuration change, which also clears all the static state.
		Almacenamiento.eliminarArchivosCompartir();
		vistaTabActual = null;
		multirack = null;
		if (!isChangingConfigurations()) {
			System.exit(0);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Without this, the next onStart would add a second strip, button row and frame to the
		// same container.
		contenido.removeAllViews();
		Analytics.parar(this);
	}
	
	private LinearLayout contenido;
	/**
	 * Static, so the values outlive the activity instance; clickBotonTab and onBackPressed set
	 * exactly one of them true.
	 */
	public static boolean tab_ediciones;
	public static boolean tab_misediciones = false;
	public static boolean tab_contacto = false;
	private boolean traslacionInicial;
	/**
	 * Static and shared by every instance of the activity; onDestroy sets it to null.
	 */
	static private FrameLayout vistaTabActual;
	private VistaMultirack multirack;
	public static VistaEdiciones vistaEdiciones;
	static public VistaContacto vistaContacto;
	public static VistaMisEdiciones vistaMisEdiciones;
	public static Bundle savedInstanceState;
	/**
	 * Refreshes the Mis ediciones view only while that tab is active, relying on
	 * mostrarMisEdiciones having set vistaMisEdiciones.
	 */
	public static void recrear() {
		if (tab_misediciones) vistaMisEdiciones.actualizar();
	}


	/**
	 * Starting at 0 means the first back press on Ediciones always shows the toast.
	 */
	private long lastBackPressTime = 0;
	private Toast toast;

	/**
	 * Back moves from Contacto to Mis ediciones, from Mis ediciones to Ediciones, and on Ediciones
	 * asks for a second press. For example, a press at t=10000 shows the toast and stores 10000. A
	 * press at 12000 fails 10000 < 9000 and exits, while a press at 14000 passes 10000 < 11000 and
	 * shows the toast again.
	 */
	@Override
	public void onBackPressed() {
		if (tab_contacto) {
			tab_ediciones = false;
			tab_misediciones = true;
			tab_contacto = false;
			mostrarMisEdiciones();
			colorBotonMisEdiciones();
		} else if (tab_misediciones) {
			tab_ediciones = true;
			tab_misediciones = false;
			tab_contacto = false;
			mostrarEdiciones();
			colorBotonEdiciones();
		} else if (tab_ediciones && (lastBackPressTime < System.currentTimeMillis() - 3000)) {
			toast = Toast.makeText(this, R.string.atras_salir, Toast.LENGTH_SHORT);
			toast.setDuration(Toast.LENGTH_SHORT);
			toast.show();
			lastBackPressTime = System.currentTimeMillis();
		} else {
			// segunda pulsación antes de 3 segundos: salir

			if (toast != null) {
				// Flags are cleared and finish is called only when a toast was shown earlier; the
				// default back handling runs either way.
				toast.cancel();
				tab_ediciones = false;
				tab_misediciones = false;
				tab_contacto = false;
				this.finish();
			}
			super.onBackPressed();
		}

	}

}
