// Stand-in for XPopup's ConfirmPopupView (XPopup is not served): title, content, cancel and confirm buttons.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

public class ConfirmPopupView extends BasePopupView {

    private final TextView titleView;
    private final TextView contentView;

    public ConfirmPopupView(Context context, boolean dismissOnBackPressed, boolean dismissOnTouchOutside,
                            CharSequence title, CharSequence content, CharSequence cancelText,
                            CharSequence confirmText, OnConfirmListener confirmListener,
                            OnCancelListener cancelListener, boolean isHideCancel) {
        super(context, dismissOnBackPressed, dismissOnTouchOutside);
        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(title);
        gone(titleView, TextUtils.isEmpty(title));
        addView(titleView);

        contentView = new TextView(context);
        contentView.setTextColor(Color.DKGRAY);
        contentView.setPadding(0, dp(12), 0, dp(12));
        contentView.setText(content);
        addView(contentView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        TextView cancel = button(context, TextUtils.isEmpty(cancelText) ? "取消" : cancelText, Color.GRAY);
        gone(cancel, isHideCancel);
        cancel.setOnClickListener(v -> {
            dismiss();
            if (cancelListener != null) cancelListener.onCancel();
        });
        TextView confirm = button(context, TextUtils.isEmpty(confirmText) ? "确定" : confirmText, Color.BLUE);
        // Both buttons here always dismiss the popup before calling their listener, while XPopup
        // dismisses after a confirm tap only when the builder's autoDismiss option is on (it is on
        // by default).
        confirm.setOnClickListener(v -> {
            dismiss();
            if (confirmListener != null) confirmListener.onConfirm();
        });
        buttons.addView(cancel);
        buttons.addView(confirm);
        addView(buttons);
    }

    private TextView button(Context context, CharSequence text, int color) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(color);
        button.setPadding(dp(16), dp(8), dp(16), dp(8));
        return button;
    }

    public TextView getTitleTextView() {
        return titleView;
    }

    public TextView getContentTextView() {
        return contentView;
    }
}
