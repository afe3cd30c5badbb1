/*
 * Full-screen WebView that hosts the authentication page named by the "url" extra. onCreate
 * colours the status bar and enables JavaScript. It installs a client that shows a retry-or-cancel
 * dialog for main-frame load, HTTP and SSL errors and keeps same-origin links in the view, then
 * wires the bridge and action. Leaving through the dialog or the back key reports USER_CANCEL_AUTH
 * to DYRZInterface.callback and clears the shared state so another session can start. The
 * JavaScript interface is attached in onStart and removed in onStop.
 */
package com.alderel.dyrzsdk.web;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alderel.dyrzsdk.R;
import com.alderel.dyrzsdk.define.DYRZCode;
import com.alderel.dyrzsdk.define.DYRZConstants;

import java.util.Objects;

public class DYRZWebActivity extends Activity {
    public WebView webView;

    public DYRZWebAction action;
    public DYRZWebViewJavascriptBridge bridge;

    public static final int NO_ERROR = 0;

    /**
     * Non-cancelable, so the user must pick retry, which reloads the current page, or cancel,
     * which ends the session.
     */
    public final void showErrorDialog(String title, String error) {
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(error)
            .setPositiveButton("重试", (dialog, which) -> webView.reload())
            .setNegativeButton("取消", this::onCancel)
            .setCancelable(false)
            .show();
    }

    /**
     * finally guarantees clear() runs even if the caller's callback throws, so authing is reset
     * for the next startAuth.
     */
    public final void onCancel(DialogInterface dialog, int which) {
        finish();

        int code = DYRZCode.USER_CANCEL_AUTH.getRawValue();
        try {
            DYRZInterface.callback.onFailure(DYRZConstants.ERROR_DOMAIN, code, "用户取消");
        } finally {
            DYRZInterface.clear();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history; only with no history left does it close the screen
        // and report cancellation like onCancel.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();

            int code = DYRZCode.USER_CANCEL_AUTH.getRawValue();
            try {
                DYRZInterface.callback.onFailure(DYRZConstants.ERROR_DOMAIN, code, "用户取消");
            } finally {
                DYRZInterface.clear();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dyrzweb);

        Window window = getWindow();
        // setStatusBarColor only takes effect with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS set and
        // FLAG_TRANSLUCENT_STATUS cleared; parseColor throws on a string it cannot read.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(DYRZInterface.statusBarColor));

        webView = findViewById(R.id.webview);

        WebSettings webSettings = webView.getSettings();
        // No cache means every load goes to the network; JavaScript must be on for the bridge to
        // work.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Failures of sub-resources such as images or scripts are ignored; only the page
                // itself triggers the dialog.
                if (!request.isForMainFrame()) {
                    return;
                }

                String title = "加载失败";
                String message = "错误信息：" + error.getDescription() + "(" + error.getErrorCode() +
                    ")";
                showErrorDialog(title, message);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                if (!request.isForMainFrame()) {
                    return;
                }

                String title = "HTTP错误";
                // A 404 response, for example, shows the status code as (404).
                String message = "错误信息：HTTP状态码(" + errorResponse.getStatusCode() + ")";
                showErrorDialog(title, message);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                String title = "SSL错误";
                String message;
                // Expired, host-mismatch and untrusted certificates get fixed texts; any other
                // primary error shows its numeric code.
                switch (error.getPrimaryError()) {
                    case SslError.SSL_EXPIRED: {
                        message = "证书已过期";
                        break;
                    }
                    case SslError.SSL_IDMISMATCH: {
                        message = "证书域名不匹配";
                        break;
                    }
                    case SslError.SSL_UNTRUSTED: {
                        message = "证书不受信任";
                        break;
                    }
                    default: {
                        message = "错误信息：" + error.getPrimaryError();
                        break;
                    }
                }
                showErrorDialog(title, message);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                super.shouldOverrideUrlLoading(view, request);
                try {
                    String url = request.getUrl().toString();
                    // Only the start page's origin stays in this view, where the bridge answers
                    Uri start = Uri.parse(getIntent().getStringExtra("url"));
                    // Same origin means equal scheme and authority, and the authority includes the
                    // port, so an http link to the start host from an https start page goes to an
                    // external app. Returning true marks the URL as handled. Any exception, for
                    // example no app for the intent, returns false and lets the WebView load the
                    // URL itself.
                    if ((url.startsWith("http:") || url.startsWith("https:"))
                            && Objects.equals(start.getScheme(), request.getUrl().getScheme())
                            && Objects.equals(start.getAuthority(), request.getUrl().getAuthority())) {
                        view.loadUrl(url);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    return false;
                }
                return true;
            }
        });

        // The action holds only a weak reference to the bridge, so this activity's field is what
        // keeps it alive.
        bridge = new DYRZWebViewJavascriptBridge(webView);
        action = new DYRZWebAction(this, bridge);
        bridge.addJavascriptInterface(action);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // requireNonNull throws if the activity was launched without a "url" extra.
        webView.loadUrl(Objects.requireNonNull(url));
    }

    @Override
    public final void onStart() {
        super.onStart();
        bridge.addJavascriptInterface(action);
    }

    @Override
    public final void onStop() {
        super.onStop();
        bridge.removeInterface();
    }
}
