package com.tencent.could.huiyansdk.callback;

/**
 * The check page: shows the extra tip and the circle colour the state manager picked.
 */
public interface TipsCallback {
    void updateTipsStyle(String extraTips, int textColor, int circleColor);
}
