// Stand-in for the YouTube Android Player API's YouTubePlayerFragment: an android.app.Fragment whose view is a YouTubePlayerView.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    private YouTubePlayerView vista;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (vista == null) vista = new YouTubePlayerView(getActivity());
        return vista;
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // Builds the view here, unlike the library, which defers initializing until onCreateView.
        if (vista == null) vista = new YouTubePlayerView(getActivity());
        vista.initialize(developerKey, listener);
    }
}
