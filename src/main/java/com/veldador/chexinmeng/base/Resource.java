package com.veldador.chexinmeng.base;

/**
 * A request's result as the screens handle it.
 */
public class Resource<T> {

    /**
     * The steps of one request, as BaseActivity.OnCallback and BaseDialogFragment.OnCallback
     * handle them; the screen itself handles the data.
     */
    public interface OnHandleCallback<T> {
        void onLoading(String msg);

        void onError(Throwable throwable);

        void onFailure(String code, String msg);

        void onCompleted();

        void onProgress(int progress, long total);
    }
}
