/*
 * Shows the band setup instructions page in a WebView, loading the URL held in a string resource.
 * A valid URL shows the loading indicator until the WebViewClient reports the page finished; an
 * invalid one shows an error dialog instead. The back key steps back through the WebView's history
 * before it closes the screen.
 */
package com.velnevio.ringmd.screens.device;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.FontManager;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

public class BandSetupInstructionsActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_static_page);

        setHomeEnabled(true);

        webView = (WebView) findViewById(R.id.webview);

        setTitle(R.string.setup_intructions);

        FontManager.INSTANCE.applyFontToToolbar(toolbar, "OpenSans-Regular.ttf");

        final String url = getString(R.string.band_how_to_prod);

        if (URLUtil.isValidUrl(url)) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setDefaultFontSize(10);

            // Hides the loading indicator on every page finish, including pages reached through
            // links.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    hideLoading();
                }
            });
            showLoading();
            webView.loadUrl(url);
        } else {
            showErrorDialog(getString(R.string.prompt_error),
                    getString(R.string.error_invalid_url), true);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Back is consumed here: it goes back one page while the WebView has history and finishes
        // otherwise, so it never reaches super.
        if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    protected boolean shouldResumeCall() {
        return false;
    }
}
