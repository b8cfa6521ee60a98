/*
 * Portrait-locked screen that shows the contactoayuda layout under a theme without an action bar,
 * sliding in with the same transition pair the other screens use; back simply closes it.
 */
package com.telrofen.ui;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.telrofen.nativo.R;

public class ContactoAyuda extends FragmentActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    overridePendingTransition(R.anim.transicion_mover_derecha, R.anim.transicion_empujar_izquierda);

    // Holo is used below API 21, where the Material themes do not exist; the theme is set before
    // setContentView so the layout inflates with it.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      setTheme(android.R.style.Theme_Holo_NoActionBar);
    } else {
      setTheme(android.R.style.Theme_Material_NoActionBar);
    }

    setContentView(R.layout.contactoayuda);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

  }

  /**
   * Back closes the screen directly through finish.
   */
  @Override
  public void onBackPressed() {
    finish();
  }

}
