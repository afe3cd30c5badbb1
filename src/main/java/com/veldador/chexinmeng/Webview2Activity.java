/*
 * Shows a web page in a WebView and links it to native face verification. Page scripts call toFace
 * or showTitle through the interface registered as "webView". toFace either opens FaceActivity for
 * a result or, once permissions are granted, starts the DYRZ face check with this activity as the
 * callback. Both paths end by calling the page's faceVerifyCallback. Meanwhile the WebViewClient,
 * onResume and the offline panel switch the screen between the page and an offline view, driven by
 * connection state and the isError flag.
 */
package com.veldador.chexinmeng;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.blankj.utilcode.util.ToastUtils;
import com.garlator.dyrz.DYRZResult;
import com.garlator.dyrz.DYRZResultBean;
import com.garlator.dyrz.DYRZSDK;
import com.veldador.chexinmeng.base.BaseActivity;
import com.veldador.chexinmeng.base.BaseFragment;
import com.veldador.chexinmeng.base.NormalViewModel;
import com.veldador.chexinmeng.databinding.ActivityWebviewBinding;
import com.veldador.chexinmeng.utils.NetWorkUtils;
import com.veldador.chexinmeng.utils.StatusBarUtils;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.permissionx.guolindev.PermissionX;

import java.util.UUID;

public class Webview2Activity extends BaseActivity<NormalViewModel, ActivityWebviewBinding> implements DYRZResult {

    /**
     * Extra key that skipTo writes and initData reads; initData expects it to be present.
     */
    public static final String URL = "url";
    /**
     * Compared against the error description in onReceivedError; only this exact text switches to
     * the offline panel, and other load errors are just logged.
     */
    public static final String DISCONNECT_ERROR = "net::ERR_INTERNET_DISCONNECTED";
    /**
     * These keys name the extras sent to FaceActivity and read back from its result in
     * onActivityResult.
     */
    public static final String ACTION_VALUE = "actionValue";
    public static final String CARD = "card";
    public static final String MSG_BEAN = "msgBean";
    public static final String NAME = "name";
    public static final String USER_ID = "userId";

    private String mUrl;
    private WebView mWebView;
    private LoadingPopupView mLoadingPopupView;
    /**
     * Set by onReceivedTitle when a title contains "Gateway", and read in onPageFinished to force
     * the offline panel.
     */
    private boolean isError;

    private static final String TAG = "WebviewActivity";



    /**
     * Both overloads only package the URL under URL and let the base class start this activity
     * with it.
     */
    public static void skipTo(BaseActivity baseActivity, String url) {
        Bundle bundle = new Bundle();
        bundle.putString(URL, url);
        baseActivity.skipIntent(Webview2Activity.class,bundle);
    }

    public static void skipTo(BaseFragment baseFragment, String url) {
        Bundle bundle = new Bundle();
        bundle.putString(URL, url);
        baseFragment.skipIntent(Webview2Activity.class,bundle);
    }

