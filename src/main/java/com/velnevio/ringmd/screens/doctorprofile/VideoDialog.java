/*
 * Builds a dialog whose mode comes from its arguments: editable shows the link field and hides the
 * player, while read-only hides the field and places a player fragment for the parsed video id.
 * getUrl and the read-only mode share videoId, so any link getUrl accepts yields a non-null id
 * when it is later shown read-only.
 */
package com.velnevio.ringmd.screens.doctorprofile;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseRingDialog;

import java.util.List;

/**
 * A provider's YouTube video: editable, it takes a link and getUrl checks it; read-only, it plays
 * the video.
 */
public class VideoDialog extends BaseRingDialog {
    private EditText urlInput;

    /**
     * The link and mode travel as arguments, so the framework keeps them when the dialog is
     * recreated.
     */
    public static VideoDialog newInstance(String url, boolean editable) {
        VideoDialog dialog = new VideoDialog();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putBoolean("editable", editable);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screens_video_dialog, container, false);
        String url = getArguments().getString("url");
        urlInput = (EditText) view.findViewById(R.id.input);
        if (getArguments().getBoolean("editable")) {
            setTitle(R.string.prompt_youtube_video);
            urlInput.setText(url);
            view.findViewById(R.id.youtube_fragment).setVisibility(View.GONE);
        } else {
            urlInput.setVisibility(View.GONE);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.youtube_fragment, VideoPlayerFragment.newInstance(videoId(url)))
                    .commitAllowingStateLoss();
        }
        setView(view);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared with the view, so getUrl may only be called while the view exists.
        urlInput = null;
    }

    /**
     * The typed link, or null when it names no YouTube video.
     */
    public String getUrl() {
        String url = urlInput.getText().toString().trim();
        return videoId(url) != null ? url : null;
    }

    /**
     * Reads the video id from youtu.be/ID, youtube.com/watch?v=ID and youtube.com/embed/ID links.
     */
    static String videoId(String url) {
        // A null link becomes an empty string, which has no host and gives null.
        Uri uri = Uri.parse(url == null ? "" : url);
        String host = uri.getHost();
        // Links without a host, including ones typed without a scheme such as youtu.be/abc123,
        // give null.
        if (host == null || !uri.isHierarchical()) {
            return null;
        }
        List<String> segments = uri.getPathSegments();
        if (host.endsWith("youtu.be")) {
            return segments.isEmpty() ? null : segments.get(0);
        }
        if (host.endsWith("youtube.com")) {
            // The v parameter wins over the path, so youtube.com/watch?v=abc123 gives abc123; an
            // embed link needs exactly two segments, so /embed/abc123/extra gives null.
            if (uri.getQueryParameter("v") != null) {
                return uri.getQueryParameter("v");
            }
            if (segments.size() == 2 && "embed".equals(segments.get(0))) {
                return segments.get(1);
            }
        }
        return null;
    }
}
