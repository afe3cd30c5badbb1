/*
 * Shows a guide screen with no data to load; each of its two buttons closes it through close().
 */
package com.veldador.chexinmeng;

import android.os.Bundle;

import com.veldador.chexinmeng.base.BaseActivity;
import com.veldador.chexinmeng.base.NormalViewModel;
import com.veldador.chexinmeng.databinding.ActivityGuideBinding;

/**
 * The guide shown over the web app; either button closes it.
 */
public class GuideActivity extends BaseActivity<NormalViewModel, ActivityGuideBinding> {

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    protected void setListener() {
        binding.btNew.setOnClickListener(v -> close());
        binding.btOk.setOnClickListener(v -> close());
    }

    private void close() {
        finish();
        // Called right after finish, the zero enter and exit animations make the guide vanish
        // without a transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected ActivityGuideBinding getViewBinding() {
        return ActivityGuideBinding.inflate(getLayoutInflater());
    }
}
