/*
 * A YouTube player fragment that plays one video by id. newInstance stores the id in the
 * arguments, and onCreate starts player initialization with the API key string resource. The
 * success callback keeps the player and loads the stored id unless the player state was restored.
 * loadVideo switches videos later, but does nothing until initialization has succeeded.
 */
package com.velnevio.ringmd.screens.doctorprofile;

import android.os.Bundle;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import com.velnevio.ringmd.evideodoc.R;

public class VideoPlayerFragment extends YouTubePlayerSupportFragment {
    private YouTubePlayer player;

    public static VideoPlayerFragment newInstance(String videoId) {
        VideoPlayerFragment f = new VideoPlayerFragment();

        Bundle args = new Bundle();
        args.putString("video_id", videoId);

        f.setArguments(args);

        return f;
    }

    /**
     * Initialization is asynchronous, and player stays null until it succeeds. A failure sets
     * nothing, so loadVideo calls are then ignored.
     */
    private void setUpPlayer() {
        initialize(getString(R.string.android_api_key), new YouTubePlayer.OnInitializedListener() {

            @Override
            public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
                player = youTubePlayer;
                player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                player.setFullscreenControlFlags(8);
                if (!wasRestored) {
                    String videoId = getArguments().getString("video_id");
                    player.loadVideo(videoId, 0);
                }
            }

            @Override
            public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setUpPlayer();
    }

    public void loadVideo(String videoId) {
        if (player != null) {
            player.loadVideo(videoId, 0);
        }
    }
}
