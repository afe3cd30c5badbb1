/*
 * Base class for the app's activities. onCreate inflates the subclass's view binding, registers
 * the activity with ActivityCollector, styles the status bar and resolves the view model from the
 * first generic argument. Only then does it call the subclass hooks initData and setListener, and
 * finally it locks the screen to portrait. The class also offers helpers for preferences and
 * navigation, and an inner OnCallback. Every OnCallback created in one activity shares a single
 * loading popup and turns request events into that popup, toasts or a confirm dialog.
 */
package com.veldador.chexinmeng.base;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.blankj.utilcode.util.BarUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.veldador.chexinmeng.R;
import com.veldador.chexinmeng.utils.ActivityCollector;
import com.veldador.chexinmeng.utils.NetWorkUtils;
import com.veldador.chexinmeng.utils.StatusBarUtils;
import com.google.gson.JsonSyntaxException;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

public abstract class BaseActivity<VM extends BaseViewModel, VB extends ViewBinding> extends AppCompatActivity {

    /**
     * This stays null until createViewModel runs in onCreate, so subclasses can use it from
     * initData onward.
     */
    public VM mViewModel;

    /**
     * It is created lazily by whichever OnCallback method runs first and then reused for the life
     * of the activity.
     */
    private LoadingPopupView mLoadingPopupView;

    public VB binding;

    /**
     * Subclasses assign this when they have a pull-to-refresh view, and onCompleted stops its
     * spinner. If it is left null, that step is skipped.
     */
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * 初始化数据
     */
    protected abstract void initData(Bundle savedInstanceState);

    /**
     * 设置监听
     */
    protected abstract void setListener();

    protected abstract VB getViewBinding();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding has to exist before setContentView can take its root view.
        binding = getViewBinding();
        setContentView(binding.getRoot());
        ActivityCollector.addActivity(this);

        initStatusBar();

        // This runs before initData so that subclass setup code can already use mViewModel.
        createViewModel();
        initData(savedInstanceState);
        setListener();

        //禁止横竖屏切换
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    public void createViewModel() {
        if (mViewModel == null) {
            // The generic superclass of the concrete class gives the type arguments. For example,
            // WelcomeActivity extends BaseActivity<NormalViewModel, …>, so index 0 gives
            // NormalViewModel. For a class that extends a non-generic subclass, the superclass is
            // a plain Class, and the plain BaseViewModel is used instead.
            Type type = getClass().getGenericSuperclass();
            Class modelClass;
            if (type instanceof ParameterizedType) {
                modelClass = (Class) ((ParameterizedType) type).getActualTypeArguments()[0];
            } else {
                modelClass = BaseViewModel.class;
            }
            // The view model is scoped to this activity, so the provider returns the same instance
            // each time it is asked.
            mViewModel = (VM) ViewModelProviders.of(this).get(modelClass);
        }
    }

    /**
     * 清除通知
     */
    public void clearAllNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

    //设置全屏
    public void setFullScreen() {
        BarUtils.setStatusBarVisibility(this, false);
    }

    /**
     * 状态栏初始化
     */
    protected void initStatusBar() {
        StatusBarUtils.setCommonUI(this, true);
    }

    /**
     * 获取UI内容
     */
    public String getStringByUI(View view) {
        // EditText is a subclass of TextView, and both branches return trimmed text. Any other
        // view, or null, returns an empty string.
        if (view instanceof EditText) {
            return ((EditText) view).getText().toString().trim();
        } else if (view instanceof TextView) {
            return ((TextView) view).getText().toString().trim();
        }
        return "";
    }

    /**
     * 获取用户信息
     */
    protected String getUserInfo(String key) {
        return SPUtils.getInstance().getString(key);
    }

    /**
     * 设置用户信息
     */
    protected void setUserInfo(String key, String value) {
        SPUtils.getInstance().put(key, value);
    }

    protected void setUserInfo(String key, int value) {
        SPUtils.getInstance().put(key, value);
    }

    /**
     * 获取第一次登录的状态
     */
    protected boolean isFirstLogin() {
        // Defaults to true when the key is absent, so a fresh install counts as a first login.
        return SPUtils.getInstance().getBoolean("isFirst", true);
    }

    /**
     * 设置第一次登录的状态
     */
    protected void setFirstLogin(boolean isFlag) {
        SPUtils.getInstance().put("isFirst", isFlag);
    }

