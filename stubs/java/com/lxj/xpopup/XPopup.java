// Stand-in for XPopup's builder entry (XPopup is not served): builds the confirm and loading popups.
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.impl.ConfirmPopupView;
import com.lxj.xpopup.impl.LoadingPopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

public class XPopup {

    /**
     * Keeps only the back-press and touch-outside flags, unlike XPopup's Builder, which carries
     * many more popup options (shadow, animation, auto-dismiss and others) that don't exist here.
     */
    public static class Builder {
        private final Context context;
        private boolean dismissOnBackPressed = true;
        private boolean dismissOnTouchOutside = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder dismissOnBackPressed(boolean dismiss) {
            dismissOnBackPressed = dismiss;
            return this;
        }

        public Builder dismissOnTouchOutside(boolean dismiss) {
            dismissOnTouchOutside = dismiss;
            return this;
        }

        public ConfirmPopupView asConfirm(CharSequence title, CharSequence content, CharSequence cancelText,
                                          CharSequence confirmText, OnConfirmListener confirmListener,
                                          OnCancelListener cancelListener, boolean isHideCancel) {
            return new ConfirmPopupView(context, dismissOnBackPressed, dismissOnTouchOutside, title, content,
                    cancelText, confirmText, confirmListener, cancelListener, isHideCancel);
        }

        public LoadingPopupView asLoading(CharSequence title) {
            return new LoadingPopupView(context, dismissOnBackPressed, dismissOnTouchOutside, title);
        }

        public LoadingPopupView asLoading() {
            return asLoading(null);
        }
    }
}
