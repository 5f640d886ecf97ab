/*
 * Stand-in for the WordPress Android editor (org.wordpress.android.editor), which no registry
 * serves: the WebView that shows the editor page (assets/simple_html_editor.html) and runs its
 * script. Concrete here, so a layout can name it directly.
 */
package org.wordpress.android.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class EditorWebViewAbstract extends WebView {

    @SuppressLint("SetJavaScriptEnabled")
    public EditorWebViewAbstract(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }

    public void execJavaScriptFromString(String javaScript) {
        evaluateJavascript(javaScript, null);
    }
}
