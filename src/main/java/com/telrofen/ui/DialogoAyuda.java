/*
 * Full-screen help dialog that shows the ayuda drawable in a TouchImageViewFull on a black
 * background and closes when the image is tapped. newInstance stores the new instance in a static
 * field, as onCreateDialog does for one the system restores, and onDestroyView clears it, so
 * isShowing reports whether the dialog still exists. onStart then stretches the dialog window to
 * the whole screen without dimming what lies behind it.
 */
package com.telrofen.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.telrofen.nativo.R;
import com.telrofen.utils.TouchImageViewFull;

public class DialogoAyuda extends DialogFragment {

  /**
   * One static reference shared by all callers; each newInstance call overwrites it.
   */
  private static DialogoAyuda fragmentoAyuda;

  public static DialogoAyuda newInstance() {
    fragmentoAyuda = new DialogoAyuda();

    Bundle arguments = new Bundle();
    fragmentoAyuda.setArguments(arguments);
    return fragmentoAyuda;
  }

  /**
   * True from newInstance until onDestroyView, which includes the time before show is called.
   */
  public static boolean isShowing() {
    return fragmentoAyuda != null;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    fragmentoAyuda = this;

    LinearLayout layoutGeneral = new LinearLayout(getActivity());
    layoutGeneral.setBackgroundColor(Color.BLACK);
    layoutGeneral.setLayoutParams(new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT));
    layoutGeneral.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
    // A large minimum size makes the layout ask for more than any screen, so it fills the
    // full-size window set in onStart.
    layoutGeneral.setMinimumHeight(4096);
    layoutGeneral.setMinimumWidth(4096);

    TouchImageViewFull imagen = new TouchImageViewFull(getActivity());
    imagen.setBackgroundColor(Color.BLACK);
    imagen.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ayuda));
    imagen.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    layoutGeneral.addView(imagen);

    imagen.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Tapping the image is the way out, since the content covers the whole window.
        getDialog().dismiss();
      }
    });

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setView(layoutGeneral);
    return builder.create();
  }

  @Override
  public void onStart() {
    super.onStart();
    Dialog dialog = getDialog();
    // Runs after super.onStart, when the dialog window exists; it drops the dimming and widens the
    // window to match the screen.
    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    fragmentoAyuda = null;

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The animation style is set on the window attributes after the dialog has been created.
    getDialog().getWindow().getAttributes().windowAnimations = R.style.animacion_alpha_basico;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (getDialog() != null && getRetainInstance()) {
      getDialog().setDismissMessage(null);
    }
  }

}
