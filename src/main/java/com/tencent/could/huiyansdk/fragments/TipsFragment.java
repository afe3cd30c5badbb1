/*
 * Runs the check page. On first creation it binds the tip texts and circle, blackens the
 * background for the dark style, registers itself as AuthStateManager's tipsCallback and starts
 * the check. Tips and style then arrive through showTips and updateTipsStyle, which post their
 * changes to the view's thread. Back press stops the check.
 */
package com.tencent.could.huiyansdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.could.huiyansdk.R;
import com.tencent.could.huiyansdk.api.HuiYanAuthApi;
import com.tencent.could.huiyansdk.enums.PageColorStyle;
import com.tencent.could.huiyansdk.callback.TipsCallback;
import com.tencent.could.huiyansdk.manager.AuthStateManager;

/**
 * The check page: starts the face engine and shows its tips, the extra tip and the circle colour.
 */
public class TipsFragment extends AuthBaseFragment implements TipsCallback {
    private TextView tipsText;
    private TextView extraTipsText;
    private View circle;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.txy_huiyan_fragment_tips, viewGroup, false);
            tipsText = rootView.findViewById(R.id.txy_tips_text);
            extraTipsText = rootView.findViewById(R.id.txy_extra_tips_text);
            circle = rootView.findViewById(R.id.txy_circle);
            // Dark pages get white tips from AuthEventListener, so the page turns black.
            if (HuiYanAuthApi.getInstance().getPageColorStyle() == PageColorStyle.Dark) {
                rootView.setBackgroundColor(getResources().getColor(R.color.txy_black));
            }
            AuthStateManager stateManager = AuthStateManager.getInstance();
            // tipsCallback is set before startCheck, so AuthStateManager.updateTipsStyle has a
            // target once the engine runs; while it is null that method drops the style.
            stateManager.tipsCallback = this;
            stateManager.startCheck(requireActivity());
        }
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    /** Shows a tip; may be called from the engine's thread. */
    public void showTips(String tips, int textColor) {
        // Posting to rootView applies the text on the UI thread whatever thread calls in, so
        // onCreateView must have run first.
        rootView.post(() -> {
            tipsText.setText(tips);
            tipsText.setTextColor(textColor);
        });
    }

    @Override
    public void updateTipsStyle(String extraTips, int textColor, int circleColor) {
        // The colours come already resolved to colour ints by AuthStateManager.updateTipsStyle,
        // not as resource ids.
        rootView.post(() -> {
            extraTipsText.setText(extraTips);
            extraTipsText.setTextColor(textColor);
            circle.setBackgroundColor(circleColor);
        });
    }

    @Override
    public void onBackPressed() {
        // stopCheck also clears liveTypeReceived, so a later startCheck begins from a clean flag.
        AuthStateManager.getInstance().stopCheck();
    }
}
