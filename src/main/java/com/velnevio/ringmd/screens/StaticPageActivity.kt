/*
 * Shows a web page whose title and URL come from the X_PAGE_TITLE and X_PAGE_URL intent extras.
 * The page loads only when URLUtil accepts the URL, and a loading indicator stays up until the
 * WebViewClient reports that the page has finished. Otherwise an error dialog appears instead. The
 * back key walks the WebView history before it closes the screen.
 */
package com.velnevio.ringmd.screens

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.URLUtil
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import app.ViewIds
import app.util.FontManager
import com.velnevio.ringmd.evideodoc.R
import com.velnevio.ringmd.screens.base.BaseActivity

class StaticPageActivity : BaseActivity() {

    private val webview by lazy { findViewById<WebView>(ViewIds.webview) }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_static_page)
        setHomeEnabled(true)
        title = intent.getStringExtra("X_PAGE_TITLE")
        FontManager.applyFontToToolbar(toolbar, "OpenSans-Regular.ttf")

        val pageUrl = intent.getStringExtra("X_PAGE_URL")

        if (URLUtil.isValidUrl(pageUrl)) {
            val webSettings: WebSettings = webview!!.settings
            webSettings.javaScriptEnabled = true
            // Setting a WebViewClient keeps link navigation inside this WebView and supplies the
            // onPageFinished hook that removes the loader.
            webview!!.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    hideLoading()
                }
            }

            showLoading()
            webview!!.loadUrl(pageUrl)
        } else {
            showErrorDialog(getString(R.string.prompt_error), getString(R.string.error_invalid_url), true)
        }

    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            // Back returns to the previous page while history exists and finishes the activity
            // only from the first page; in both cases the key is consumed.
            if (webview!!.canGoBack()) {
                webview!!.goBack()
            } else {
                finish()
            }
            return true
        }

        return super.onKeyDown(keyCode, event)
    }
}
