package com.velnevio.ringmd.screens.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import app.util.HtmlUtils;

import com.velnevio.ringmd.evideodoc.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lib.util.AppLog;
import lib.util.StringUtils;
import lib.util.media.Gallery;
import lib.util.media.MediaFile;

import org.wordpress.android.editor.EditorFragmentAbstract;
import org.wordpress.android.editor.EditorWebViewAbstract;
import org.wordpress.android.editor.JsCallbackReceiver;
import org.wordpress.android.editor.LinkDialogFragment;
import org.wordpress.android.editor.OnJsEditorStateChangedListener;
import org.wordpress.android.editor.Utils;

/**
 * Editor screen backed by a WebView page with one multi-line field, zss_field_content. The HTML is
 * kept in content and written to the page once its DOM has loaded. Reading it back is
 * asynchronous: a JS call, then a callback that releases a latch.
 */
public class SimpleEditorFragment extends EditorFragmentAbstract
        implements View.OnClickListener, OnJsEditorStateChangedListener {
    private EditorWebViewAbstract webView;
    /**
     * A new latch is made on every getContent call. onGetHtmlResponse counts down whichever latch
     * is current.
     */
    private CountDownLatch contentLatch;
    private String content = "";
    /**
     * A new latch is made on every link-button press. It is counted down when the page returns
     * getSelectedText.
     */
    private CountDownLatch selectedTextLatch;
    private String selectedText = "";
    /**
     * Written into the page's field hint only in onDomLoaded, so it must be set before the page
     * loads.
     */
    private String contentPlaceholder = "";
    // bit mask of the visible format bar buttons, all enabled by default
    private int enabledButtons = 127;

    /**
     * Keys are the tag strings the page reports in onSelectionStyleChanged, except the link
     * button, which uses the literal "link". Every button, hidden or not, goes into this map.
     */
    private final Map<String, ToggleButton> formatButtons = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_simple_editor, container, false);

        webView = (EditorWebViewAbstract) rootView.findViewById(R.id.editor_input);

        // fire a command to refresh this view's logical viewport dimensions when its physical dimensions change
        webView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                webView.post(new JsExecRunnable(webView,
                        "ZSSEditor.refreshVisibleViewportSize();"));
            }
        });

        // let the hosting activity apply the format bar buttons it wants
        ((EditorActivity) getActivity()).applyFormatterButtons();

        // The activity's applyFormatterButtons call above sets enabledButtons from the intent. It
        // must run before setupFormatBarButtonMap, the only place the mask hides buttons. The cast
        // fails if the host is not an EditorActivity.
        initJsEditor();

        // if there is a saved instance state bundle, set the EditText to its value
        if (savedInstanceState != null) {
            // This only stores the text. onDomLoaded pushes it into the page, so restoring it
            // before the page loads is enough.
            setContent(savedInstanceState.getCharSequence("content"));
        }

        setupFormatBarButtonMap(rootView);

        return rootView;
    }

    /**
     * Mask bits: bold 1, italic 2, strikethrough 4, unordered list 8, ordered list 0x10,
     * blockquote 0x20, link 0x40. For example, mask 3 shows only bold and italic. Hidden buttons
     * still get listeners and are still enabled and dimmed by updateFormatBarEnabledState.
     */
    private void setupFormatBarButtonMap(View rootView) {
        ToggleButton boldButton = (ToggleButton) rootView.findViewById(R.id.format_bar_button_bold);
        formatButtons.put(getString(R.string.format_bar_tag_bold), boldButton);
        if ((enabledButtons & 1) == 0) {
            boldButton.setVisibility(View.GONE);
        }

        ToggleButton italicButton = (ToggleButton) rootView.findViewById(R.id.format_bar_button_italic);
        formatButtons.put(getString(R.string.format_bar_tag_italic), italicButton);
        if ((enabledButtons & 2) == 0) {
            italicButton.setVisibility(View.GONE);
        }

        ToggleButton strikethroughButton = (ToggleButton) rootView.findViewById(R.id.format_bar_button_strikethrough);
        formatButtons.put(getString(R.string.format_bar_tag_strikethrough), strikethroughButton);
        if ((enabledButtons & 4) == 0) {
            strikethroughButton.setVisibility(View.GONE);
        }

        ToggleButton blockquoteButton = (ToggleButton) rootView.findViewById(R.id.format_bar_button_quote);
        formatButtons.put(getString(R.string.format_bar_tag_blockquote), blockquoteButton);
        // Blockquote sits between the list buttons here but uses the highest format bit, 0x20.
        if ((enabledButtons & 0x20) == 0) {
            blockquoteButton.setVisibility(View.GONE);
        }

        ToggleButton listButton = (ToggleButton) rootView.findViewById(R.id.format_bar_button_ul);
        formatButtons.put(getString(R.string.format_bar_tag_unorderedList), listButton);
        if ((enabledButtons & 8) == 0) {
            listButton.setVisibility(View.GONE);
        }

        // This variable holds the ordered-list button, controlled by bit 0x10.
        ToggleButton orderedListButton = (ToggleButton) rootView.findViewById(R.id.format_bar_button_ol);
        formatButtons.put(getString(R.string.format_bar_tag_orderedList), orderedListButton);
        if ((enabledButtons & 0x10) == 0) {
            orderedListButton.setVisibility(View.GONE);
        }

        ToggleButton linkButton = (ToggleButton) rootView.findViewById(R.id.format_bar_button_link);
        formatButtons.put("link", linkButton);
        if ((enabledButtons & 0x40) == 0) {
            linkButton.setVisibility(View.GONE);
        }

        // set the format bar button click listeners
        for (ToggleButton button : formatButtons.values()) {
            button.setOnClickListener(this);
        }

        // Only a mask of exactly 0 hides the whole bar. A mask such as 128 hides every button but
        // leaves the bar itself visible.
        if (enabledButtons == 0) {
            rootView.findViewById(R.id.format_bar).setVisibility(View.GONE);
        }

    }

    /**
     * The content is HTML-escaped before it goes inside a single-quoted JS string. This replaces
     * the field's whole HTML.
     */
    private void updateVisualEditorFields() {
        webView.execJavaScriptFromString("ZSSEditor.getField('zss_field_content').setHTML('"
                + Utils.escapeHtml(content) + "');");
    }

    @Override
    public CharSequence getTitle() {
        return ""; // no title
    }

    /**
     * Blocks the caller for up to one second while it waits for the page's callback. Calling on
     * the UI thread is only logged, not prevented. Not attached: returns an empty string.
     */
    @Override
    public CharSequence getContent() {
        if (!isAdded()) {
            return "";
        }

        if (Looper.myLooper() == Looper.getMainLooper()) {
            AppLog.log(AppLog.LogCategory.EDITOR, "getContent() called from UI thread");
        }

        contentLatch = new CountDownLatch(1);
        getActivity().runOnUiThread(new JsExecRunnable(webView,
                "ZSSEditor.getField('zss_field_content').getHTMLForCallback();"));

        // wait until the latch is counted down in onGetHtmlResponse before returning the content
        try {
            // The result of await is ignored. On timeout, the last value stored in content is
            // returned.
            contentLatch.await(1, TimeUnit.SECONDS); // time out after 1 seconds
        } catch (InterruptedException e) {
            AppLog.log(AppLog.LogCategory.EDITOR, e);
            // make sure to mark the thread as interrupted
            Thread.currentThread().interrupt();
        }

        return HtmlUtils.htmlToSpanned(
                StringUtils.unescapeHtml(content));
    }

    @Override
    public Spanned getSpannedContent() {
        return null; // not supported
    }

    @SuppressLint("AddJavascriptInterface")
    protected void initJsEditor() {
        if (isAdded()) {
            String editorHtml = Utils.getHtmlFromFile(getActivity(), "simple_html_editor.html");

            webView.addJavascriptInterface(new JsCallbackReceiver(this), "nativeCallbackHandler");
            webView.loadDataWithBaseURL("file:///android_asset/", editorHtml, "text/html", "utf-8", "");
        }
    }

    // only supports text for now
    @Override
    public void appendMediaFile(final MediaFile mediaFile, final String imageUrl) {
    }

    @Override
    public void appendGallery(Gallery gallery) {
    }

    /**
     * Captures the view and the script so that the call can be posted and run later on the UI
     * thread.
     */
    private static class JsExecRunnable implements Runnable {
        private final EditorWebViewAbstract editor;
        private final String script;

        JsExecRunnable(EditorWebViewAbstract editor, String script) {
            this.editor = editor;
            this.script = script;
        }

        @Override
        public void run() {
            editor.execJavaScriptFromString(script);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1: create a link, 2: update a tapped link
        if (requestCode == 1 || requestCode == 2) {
            if (resultCode == 3) {
                webView.execJavaScriptFromString("ZSSEditor.unlink();");

                return;
            }

            if (data == null) {
                return;
            }

            Bundle extras = data.getExtras();

            if (extras == null) {
                return;
            }

            String url = extras.getString("linkURL");
            String anchor = extras.getString("linkText");

            // An empty or missing link text falls back to the URL, so the link shows its address.
            if (anchor == null || anchor.equals("")) {
                anchor = url;
            }

            String jsCommand = "ZSSEditor.";
            if (requestCode == 1) {
                jsCommand += "insertLink";
            } else {
                jsCommand += "updateLink";
            }

            webView.execJavaScriptFromString(jsCommand + "('" +
                    Utils.escapeHtml(url) + "', '" + Utils.escapeHtml(anchor) + "');");
        }
    }

    /**
     * Any ClassCastException from the superclass attach is swallowed, so attaching to an activity
     * of another type carries on.
     */
    @Override
    public void onAttach(Activity activity) {
        try {
            super.onAttach(activity);
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.format_bar_button_link) {
            // the link button opens the link dialog instead of toggling a format
            ToggleButton linkButton = (ToggleButton) v;

            // The checked state after the tap decides the action. Unchecked removes the link under
            // the selection; checked opens the link dialog.
            if (!linkButton.isChecked()) {
                webView.execJavaScriptFromString("ZSSEditor.unlink();");
            } else {
                // link button will be in "selected" state, force it back to unchecked
                linkButton.setChecked(false);

                DialogFragment linkDialog = new LinkDialogFragment();
                // important for result to be returned to this fragment
                linkDialog.setTargetFragment(this, 1);

                Bundle bundle = new Bundle();

                // Waits up to one second for the page's selected text. If none arrives, the dialog
                // opens without prefilled link text.
                selectedTextLatch = new CountDownLatch(1);
                webView.execJavaScriptFromString("ZSSEditor.execFunctionForResult('getSelectedText');");
                try {
                    if (selectedTextLatch.await(1, TimeUnit.SECONDS)) {
                        bundle.putString("linkText", selectedText);
                    }
                } catch (InterruptedException e) {
                    AppLog.log(AppLog.LogCategory.EDITOR, "Failed to obtain selected text from JS editor.");
                }

                linkDialog.setArguments(bundle);

                linkDialog.show(getFragmentManager(), "LinkDialogFragment");
            }
        } else if (v instanceof ToggleButton) {
            // font style button was clicked by user
            onFormattingButtonClicked((ToggleButton) v);
        }
    }

    /**
     * The button's view tag names the JS command. For example, tag "italic" runs
     * ZSSEditor.setItalic().
     */
    private void onFormattingButtonClicked(ToggleButton button) {
        // extract tag from the button
        String tag = button.getTag().toString();

        // update the JS editor state
        String jsCommand = "ZSSEditor.set" + StringUtils.capitalize(tag) + "();";

        webView.execJavaScriptFromString(jsCommand);
    }

    /**
     * Runs once the page's DOM exists. Content and placeholder stored before this point reach the
     * page here.
     */
    @Override
    public void onDomLoaded() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // initialize the field to be multi-line
                webView.execJavaScriptFromString("ZSSEditor.getField('zss_field_content').setMultiline('true');");
                webView.execJavaScriptFromString("ZSSEditor.getField('zss_field_content').setPlaceholderText('"
                        + contentPlaceholder + "');");
                updateVisualEditorFields();
            }
        });
    }

    @Override
    public void onGetHtmlResponse(Map<String, String> idHtmlMap) {
        // Responses are routed by the "function" key. An empty value is ignored.
        String function = idHtmlMap.get("function");
        if (function.isEmpty()) {
            return;
        }

        switch (function) {
            case "getHTMLForCallback":
                String fieldId = idHtmlMap.get("id");
                String fieldContent = idHtmlMap.get("contents");

                if (fieldId.isEmpty()) {
                    return;
                }

                // Only zss_field_content updates content. A response for another field leaves a
                // waiting getContent to time out.
                switch (fieldId) {
                    case "zss_field_content":
                        // Stored before the countdown, so a thread woken by the latch sees the new
                        // value.
                        content = fieldContent;
                        contentLatch.countDown();
                }
                break;
            case "getSelectedText":
                selectedText = idHtmlMap.get("result");
                selectedTextLatch.countDown();
                break;
        }
    }

    @Override
    public void onSelectionStyleChanged(Map<String, Boolean> changeMap) {
        // Keys that match no format button are ignored.
        final Map<String, Boolean> finalChangeMap = changeMap;
        webView.post(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<String, Boolean> changeItem : finalChangeMap.entrySet()) {
                    ToggleButton button = formatButtons.get(changeItem.getKey());
                    if (button != null) {
                        button.setChecked(changeItem.getValue());
                    }
                }
            }
        });
    }

    @Override
    // not supported in the simple editor
    public void onMediaTapped(String id, String url, String meta, String type) {
    }

    /**
     * Re-enables every format button when the selection is in the content field. Nothing in this
     * class disables them again.
     */
    @Override
    public void onSelectionChanged(Map<String, String> stringMap) {
        final String id = stringMap.get("id");
        webView.post(new Runnable() {
            @Override
            public void run() {
                if (id.isEmpty()) {
                    return;
                }

                switch (id) {
                    case "zss_field_content":
                        updateFormatBarEnabledState(true);
                        break;
                }
            }
        });
    }

    // called when a link was tapped in order to edit it
    @Override
    public void onLinkTapped(String url, String title) {
        DialogFragment linkDialog = new LinkDialogFragment();
        // important for result to be returned to this fragment
        linkDialog.setTargetFragment(this, 2);

        // include the selected link text in the arguments
        Bundle bundle = new Bundle();
        bundle.putString("linkURL", url);
        bundle.putString("linkText", title);
        linkDialog.setArguments(bundle);
        linkDialog.show(getFragmentManager(), "LinkDialogFragment");
    }

    @Override
    public void setContent(CharSequence text) {
        if (text != null) {
            content = text.toString();
        } else {
            content = "";
        }
    }

    @Override
    public void setTitle(CharSequence text) {
        // not supported
    }

    @Override
    public void setContentPlaceholder(CharSequence hintText) {
        // A null hint falls back to the default hint resource. That lookup needs the fragment to
        // be attached.
        if (hintText != null) {
            contentPlaceholder = hintText.toString();
        } else {
            contentPlaceholder = getString(R.string.text_editor_input_hint);
        }
    }

    @Override
    public void setTitlePlaceholder(CharSequence hintText) {
        // not supported
    }

    @Override
    public boolean hasFailedMediaUploads() {
        return false; // not supported
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // This goes through getContent, so saving state can block for up to one second.
        getContent();
        outState.putCharSequence("content", content);
    }

    // enables or disables all format bar buttons, dimming them when disabled
    void updateFormatBarEnabledState(boolean enabled) {
        float alpha = enabled ? 1 : 0.5f;

        for (ToggleButton button : formatButtons.values()) {
            button.setEnabled(enabled);
            button.setAlpha(alpha);
        }
    }

    /**
     * Read only in setupFormatBarButtonMap. Call it before onCreateView reaches that method,
     * because later changes do not show or hide buttons.
     */
    public void setEnabledButtons(int enabledButtonsMask) {
        enabledButtons = enabledButtonsMask;
    }


}
