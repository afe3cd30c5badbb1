/*
 * Collects the name and ID card number for a face verification, prefilled from the intent extras,
 * and runs it through DYRZSDK with this activity as the result callback. An empty field stops the
 * run with a toast. On code "0" it returns RESULT_OK with the action value, user id, the entered
 * name and card, and result "1"; any other code only shows the SDK's message and leaves the page
 * open.
 */
package com.veldador.chexinmeng;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.blankj.utilcode.util.ToastUtils;
import com.garlator.dyrz.DYRZResult;
import com.garlator.dyrz.DYRZResultBean;
import com.garlator.dyrz.DYRZSDK;
import com.veldador.chexinmeng.base.BaseActivity;
import com.veldador.chexinmeng.base.NormalViewModel;
import com.veldador.chexinmeng.databinding.ActivityFaceBinding;

import java.util.UUID;

/**
 * Asks for the name and ID card the page did not give, runs the face verification and hands the
 * result back to Webview2Activity.
 */
public class FaceActivity extends BaseActivity<NormalViewModel, ActivityFaceBinding> implements DYRZResult {

    private String mActionValue;
    private String mUserId;
    private String mName;
    private String mCard;

    @Override
    protected void initData(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The action value and user id are kept only to be echoed back in the result intent.
            mActionValue = extras.getString(Webview2Activity.ACTION_VALUE);
            mUserId = extras.getString(Webview2Activity.USER_ID);
            binding.etFaceName.setText(extras.getString(Webview2Activity.NAME));
            binding.etFaceCard.setText(extras.getString(Webview2Activity.CARD));
        }
    }

    @Override
    protected void setListener() {
        binding.ivFaceBack.setOnClickListener(v -> finish());
        binding.btFace.setOnClickListener(v -> {
            // Values are read at tap time, so any edits to the prefilled fields are what get
            // verified and returned.
            mName = getStringByUI(binding.etFaceName);
            mCard = getStringByUI(binding.etFaceCard);
            if (TextUtils.isEmpty(mName)) {
                ToastUtils.showShort("请输入姓名");
            } else if (TextUtils.isEmpty(mCard)) {
                ToastUtils.showShort("请输入身份证号");
            } else {
                // Each attempt gets a fresh id of "app" followed by a random UUID.
                DYRZSDK.getInstance(mAppId, mAppKey, mBuild)
                        .faceBusinessFKAuth(this, mName, mCard, "app" + UUID.randomUUID().toString(), this);
            }
        });
    }

    @Override
    public void dyrzResultCallBack(DYRZResultBean dyrzResultBean) {
        // With the literal first, a null code compares false and takes the toast branch.
        if ("0".equals(dyrzResultBean.getCode())) {
            Intent intent = new Intent();
            intent.putExtra(Webview2Activity.ACTION_VALUE, mActionValue);
            intent.putExtra("result", "1");
            intent.putExtra(Webview2Activity.USER_ID, mUserId);
            intent.putExtra(Webview2Activity.NAME, mName);
            intent.putExtra(Webview2Activity.CARD, mCard);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            ToastUtils.showShort(dyrzResultBean.getMsg());
        }
    }

    @Override
    protected ActivityFaceBinding getViewBinding() {
        return ActivityFaceBinding.inflate(getLayoutInflater());
    }

    private final String mAppId = "YOUR_APP_ID";
    private final String mAppKey = "YOUR_APP_KEY";
    private final Integer mBuild = DYRZSDK.BUILD_RELEASE;
}
