/*
 * Shows the bundled info drawable in a zoomable image view inside a dialog that fills the window,
 * has no dimming and closes when the image is tapped. A static reference is set in newInstance and
 * cleared in onDestroy, so isShowing only works for instances created through newInstance. The
 * later lifecycle hooks adjust the window: onStart sizes it and drops the dim, and
 * onActivityCreated sets its animation.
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
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

import com.telrofen.nativo.R;
import com.telrofen.utils.TouchImageViewFull;

public class DialogoInfo extends DialogFragment {

    /**
     * Holds the instance from the latest newInstance call. It stays non-null from that call until
     * that instance's onDestroy, even before the dialog is actually shown.
     */
    private static DialogoInfo fragmentoInfo;

    public static DialogoInfo newInstance() {
        fragmentoInfo = new DialogoInfo();
        Bundle args = new Bundle();
        fragmentoInfo.setArguments(args);

        return fragmentoInfo;
    }

    public static boolean isShowing() {
        return fragmentoInfo != null;
    }    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout linearlayout = new LinearLayout(getActivity());
        linearlayout.setBackgroundColor(Color.BLACK);
        linearlayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        linearlayout.setGravity(Gravity.CENTER);
        // Asks for at least 4096 px each way so that the black layout spreads over whatever space
        // the dialog content is given.
        linearlayout.setMinimumHeight(4096);
        linearlayout.setMinimumWidth(4096);
        
        TouchImageViewFull imageView = new TouchImageViewFull(getActivity());
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.info));
        // CENTER_INSIDE scales the picture down uniformly when it is larger than the view and
        // never enlarges it, so the whole image stays visible.
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        linearlayout.addView(imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap anywhere on the image closes the dialog.
                getDialog().dismiss();
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(linearlayout);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // Removes the background dimming and stretches the dialog window to match its parent in
        // both directions.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fragmentoInfo = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.animacion_alpha_basico;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only applies to a retained fragment that still has its dialog. The dismiss message is
        // cleared so that no stored message goes out when that dialog is later dismissed.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
    }
}
