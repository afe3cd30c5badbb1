package com.veldador.chexinmeng.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * The base for fragments, with the same page jump as BaseActivity.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * 页面跳转
     */
    public void skipIntent(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(requireContext(), cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }
}
