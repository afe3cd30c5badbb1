/*
 * Base class for the app's dialog fragments. It mirrors BaseActivity, with the setup done in
 * onCreateView. That setup inflates the binding, resolves a view model shared with the host
 * activity, runs initData and setListener, and registers the fragment with DialogCollector.
 * onDestroyView unregisters it. The subclass hook loadData runs only on the first onResume.
 * mContext is held between onAttach and onDetach for intents and messages. The inner OnCallback
 * drives a shared loading popup and turns errors into toasts or a dialog.
 */
package com.veldador.chexinmeng.base;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProviders;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.veldador.chexinmeng.R;
import com.veldador.chexinmeng.utils.ActivityCollector;
import com.veldador.chexinmeng.utils.DialogCollector;
import com.veldador.chexinmeng.utils.NetWorkUtils;
import com.google.gson.JsonSyntaxException;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.LoadingPopupView;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;

public abstract class BaseDialogFragment<VM extends BaseViewModel, VB extends ViewBinding> extends DialogFragment {


    //是否是第一次请求
    private boolean isFirst = true;

    /**
     * Because the view model comes from the activity's provider, it is the same instance the host
     * activity or other fragments get for the same class.
     */
    protected VM mViewModel;

    protected VB binding;

    /**
     * This is non-null only between onAttach and onDetach. The intent helpers and onError depend
     * on it.
     */
    protected Context mContext;

    /**
     * Subclasses may assign this; onCompleted stops its spinner when it is non-null.
     */
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    private LoadingPopupView mLoadingPopupView;

    /**
     * 初始化数据
     */
    protected abstract void initData(Bundle savedInstanceState);

    protected abstract void setListener();

    /**
     * 加载页面内容的请求接口
     */
    protected abstract void loadData();

    protected abstract VB getViewBinding();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // onCreateView runs after onAttach, so mContext is already set when initData runs.
        binding = getViewBinding();

        createViewModel();
        initData(savedInstanceState);
        setListener();

        // This pairs with removeDialog in onDestroyView, so the collector tracks fragments whose
        // views are alive.
        DialogCollector.addDialog(this);

        return binding.getRoot();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("fragment", "onResume: ------------" + this.getClass().getSimpleName());
        // The flag survives later resumes, so loadData runs once per fragment instance rather than
        // each time the dialog comes back to the foreground.
        if (isFirst) {
            loadData();
            isFirst = false;
        }


    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        super.show(manager, tag);

    }

    public void createViewModel() {
        if (mViewModel == null) {
            // This reads the subclass's first type argument, as in BaseActivity. It falls back to
            // BaseViewModel when the superclass is not parameterized.
            Type type = getClass().getGenericSuperclass();
            Class modelClass;
            if (type instanceof ParameterizedType) {
                modelClass = (Class) ((ParameterizedType) type).getActualTypeArguments()[0];
            } else {
                modelClass = BaseViewModel.class;
            }
            // The scope is getActivity(), not the fragment, so the model outlives the dialog and
            // is shared with the host.
            mViewModel = (VM) ViewModelProviders.of(getActivity()).get(modelClass);
        }
    }

    /**
     * 页面跳转，并传参数
     *
     * @param cls 目标类
     */
    public void skipIntent(Class<?> cls, Bundle bundle) {
        // The intent is built from mContext, so these helpers only work while the fragment is
        // attached.
        Intent intent = new Intent(mContext, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    /**
     * 跳转页面，不带参数
     */
    public void skipIntent(Class<?> cls) {
        Intent intent = new Intent(mContext, cls);
        startActivity(intent);
    }

    /**
     * 跳转界面不带参数返回
     */
    protected void skipIntentForResult(Class<?> cls, int requestCode) {
        Intent intent = new Intent(mContext, cls);
        startActivityForResult(intent, requestCode);
    }

    /**
     * 跳转界面带参数返回
     */
    protected void skipIntentForResult(Class<?> cls, Bundle bundle, int requestCode) {
        Intent intent = new Intent(mContext, cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);

    }

    /**
     * 获取用户信息
     */
    protected String getUserInfo(String key) {
        // Reads from the same default preferences file as BaseActivity, so values written in
        // either class are seen by both.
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

    protected void setUserInfo(String key, boolean value) {
        SPUtils.getInstance().put(key, value);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the context here means any callback that runs after detach will find mContext
        // null.
        mContext = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        DialogCollector.removeDialog(this);
    }

    public abstract class OnCallback<T> implements Resource.OnHandleCallback<T> {
        //请求网络开始
        @Override
        public void onLoading(String msg) {
            // The popup is built once with the first message and reused. Unlike the activity
            // version, an outside tap also dismisses it.
            if (mLoadingPopupView == null) {
                mLoadingPopupView = new XPopup.Builder(getContext())
                        .dismissOnBackPressed(true)
                        .dismissOnTouchOutside(true)
                        .asLoading(msg);
            }
            if (!mLoadingPopupView.isShow()) {
                mLoadingPopupView.show();
            }

        }

        //自定义异常处理，这里根据不同的异常类型提示
        @Override
        public void onError(Throwable throwable) {
            // Connectivity is tested before the exception type, so offline failures always show
            // the network message.
            if (!NetWorkUtils.isNetworkConnected(mContext)) {
                ToastUtils.showShort(mContext.getString(R.string.network_error));
                return;
            }
            if (throwable instanceof ConnectException) {
                ToastUtils.showShort(mContext.getString(R.string.server_error));
            } else if (throwable instanceof SocketTimeoutException) {
                ToastUtils.showShort(mContext.getString(R.string.server_timeout));
            } else if (throwable instanceof JsonSyntaxException) {
                ToastUtils.showShort(mContext.getString(R.string.json_error));
            } else {
                ToastUtils.showShort(mContext.getString(R.string.empty_error));
            }
        }


        @Override
        public void onFailure(String code, String msg) {
            // For "1052", the confirm dialog is shown and this fragment is dismissed right away.
            // Confirming clears all preferences and finishes every collected activity. Other codes
            // toast msg.
            if (code.equals("1052")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(msg)
                        .setPositiveButton(getString(R.string.button_sure), (dialog, which) -> {
                            SPUtils.getInstance().clear();
                            ActivityCollector.finishAll();
                        });
                builder.show();
                // Dismissing removes the fragment's view, which triggers onDestroyView and takes
                // it out of DialogCollector.
                dismiss();
            } else {
                ToastUtils.showShort(msg);
            }
        }

        @Override
        public void onCompleted() {
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            // A popup built by onProgress but never shown is left alone, because isShow is false.
            if (mLoadingPopupView != null) {
                if (mLoadingPopupView.isShow()) {
                    mLoadingPopupView.dismiss();
                }
            }
        }

        @Override
        public void onProgress(int progress, long total) {
            // For example, progress 75 becomes the title "75%"; total is ignored.
            String msg = progress + "%";
            if (mLoadingPopupView == null) {
                mLoadingPopupView = new XPopup.Builder(getContext())
                        .dismissOnBackPressed(true)
                        .dismissOnTouchOutside(true)
                        .asLoading(msg);
            } else {
                // The title changes only while the popup is visible, so progress that arrives
                // before onLoading is not displayed.
                if (mLoadingPopupView.isShow()) {
                    mLoadingPopupView.setTitle(msg);
                }
            }
        }
    }

}