    /**
     * Called from page JavaScript off the UI thread, so the UI work is posted with runOnUiThread.
     * The arguments are saved to fields first so that dyrzResultCallBack can later echo them back
     * to the page.
     */
    @JavascriptInterface
    public void toFace(String actionValue,String userId,String name,String code){
        Log.d(TAG, "toFace: "+actionValue+"--"+userId+"--"+name+"--"+code);
        this.mActionValue = actionValue;
        this.mUserId = userId;
        this.mName = name;
        this.mCard = code;
        runOnUiThread(() -> {
            // For example, toFace("a","u","","123") has an empty name, so FaceActivity is opened
            // with the four extras, and its answer arrives in onActivityResult under REQUEST_FACE.
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(code)) {
                    Bundle bundle = new Bundle();
                    bundle.putString(ACTION_VALUE, actionValue);
                    bundle.putString(USER_ID, userId);
                    bundle.putString(NAME, name);
                    bundle.putString(CARD, code);
                    skipIntentForResult(FaceActivity.class, bundle, REQUEST_FACE);
            } else {
                PermissionX.init(this)
                        .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                        .onExplainRequestReason((scope, deniedList) -> {
                            scope.showRequestReasonDialog(deniedList, "正常使用应用需要相机权限与存储权限，请同意权限申请", getString(R.string.button_sure));
                        })
                        .onForwardToSettings((scope, deniedList) -> {
                            scope.showForwardToSettingsDialog(deniedList, "您需要去应用程序设置当中手动开启相机权限与存储权限", getString(R.string.button_sure));
                        })
                        .request((allGranted, grantedList, deniedList) -> {
                            // The SDK starts only when camera and both storage permissions are
                            // granted. It reads the fields just stored and the per-instance
                            // transaction_id.
                            if (allGranted) {
                                DYRZSDK.getInstance(mAppId, mAppKey, mBuild)
                                        .faceBusinessFKAuth(this, this.mName, this.mCard, this.transaction_id, this);
                            } else {
                                ToastUtils.showShort(getString(R.string.no_permission));
                            }
                        });
            }
        });
    }

    /**
     * These hold the arguments of the latest toFace call; a later call overwrites them before any
     * earlier SDK result arrives.
     */
    private String mActionValue;
    private String mUserId;
    private String mName;
    private String mCard;
    /**
     * Also called from onPageStarted, which is already on the UI thread, so the visibility change
     * runs right away there.
     */
    @JavascriptInterface
    public void showTitle(boolean isShow){
        Log.d(TAG, "showTitle: "+isShow);
        runOnUiThread(()->binding.titlebar.cslTitlebar.setVisibility(isShow?View.VISIBLE:View.GONE));
    }

    /**
     * Request codes that onActivityResult uses to tell results apart.
     */
    public static final int REQUEST_PAY = 1;
    public static final int REQUEST_FACE = 2;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful payment result closes this page.
        if (requestCode == REQUEST_PAY && resultCode == RESULT_OK) finish();
        if (requestCode == REQUEST_FACE && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            // The extras are placed inside double-quoted JS arguments. For example, values a, 1,
            // u, n, c produce faceVerifyCallback("a","1","u","n","c").
            String js = "faceVerifyCallback(\"" + bundle.getString(ACTION_VALUE) +
                    "\",\"" + bundle.getString("result") +
                    "\",\"" + bundle.getString(USER_ID) +
                    "\",\"" + bundle.getString(NAME)+
                    "\",\"" + bundle.getString(CARD) + "\")";
            Log.d(TAG, "evaluateJavascript:     "+js);
            mWebView.evaluateJavascript(js, value -> Log.d(TAG, "onReceiveValue: "+value));
        }
    }

    @Override
    protected void initStatusBar() {
        super.initStatusBar();
        StatusBarUtils.setTranslucentStatus(this);
        StatusBarUtils.setCommonUI(this,true);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // The WebView is configured before loadUrl so the JS interface and clients are already in
        // place for the first load.
        mUrl = getIntent().getExtras().getString(URL);
        mWebView = binding.webview;
        initWebView();
        mWebView.loadUrl(mUrl);
    }

    public void showGuide() {
        Intent intent = new Intent(this,GuideActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    @Override
    protected void setListener() {
        // 后退事件
        binding.titlebar.ivLayoutTitleBack.setOnClickListener(v -> {
            // The title-bar back button walks the WebView history first and closes the activity
            // only when no history is left.
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
        });

        // Tapping the offline panel retries through checkNet.
        binding.offline.cslOffline.setOnClickListener(v -> checkNet());
    }

    private void initWebView() {
        // 设置透明
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        WebSettings webSettings = mWebView.getSettings();
        // 支持js
        webSettings.setJavaScriptEnabled(true);
        //支持js调用android方法
        mWebView.addJavascriptInterface(this, "webView");

        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);

        // 是否允许缩放
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        // Images are blocked here and unblocked again later in this method, so they end up
        // allowed.
        webSettings.setBlockNetworkImage(true);
        // 可以读取文件
        webSettings.setAllowFileAccess(true);
        webSettings.setSaveFormData(true);
        // 设置地理位置
        webSettings.setGeolocationEnabled(true);
        // 支持dom storage
        webSettings.setDomStorageEnabled(true);
        //允许js自动打开窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // The later call replaces the previous one, so SINGLE_COLUMN is the layout in effect.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // 设置编码
        webSettings.setDefaultTextEncodingName("utf-8");


        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                Log.d(TAG, "shouldOverrideUrlLoading: "+url);
                if (url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } else if (url.startsWith("http:") || url.startsWith("https:")) {
                    // Another site opens in the browser, away from the page's `webView` interface
                    Uri start = Uri.parse(mUrl), target = Uri.parse(url);
                    if (TextUtils.equals(start.getScheme(), target.getScheme())
                            && TextUtils.equals(start.getAuthority(), target.getAuthority())) {
                        webView.loadUrl(url);
                    } else {
                        startActivity(new Intent(Intent.ACTION_VIEW, target).addCategory(Intent.CATEGORY_BROWSABLE));
                    }
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a disconnected network shows the offline panel; onPageFinished may later
                // change it again.
                if (DISCONNECT_ERROR.equals(error.getDescription())) showNet(false);
                Log.d(TAG, "onReceivedError: "+error.getDescription());
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "onPageStarted: "+url);
                // Each new page makes the title bar visible again, so a page's showTitle(false)
                // lasts only until the next navigation.
                showTitle(true);
                binding.pgbWeb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "onPageFinished: "+url);
                binding.pgbWeb.setVisibility(View.GONE);
                // Dismisses the popup that showLoading may have opened.
                if (mLoadingPopupView!=null&&mLoadingPopupView.isShow()) mLoadingPopupView.dismiss();
                // A "Gateway" title forces the offline panel even when the network is up.
                // Otherwise the panel follows the current connection state.
                if (isError) {
                    showNet(false);
                } else {
                    showNet(NetWorkUtils.isNetworkConnected(getContext()));
                }
            }

        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.d(TAG, "onReceivedTitle: ==========" + title);
                // Titles beginning with http are skipped, leaving both isError and the title bar
                // unchanged.
                if (title.startsWith("http")) return;
                if (title.contains("Gateway")) {
                    isError = true;
                } else {
                    isError = false;
                }
                binding.titlebar.tvLayoutTitle.setText(title);
                super.onReceivedTitle(view, title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                binding.pgbWeb.setProgress(newProgress);
            }
        });

        // Above API 21, pages served over https may not load http sub-resources.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        mWebView.getSettings().setBlockNetworkImage(false);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are enabled only for this WebView instance.
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the activity, for example from network settings, retries the load if the
        // offline panel is showing.
        checkNet();
    }

    public void checkNet() {
        // Acts only while the offline panel is visible. The reload ends in onPageFinished, which
        // decides again which view to show.
        if (binding.offline.cslOffline.getVisibility() == View.VISIBLE) {
            if (NetWorkUtils.isNetworkConnected(this)) {
                mWebView.reload();
            } else {
                ToastUtils.showShort("请检查网络设置");
            }
        }
    }

    /**
     * Exactly one of the WebView and the offline panel is visible after each call.
     */
    public void showNet(boolean isNet) {
        mWebView.setVisibility(isNet?View.VISIBLE:View.GONE);
        binding.offline.cslOffline.setVisibility(isNet?View.GONE:View.VISIBLE);
    }

    public void showLoading() {
        // The popup is built once and reused, and show is skipped while it is already on screen.
        if (mLoadingPopupView == null) {
            mLoadingPopupView = new XPopup.Builder(getContext())
                    .dismissOnBackPressed(true)
                    .dismissOnTouchOutside(true)
                    .asLoading();
        }
        if (!mLoadingPopupView.isShow()) mLoadingPopupView.show();
    }

    @Override
    protected ActivityWebviewBinding getViewBinding() {
        return ActivityWebviewBinding.inflate(getLayoutInflater());
    }


    // 设置可以按下返回键后退回滚
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key steps back through page history before falling through to the
        // default behaviour, which leaves the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            //goBack()表示返回WebView的上一页面
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        if (mWebView != null) {
            // The WebView is cleared and destroyed before the base class is torn down.
            mWebView.loadUrl(null);
            mWebView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void dyrzResultCallBack(DYRZResultBean dyrzResultBean) {
        String code = dyrzResultBean.getCode();
        String msg = dyrzResultBean.getMsg();
        // Only code "0" counts as success, and then the result argument is the fixed "1". Any
        // other code sends no callback to the page, so it receives no answer.
        if (code.equals("0")) {
            String js = "faceVerifyCallback(\"" + mActionValue + "\",\"1\",\"" + mUserId + "\",\"" + mName + "\",\"" + mCard + "\")";
            Log.d(TAG, "evaluateJavascript:     "+js);
            mWebView.evaluateJavascript(js, value -> Log.d(TAG, "onReceiveValue: "+value));
        }
    }

    /**
     * These settings are passed to DYRZSDK.getInstance on each permitted toFace call.
     */
    private final String mAppId = "YOUR_APP_ID";
    private final String mAppKey = "YOUR_APP_KEY";
    private Integer mBuild = DYRZSDK.BUILD_RELEASE;
    /**
     * Generated once per activity instance with an "app" prefix, so repeated face checks in the
     * same screen share this ID.
     */
    private String transaction_id = "app" + UUID.randomUUID().toString();
}
