/*
 * Stand-in for the WordPress Android editor (org.wordpress.android.editor), which no registry
 * serves: the object the editor page calls as nativeCallbackHandler. The page sends a callback id
 * and a JSON object of arguments; each id is handed on to the listener.
 */
package org.wordpress.android.editor;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsCallbackReceiver {

    private final OnJsEditorStateChangedListener listener;

    public JsCallbackReceiver(OnJsEditorStateChangedListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void executeCallback(String callbackId, String params) {
        JSONObject args;
        try {
            args = new JSONObject(params == null || params.isEmpty() ? "{}" : params);
        } catch (JSONException e) {
            return;
        }
        // No case here reaches onMediaTapped, which the library's receiver calls for image taps;
        // any other callback id is dropped without notice.
        switch (callbackId) {
            case "callback-dom-loaded":
                listener.onDomLoaded();
                break;
            case "callback-selection-changed":
                listener.onSelectionChanged(toStrings(args));
                break;
            case "callback-selection-style":
                Map<String, Boolean> styles = new HashMap<>();
                for (Iterator<String> keys = args.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    styles.put(key, args.optBoolean(key));
                }
                listener.onSelectionStyleChanged(styles);
                break;
            case "callback-link-tap":
                listener.onLinkTapped(args.optString("url"), args.optString("title"));
                break;
            case "callback-response-string":
                listener.onGetHtmlResponse(toStrings(args));
                break;
        }
    }

    private static Map<String, String> toStrings(JSONObject args) {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = args.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, args.optString(key));
        }
        return map;
    }
}
