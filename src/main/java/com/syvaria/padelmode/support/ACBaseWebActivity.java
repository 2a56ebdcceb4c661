package com.syvaria.padelmode.support;

import android.webkit.WebView;

/**
 * A screen that shows an asset page in a WebView, with WebAppInterface bound as "Android" so the
 * page's script can call the app.
 */
public class ACBaseWebActivity extends ACBaseActivity implements WebAppInterfaceDelegate {

    public boolean reloadOnResume = false;
    protected WebView webView = null;

    public void setupWebview(String page) {
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);

        WebAppInterface webInterface = new WebAppInterface(this);
        webInterface.parentActivity = this;
        webInterface.delegate = this;
        // The page's script reaches WebAppInterface as the global object Android.
        webView.addJavascriptInterface(webInterface, "Android");

        setContentView(webView);
        webView.loadUrl("file:///android_asset/" + page);
    }

    public void callJavaScript(String script) {
        // Runs the script in the loaded page. setupWebview must have run first, or webView is
        // null.
        webView.loadUrl("javascript:" + script);
    }
}
