/*
 * Stand-in for the WordPress Android editor (org.wordpress.android.editor), which no registry
 * serves: the events the editor page reports through JsCallbackReceiver.
 */
package org.wordpress.android.editor;

import java.util.Map;

public interface OnJsEditorStateChangedListener {

    /**
     * The library's listener declares further events; this one has only these six.
     */
    void onDomLoaded();

    void onSelectionChanged(Map<String, String> selectionArgs);

    void onSelectionStyleChanged(Map<String, Boolean> changeSet);

    void onMediaTapped(String mediaId, String url, String meta, String uploadStatus);

    void onLinkTapped(String url, String title);

    void onGetHtmlResponse(Map<String, String> responseArgs);
}
