// Stand-in for XPopup's LoadingPopupView (XPopup is not served): a spinner with an optional title.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lxj.xpopup.core.BasePopupView;

public class LoadingPopupView extends BasePopupView {

    private final TextView titleView;

    public LoadingPopupView(Context context, boolean dismissOnBackPressed, boolean dismissOnTouchOutside,
                            CharSequence title) {
        super(context, dismissOnBackPressed, dismissOnTouchOutside);
        setGravity(Gravity.CENTER_HORIZONTAL);
        addView(new ProgressBar(context));
        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        addView(titleView);
        setTitle(title);
    }

    public LoadingPopupView setTitle(CharSequence title) {
        titleView.setText(title);
        gone(titleView, TextUtils.isEmpty(title));
        return this;
    }
}
