// Stand-in for XPopup's BasePopupView (XPopup is not served): a popup shown in a plain Dialog window.
package com.lxj.xpopup.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

public abstract class BasePopupView extends LinearLayout {

    private final boolean dismissOnBackPressed;
    private final boolean dismissOnTouchOutside;
    private Dialog dialog;

    protected BasePopupView(Context context, boolean dismissOnBackPressed, boolean dismissOnTouchOutside) {
        super(context);
        this.dismissOnBackPressed = dismissOnBackPressed;
        this.dismissOnTouchOutside = dismissOnTouchOutside;
        setOrientation(VERTICAL);
        int pad = dp(20);
        setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(10));
        setBackground(bg);
    }

    protected int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * The popup appears at once with no animation, unlike XPopup, which animates a popup in when
     * it is shown.
     */
    public BasePopupView show() {
        if (dialog == null) {
            dialog = new Dialog(getContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(this);
            Window window = dialog.getWindow();
            if (window != null) window.setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setCancelable(dismissOnBackPressed);
            dialog.setCanceledOnTouchOutside(dismissOnTouchOutside);
        }
        dialog.show();
        return this;
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    public boolean isShow() {
        return dialog != null && dialog.isShowing();
    }

    protected static void gone(View view, boolean gone) {
        view.setVisibility(gone ? GONE : VISIBLE);
    }
}
