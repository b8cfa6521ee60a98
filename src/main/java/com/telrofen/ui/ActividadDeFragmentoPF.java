/*
 * Same fragment-hosting flow as ActividadDeFragmento: reads a fragment Class from its own
 * EXTRA_CLASS key, instantiates it with the intent extras as arguments and adds it to a generated
 * full-screen FrameLayout. It plays no custom transitions, and any configuration change it
 * receives closes the activity instead of rebuilding it.
 */
package com.telrofen.ui;

import android.content.res.Configuration;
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

public class ActividadDeFragmentoPF extends FragmentActivity {

  /**
   * Key distinct from ActividadDeFragmento's, so intents for this activity must use this constant.
   */
  public static final String EXTRA_CLASS = "ActividadDeFragmentoPF.CLASS";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      setTheme(android.R.style.Theme_Holo);
    }else {
      setTheme(android.R.style.Theme_Material);
    }

    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    Bundle extras = getIntent().getExtras();
    Class<?> extra;
    Fragment fragment = null;
    // A missing class extra is rejected with IllegalArgumentException.
    if ((extra = (Class<?>) extras.getSerializable(EXTRA_CLASS)) == null) {
      throw new IllegalArgumentException();
    }
    try {
      // Needs an accessible no-argument constructor; failures are only logged and leave fragment
      // null.
      fragment = (Fragment) extra.newInstance();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InstantiationException e) {
      Configuracion.v("No se puede crear fragmento " + e.getLocalizedMessage());
    }
    if (fragment != null) {
      fragment.setArguments(getIntent().getExtras());
    }


    FrameLayout fl = new FrameLayout(this);
    fl.setLayoutParams(FrameLayoutParams.matchParentParams());
    // The container gets a fixed id because the fragment transaction needs a view id to add
    // into, and a recreated activity's restored fragment looks for the same one.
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

  /**
   * Only delivered for changes the activity declares it handles; here the activity finishes rather
   * than laying out again.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    finish();

  }

}
