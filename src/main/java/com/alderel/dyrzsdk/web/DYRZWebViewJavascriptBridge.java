package com.alderel.dyrzsdk.web;

import android.webkit.WebView;

import com.alderel.dyrzsdk.define.DYRZConstants;

import org.json.JSONObject;

import java.util.Map;

class DYRZWebViewJavascriptBridge {
    // the name the page reaches the action object under: window.dyrzsdk.nativeMethod(json)
    public static final String NAME = DYRZConstants.SCHEME;

    public final WebView webView;

    public DYRZWebViewJavascriptBridge(WebView webView) {
        this.webView = webView;
    }

    public final void addJavascriptInterface(Object action) {
        webView.addJavascriptInterface(action, NAME);
    }

    public final void removeInterface() {
        webView.removeJavascriptInterface(NAME);
    }

    public final void callJavascript(String callback, Map params) {
        String script = callback + "(" + new JSONObject(params).toString() + ")";
        // JavascriptInterface calls arrive off the UI thread; the WebView takes scripts on it only
        webView.post(() -> webView.evaluateJavascript(script, null));
    }
}
