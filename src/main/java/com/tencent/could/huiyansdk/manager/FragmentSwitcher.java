/*
 * Process-wide singleton that swaps fragments in the txy_main_fragment container through a
 * FragmentManager that callers must assign first. replaceFragment records each swap on the back
 * stack, while replaceFragmentAllowingStateLoss skips the back stack and refuses to switch once
 * the auth API is marked finished. Every method does nothing, or returns null, while
 * fragmentManager is null.
 */
package com.tencent.could.huiyansdk.manager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tencent.could.huiyansdk.R;
import com.tencent.could.huiyansdk.api.HuiYanAuthApi;
import com.tencent.could.huiyansdk.fragments.AuthBaseFragment;
import com.tencent.could.huiyansdk.utils.AuthLogger;

public class FragmentSwitcher {

    public FragmentTransaction transaction;

    public FragmentManager fragmentManager;

    /**
     * The nested holder class creates the instance on first access to SingletonHolder.instance.
     */
    public static final class SingletonHolder {
        public static final FragmentSwitcher instance = new FragmentSwitcher();
    }

    public void replaceFragment(Fragment fragment) {
        if (fragmentManager != null) {
            transaction = fragmentManager.beginTransaction();
            // 移除当前的fragment，添加下一个fragment
            transaction.replace(R.id.txy_main_fragment, fragment).addToBackStack(null).commit();
        }
    }

    /**
     * Adds no back-stack entry, and commitAllowingStateLoss lets the commit go through even after
     * the activity state is saved, though the change may then be lost on restore.
     */
    public void replaceFragmentAllowingStateLoss(Fragment fragment) {
        if (fragmentManager != null) {
            boolean isFinished = HuiYanAuthApi.getInstance().finished;
            if (isFinished) {   //防止在退出后还在进行fragment切换动作
                AuthLogger.getInstance().warn("AuthFragmentManager", "Activity is exit, do can not change fragment");
                return;
            }
            transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.txy_main_fragment, fragment).commitAllowingStateLoss();
        }
    }

    public AuthBaseFragment getCurrentFragment() {
        if (fragmentManager == null) {
            return null;
        }
        // Returns null when the container is empty or holds a fragment that is not an
        // AuthBaseFragment.
        Fragment nowFragment = fragmentManager.findFragmentById(R.id.txy_main_fragment);
        if (nowFragment instanceof AuthBaseFragment) {
            return (AuthBaseFragment) nowFragment;
        }
        return null;
    }
}
