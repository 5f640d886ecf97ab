/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment
 * (com.google.android.youtube.player), which no registry serves. It plays nothing: its view is an
 * empty frame and initialize() reports SERVICE_MISSING, as the real fragment does on a device
 * without the YouTube service, so callers keep their "no player" path.
 */
package com.google.android.youtube.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        // The failure reaches the listener before initialize() returns, while the library reports
        // its result later.
        listener.onInitializationFailure(this, YouTubeInitializationResult.SERVICE_MISSING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