    protected int getUserGender() {
        // When no gender was ever stored, this returns the library's default int.
        return SPUtils.getInstance().getInt("gender");
    }

    protected void setUserInfo(String key, boolean value) {
        SPUtils.getInstance().put(key, value);
    }

    /**
     * 页面跳转
     */
    public void skipIntent(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }


    /**
     * 页面跳转，不带参数
     */
    public void skipIntent(Class<?> cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    /**
     * 跳转界面不带参数返回
     */
    public void skipIntentForResult(Class<?> cls, int requestCode) {
        Intent intent = new Intent(this, cls);
        startActivityForResult(intent, requestCode);
    }

    /**
     * 跳转界面带参数返回
     *
     * @param cls 目标类
     */
    public void skipIntentForResult(Class<?> cls, Bundle bundle, int requestCode) {
        Intent intent = new Intent(this, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This pairs with addActivity in onCreate, so the collector holds only activities that
        // have not been destroyed.
        ActivityCollector.removeActivity(this);
    }

    public Context getContext() {
        return this;
    }

    /**
     * The class is inner, not static, so every callback reaches the activity's shared
     * mLoadingPopupView and mSwipeRefreshLayout.
     */
    public abstract class OnCallback<T> implements Resource.OnHandleCallback<T> {
        //请求网络开始
        @Override
        public void onLoading(String msg) {
            // The popup is built only once, so later calls show the message from the first build.
            // Back can dismiss it, but an outside tap cannot.
            if (mLoadingPopupView == null) {
                mLoadingPopupView = new XPopup.Builder(BaseActivity.this.getContext())
                        .dismissOnBackPressed(true)
                        .dismissOnTouchOutside(false)
                        .asLoading(msg);
            }

            if (!mLoadingPopupView.isShow()) {
                mLoadingPopupView.show();
            }
        }

        //自定义异常处理，这里根据不同的异常类型提示
        @Override
        public void onError(Throwable throwable) {

            // Connectivity is checked first, so with no network every exception produces the same
            // network message.
            if (!NetWorkUtils.isNetworkConnected(getContext())) {
                ToastUtils.showShort(getString(R.string.network_error));
                return;
            }
            if (throwable instanceof ConnectException) {
                ToastUtils.showShort(getString(R.string.server_error));
            } else if (throwable instanceof SocketTimeoutException) {
                ToastUtils.showShort(getString(R.string.server_timeout));
            } else if (throwable instanceof JsonSyntaxException) {
                ToastUtils.showShort(getString(R.string.json_error));
            } else {
                ToastUtils.showShort(getString(R.string.empty_error));
            }
        }


        @Override
        public void onFailure(String code, String msg) {
            // Only the code "1052" opens a confirm dialog that cannot be dismissed. Confirming
            // clears every stored preference and finishes every collected activity. All other
            // codes just toast msg.
            if (code.equals("1052")) {
                new XPopup.Builder(getContext())
                        .dismissOnBackPressed(false)
                        .dismissOnTouchOutside(false)
                        .asConfirm("", msg, "", getString(R.string.sure),
                                new OnConfirmListener() {
                                    @Override
                                    public void onConfirm() {
                                        SPUtils.getInstance().clear();
                                        ActivityCollector.finishAll();
                                    }
                                }, null, true)
                        .show();
            } else {
                ToastUtils.showShort(msg);
            }
        }

        @Override
        public void onCompleted() {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            // Dismisses the popup only while it is showing, whether it came from onLoading or
            // onProgress.
            if (mLoadingPopupView != null) {
                if (mLoadingPopupView.isShow()) {
                    mLoadingPopupView.dismiss();
                }
            }
        }

        @Override
        public void onProgress(int progress, long total) {
            // For example, progress 42 gives the title "42%"; total is not used.
            String msg = progress + "%";
            if (mLoadingPopupView == null) {
                // The first progress call only builds the popup and does not show it. Later calls
                // update the title only while some other call has it on screen.
                mLoadingPopupView = new XPopup.Builder(BaseActivity.this.getContext())
                        .dismissOnBackPressed(true)
                        .dismissOnTouchOutside(true)
                        .asLoading(msg);
            } else {
                if (mLoadingPopupView.isShow()) {
                    mLoadingPopupView.setTitle(msg);
                }
            }
        }
    }
}
