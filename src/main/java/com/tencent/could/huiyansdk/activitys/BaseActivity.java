package com.tencent.could.huiyansdk.activitys;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.could.huiyansdk.R;

/**
 * Base of the face SDK's screens: an AppCompat activity with the SDK's own theme.
 */
public class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.txy_huiyan_theme);
        super.onCreate(savedInstanceState);
    }
}
