/*
 * Generic host activity that builds the fragment whose Class arrives in the intent under
 * EXTRA_CLASS, gives it the whole extras bundle as arguments and adds it to a full-screen
 * FrameLayout created in code. traslacionInicial records whether the next resume is the first one,
 * choosing between the opening and the returning slide animations, and it is saved and restored so
 * a recreated activity does not replay the opening.
 */
package com.telrofen.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telrofen.Configuracion;
import com.telrofen.nativo.R;
import com.telrofen.ui.widget.FrameLayoutParams;

public class ActividadDeFragmento extends FragmentActivity {

  public static final String EXTRA_CLASS = "ActividadDeFragmento.CLASS";

  private boolean traslacionInicial;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // True until the first onResume plays the opening transition.
    traslacionInicial = true;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      setTheme(android.R.style.Theme_Holo);
    }else {
      setTheme(android.R.style.Theme_Material);
    }

    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    Bundle extras = getIntent().getExtras();
    Class<?> extra;
    Fragment fragment = null;
    // A missing class extra is rejected with IllegalArgumentException before anything is built.
    if ((extra = (Class<?>) extras.getSerializable(EXTRA_CLASS)) == null) {
      throw new IllegalArgumentException();
    }
    try {
      // newInstance needs an accessible no-argument constructor; either failure is only logged and
      // leaves fragment null.
      fragment = (Fragment) extra.newInstance();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InstantiationException e) {
      Configuracion.v("No se puede crear fragmento " + e.getLocalizedMessage());
    }
    if (fragment != null) {
      // The fragment receives the same extras, including the EXTRA_CLASS entry itself.
      fragment.setArguments(getIntent().getExtras());
    }


    FrameLayout fl = new FrameLayout(this);
    fl.setLayoutParams(FrameLayoutParams.matchParentParams());
    // The container has no XML layout, so it gets a fixed id that the transaction uses to place
    // the fragment, and that a recreated activity's restored fragment finds again.
    fl.setId(R.id.contenedorFragmento);
    setContentView(fl);

    if (savedInstanceState == null) {
      FragmentManager manager = getSupportFragmentManager();
      FragmentTransaction ft = manager.beginTransaction();
      ft.add(fl.getId(), fragment, "fragmento");

      ft.commit();
    }




  }

  @Override
  public void onAttachFragment(Fragment fragment) {
    super.onAttachFragment(fragment);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // First resume plays the opening pair; later resumes, such as returning from another screen,
    // play the reverse pair.
    if (traslacionInicial) {
      overridePendingTransition(R.anim.transicion_mover_derecha, R.anim.transicion_empujar_izquierda);
      traslacionInicial = false;
    } else {
      overridePendingTransition(R.anim.transicion_mover_izquierda, R.anim.transicion_empujar_derecha);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // Called after onCreate set the flag to true, so a restored false wins and keeps the opening
    // animation from playing again.
    traslacionInicial = savedInstanceState.getBoolean("TRASLACION_INICIAL", traslacionInicial);
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putBoolean("TRASLACION_INICIAL", traslacionInicial);
    super.onSaveInstanceState(outState);
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
    finish();
  }

}
