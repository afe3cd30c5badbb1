/*
 * Shows the user-protocol page: the layout is inflated once, a string resource is rendered as HTML
 * into a text view, and the back button pops the shared fragment back stack through the
 * FragmentSwitcher singleton.
 */
package com.tencent.could.huiyansdk.fragments;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.could.huiyansdk.R;
import com.tencent.could.huiyansdk.manager.FragmentSwitcher;

public class ProtocolFragment extends AuthBaseFragment {

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // rootView is kept across onCreateView calls, so inflation, listener wiring and HTML
        // rendering happen only on the first call, and later calls reuse the same view tree.
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.txy_huiyan_fragment_protocol_show, viewGroup, false);
            rootView.findViewById(R.id.txy_protocol_show_back).setOnClickListener(ProtocolFragment::goBack);
            TextView protocolText = rootView.findViewById(R.id.txy_protocol_context_text1);
            String value = getResources().getString(R.string.txy_users_protocol_content1);
            // The overload with FROM_HTML_MODE_LEGACY exists only from API 24 (N); older devices
            // fall back to the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                protocolText.setText(Html.fromHtml(value, Html.FROM_HTML_MODE_LEGACY));
            } else {
                protocolText.setText(Html.fromHtml(value));
            }
        }
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    /**
     * Pops only when more than one entry is on the back stack, so the bottom entry is never popped
     * here; it does nothing while the switcher has no manager.
     */
    public static void goBack(View view) {
        FragmentSwitcher fragmentSwitcher = FragmentSwitcher.SingletonHolder.instance;
        if (fragmentSwitcher.fragmentManager != null && fragmentSwitcher.fragmentManager.getBackStackEntryCount() > 1) {
            fragmentSwitcher.fragmentManager.popBackStack();
        }
    }

}
