/*
 * Modal error dialog with one OK button that dismisses it and reports errorCode and errorMessage
 * through EventReporter. Touching outside the dialog and the back key both leave it open, so OK is
 * the only way out. Callers fill errorMsgText and set the two fields before the user presses OK;
 * fields left unset report code 0 and a null message.
 */
package com.tencent.could.huiyansdk.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.tencent.could.component.common.eventreport.utils.EventReporter;
import com.tencent.could.huiyansdk.R;

public class ErrorInfoDialog extends Dialog {
    public TextView errorMsgText;
    public String errorMessage;
    public int errorCode;

    public ErrorInfoDialog(Context context, int themeResId) {
        super(context, themeResId);
        initLayout(context);
    }

    @SuppressLint("InflateParams")
    public final void initLayout(Context context) {
        // With a null context no layout is set, so errorMsgText stays null.
        if (context == null) {
            return;
        }

        // Inflated without a parent, so the root's layout parameters from the XML are not applied.
        View contentView = LayoutInflater.from(context).inflate(R.layout.txy_huiyan_dialog_error_info, null);

        setContentView(contentView);

        errorMsgText = contentView.findViewById(R.id.txy_error_msg_text);
        // The dialog's findViewById works here only because setContentView has already run.
        findViewById(R.id.txy_auth_dialog_ok_btn).setOnClickListener(v -> onOkClicked(v));

        setCanceledOnTouchOutside(false);
    }

    private void onOkClicked(View v) {
        dismiss();
        // The error is reported after the dialog is dismissed, once for each OK press.
        EventReporter.reportError(errorCode, errorMessage, true);
    }

    /* 屏蔽原生返回键 */
    @Override
    public void onBackPressed() { }

}
