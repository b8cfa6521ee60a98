/*
 * Plays one YouTube video in a player fragment. The video id comes from the VIDEO_ID intent extra,
 * and the fragment is initialized with the maps_api_key string from Configuracion. On success the
 * video is only cued if the player was restored and loaded and started otherwise. Recoverable
 * errors show the library's recovery dialog, whose result starts another initialization; all other
 * errors show a toast.
 */
package com.telrofen.ui.widget;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;
import com.google.android.youtube.player.YouTubePlayerView;
import com.telrofen.Configuracion;
import com.telrofen.nativo.R;

public class ActividadYoutube extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    public final static String VIDEO_ID = "VIDEO_ID";
    /**
     * Request code linking the recovery dialog to onActivityResult.
     */
    private static final int RECOVERY_DIALOG_REQUEST = 1;
    private String videoID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            setTheme(android.R.style.Theme_Holo_Dialog_NoActionBar);
        }else {
            setTheme(android.R.style.Theme_Material_Dialog_NoActionBar);
        }
        setContentView(R.layout.layout_youtube_fragment);

        // getExtras() is used without a null check, so the activity must be started with extras.
        videoID = getIntent().getExtras().getString(VIDEO_ID);

        // Any exception here is only printed, leaving the player uninitialized.
        try {
            YouTubePlayerFragment youtubeFragment = (YouTubePlayerFragment) getFragmentManager().findFragmentById(R.id.Youtube_Player_Fragment);
            youtubeFragment.initialize(Configuracion.getString(R.string.maps_api_key), this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // cueVideo only prepares the video in a restored player, while loadVideo starts playback
        // at once.
        if (wasRestored) {
            youTubePlayer.cueVideo(videoID);
        } else {
            youTubePlayer.loadVideo(videoID);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // The toast shows the error reason's string form.
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
        } else {
            Toast.makeText(this, String.format("Error YouTubePlayer (%1$s)", errorReason.toString()), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            // Retry the player initialization after the user's recovery action
            getYouTubePlayerProvider().initialize(Configuracion.getString(R.string.maps_api_key), this);
        }
    }

    /**
     * Provider used for the retry after the recovery dialog.
     */
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return (YouTubePlayerView) findViewById(R.id.Youtube_Player_Fragment);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change closes the player.
        finish();
    }

}
