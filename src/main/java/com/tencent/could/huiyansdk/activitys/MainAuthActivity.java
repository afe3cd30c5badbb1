/*
 * Hosts the authentication flow. It hands its fragment manager to the shared FragmentSwitcher and
 * shows AuthStartFragment. Back presses are routed to the current fragment, and HuiYanAuthApi is
 * marked finished on finish or destroy.
 */
package com.tencent.could.huiyansdk.activitys;

import android.os.Bundle;

import com.tencent.could.huiyansdk.R;
import com.tencent.could.huiyansdk.api.HuiYanAuthApi;
import com.tencent.could.huiyansdk.fragments.AuthBaseFragment;
import com.tencent.could.huiyansdk.fragments.AuthStartFragment;
import com.tencent.could.huiyansdk.manager.FragmentSwitcher;

public class MainAuthActivity
        extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.txy_huiyan_activity_main_auth);

        // The manager must be set before replaceFragment runs, because the switcher works through
        // it; onDestroy clears it again.
        FragmentSwitcher.SingletonHolder.instance.fragmentManager = getSupportFragmentManager();
        FragmentSwitcher.SingletonHolder.instance.replaceFragment(new AuthStartFragment());
    }

    @Override
    public void finish() { HuiYanAuthApi.getInstance().finished = true;super.finish(); }

    @Override
    public void onBackPressed() {
        FragmentSwitcher switcher = FragmentSwitcher.SingletonHolder.instance;
        if (switcher.fragmentManager != null) {
            AuthBaseFragment
                    currentFragment =
                    switcher.getCurrentFragment();
            if (currentFragment != null) { currentFragment.onBackPressed(); }
            // The current fragment is notified first; with at most one back-stack entry left the
            // activity finishes instead of popping that entry.
            if (switcher.fragmentManager.getBackStackEntryCount() <= 1) { finish(); }
            else { switcher.fragmentManager.popBackStack(); }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HuiYanAuthApi.getInstance().finished = true;
        FragmentSwitcher switcher = FragmentSwitcher.SingletonHolder.instance;
        // Clearing these shared references keeps the singleton from holding on to this destroyed
        // activity's manager and transaction.
        if (switcher.transaction != null) { switcher.transaction = null; }
        if (switcher.fragmentManager != null) { switcher.fragmentManager = null; }
    }
}
