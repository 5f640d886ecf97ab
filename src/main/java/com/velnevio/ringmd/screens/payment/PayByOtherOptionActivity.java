/*
 * Loads a payment page, taken from the X_PAGE_URL intent extra, in a WebView with JavaScript
 * enabled, and reports the outcome back to the caller. A navigation to the API base URL's
 * /payments/ path ends the activity, with the success flag taken from the "success" query
 * parameter and the message from "message". A load error of the main page ends it as a failure.
 * The loading indicator shown before the first load is hidden each time a page finishes, and shown
 * again when the page navigates to a gateway URL that has a tran_type parameter.
 */
package com.velnevio.ringmd.screens.payment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import app.api.ApiEndpoints;

import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

public class PayByOtherOptionActivity extends BaseActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_by_other_option_activity);
        setHomeEnabled(true);
        setTitle(R.string.other_options_title);
        WebView webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            // A load error of the main page ends the activity with a failure result. The toast
            // appears only when there is a description.
            private void onLoadError(String description) {
                if (!TextUtils.isEmpty(description)) {
                    Toast.makeText(PayByOtherOptionActivity.this, description, Toast.LENGTH_LONG).show();
                }
                finishWithResult(false, description);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideLoading();
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-page errors end the activity; failed sub-resources such as images are
                // ignored.
                if (request.isForMainFrame()) {
                    onLoadError(error.getDescription().toString());
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // This overload and the request-based one below both go through handleUrl, so both
                // WebView callback forms behave the same.
                if (handleUrl(url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This older callback gives no frame information, so any error it reports ends the
                // activity.
                onLoadError(description);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (handleUrl(request.getUrl().toString())) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            private boolean handleUrl(String urlStr) {
                Uri uri = Uri.parse(urlStr);
                // With base URL B, "B/payments/x?success=true&message=m" finishes with success
                // true and message "m"; any other success value, or none, gives false.
                if (urlStr.startsWith(ApiEndpoints.getBaseUrl() + "/payments/")) {

                    boolean success = "true".equals(uri.getQueryParameter("success"));
                    String error = uri.getQueryParameter("message");
                    finishWithResult(success, error);
                    return true;

                } else if (uri.getHost() != null && uri.getHost().contains("sslcommerz")
                        && !TextUtils.isEmpty(uri.getQueryParameter("tran_type"))) {
                    // Payment gateway request: show the loading indicator again
                    showCancelableLoading(false);
                }
                // Returning false lets the WebView load the URL itself, gateway URLs included once
                // the indicator is shown.
                return false;
            }
        });

        showLoading();
        Intent intent = getIntent();
        webView.loadUrl(intent.getStringExtra("X_PAGE_URL"));
    }

    private void finishWithResult(boolean success, String errorMsg) {
        Intent intent = new Intent();
        intent.putExtra("com.velnevio.ringmd.ACTION_SUCCESS", success);
        intent.putExtra("X_ERROR_MESSAGE", errorMsg);
        // The result code is always RESULT_OK; callers must read the ACTION_SUCCESS extra to tell
        // success from failure.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
