package com.velnevio.ringmd.screens.doctorprofile;

import android.os.Bundle;

import com.velnevio.ringmd.evideodoc.R;

public class VideoPlayerFragment extends b.a.a.c.a.d_2 {
    private b.a.a.c.a.c_2 player;

    public static VideoPlayerFragment newInstance(String videoId) {
        VideoPlayerFragment f = new VideoPlayerFragment();

        Bundle args = new Bundle();
        args.putString("video_id", videoId);

        f.setArguments(args);

        return f;
    }

    /**
     * player stays null until the init callback runs, so loadVideo ignores calls made before then.
     */
    private void setUpPlayer() {
        a(getString(R.string.android_api_key), new b.a.a.c.a.c_2.a_2() {

            @Override
            public void a(b.a.a.c.a.c_2.c_3 provider, b.a.a.c.a.c_2 youTubePlayer, boolean wasRestored) {
                player = youTubePlayer;
                player.a(b.a.a.c.a.c_2.b_2.DEFAULT);
                player.a(8);
                // The video from the arguments is loaded only when wasRestored is false.
                if (!wasRestored) {
                    String videoId = getArguments().getString("video_id");
                    player.a(videoId, 0);
                }
            }

            // Init failure is ignored, so player stays null and loadVideo does nothing.
            @Override
            public void a(b.a.a.c.a.c_2.c_3 provider, b.a.a.c.a.b_2 youTubeInitializationResult) {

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
            player.a(videoId, 0);
        }
    }
}
