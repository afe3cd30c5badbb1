/*
 * Shows a splash screen that waits one second and then either asks the user to accept the
 * registration agreement and privacy statement, or opens a web page and closes once acceptance has
 * been stored. The delay is an RxJava timer kept in a composite disposable so that onDestroy can
 * cancel it. The stored "showPrivacy" flag decides which branch showPrivacy takes. Accepting
 * writes the flag and calls showPrivacy again to reach the web-page branch.
 */
package com.veldador.chexinmeng;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.veldador.chexinmeng.base.BaseActivity;
import com.veldador.chexinmeng.base.NormalViewModel;
import com.veldador.chexinmeng.databinding.ActivityWelcomeBinding;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.impl.ConfirmPopupView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

public class WelcomeActivity extends BaseActivity<NormalViewModel, ActivityWelcomeBinding> {

    private CompositeDisposable mCompositeDisposable;

    @Override
    protected void initData(Bundle savedInstanceState) {
        // This runs after the base onCreate has already set up the status bar, so hiding the bar
        // here is the last change and takes effect.
        setFullScreen();

        mCompositeDisposable = new CompositeDisposable();
        // By default the timer emits on a background scheduler, so observeOn moves the callback to
        // the main thread before any popup is built.
        Disposable disposable = Observable.timer(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    showPrivacy();
                });
        // Keeping the subscription lets onDestroy cancel a tick that has not fired yet, so no
        // dialog is built for a finished activity.
        mCompositeDisposable.add(disposable);
    }

    @Override
    protected void setListener() {

    }

    public void showGuide() {
        skipIntent(GuideActivity.class);
    }

    public void showPrivacy() {
        // SPUtils returns false for a key that was never stored, so a first launch shows the
        // dialog.
        boolean privacyAgreed = SPUtils.getInstance().getBoolean("showPrivacy");
        if (!privacyAgreed) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append("请你务必审慎阅读、充分理解《本应用注册协议和隐私保护声明》，如你同意，请点击\"同意\"开始接受我们的服务");

            // Tapping the linked text opens the agreement page in the in-app web view. The
            // underline is switched off, so the link looks like plain text apart from its colour.
            ClickableSpan agreementSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Webview2Activity.skipTo(WelcomeActivity.this, "https://terms.example/contents");

                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            };

            // the clickable range covers the agreement title in brackets
            builder.setSpan(agreementSpan, 13, 29, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Back and outside taps are disabled, so the user has to pick a button. "同意" stores
            // the flag and re-enters showPrivacy, which now takes the else branch. "退出" finishes
            // the activity.
            ConfirmPopupView confirmPopupView = new XPopup.Builder(getContext())
                    .dismissOnBackPressed(false)
                    .dismissOnTouchOutside(false)
                    .asConfirm("用户协议和隐私政策", builder,
                            "退出", "同意", () -> {
                                SPUtils.getInstance().put("showPrivacy", true);
                                showPrivacy();
                            },
                            () -> {

                                finish();
                            }, false);
            confirmPopupView.getTitleTextView().setTextSize(16);

            TextView contentView = confirmPopupView.getContentTextView();
            contentView.setTextSize(14);
            // Without LinkMovementMethod the content view would not pass taps to the
            // ClickableSpan.
            contentView.setMovementMethod(LinkMovementMethod.getInstance());
            // The colour has zero alpha, so a tapped link leaves no visible highlight.
            contentView.setHighlightColor(Color.parseColor("#00FFFFFF"));
            confirmPopupView.show();
        } else {
            Webview2Activity.skipTo(this, "https://app.example:3000/");
            // Finishing after the launch means Back does not return to the splash screen.
            finish();
        }
    }

    @Override
    protected ActivityWelcomeBinding getViewBinding() {
        return ActivityWelcomeBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCompositeDisposable != null) {
            if (!mCompositeDisposable.isDisposed()) {
                // clear disposes the pending timer subscription while leaving the container
                // usable.
                mCompositeDisposable.clear();
            }
        }
    }
}
