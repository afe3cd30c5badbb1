/*
 * Sets up the start page once, then hands each tap to the shared FragmentSwitcher: the protocol
 * link shows a new ProtocolFragment, and the start button a new TipsFragment, whose creation
 * starts the face check.
 */
package com.tencent.could.huiyansdk.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.could.huiyansdk.R;
import com.tencent.could.huiyansdk.manager.FragmentSwitcher;

/**
 * The start page: the protocol link opens ProtocolFragment, the start button the check page.
 */
public class AuthStartFragment extends AuthBaseFragment {

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflating only while rootView is null keeps one view and one set of listeners, however
        // often onCreateView is called.
        if (rootView == null) {
            rootView = layoutInflater.inflate(R.layout.txy_huiyan_fragment_auth_start, viewGroup, false);
            rootView.findViewById(R.id.txy_protocol_link).setOnClickListener(
                    v -> FragmentSwitcher.SingletonHolder.instance.replaceFragment(new ProtocolFragment()));
            rootView.findViewById(R.id.txy_start_auth_btn).setOnClickListener(
                    v -> FragmentSwitcher.SingletonHolder.instance.replaceFragment(new TipsFragment()));
        }
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }
}
