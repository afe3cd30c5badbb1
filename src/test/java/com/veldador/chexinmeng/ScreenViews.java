package com.veldador.chexinmeng;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Finds what the screens show: texts in a view tree, the latest popup, the latest toast. */
final class ScreenViews {
    private ScreenViews() {
    }

    /** The first TextView whose text is text, or starts with it when prefix is set. */
    static TextView findText(View view, String text, boolean prefix) {
        if (view instanceof TextView) {
            String shown = ((TextView) view).getText().toString();
            if (prefix ? shown.startsWith(text) : shown.equals(text)) return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text, prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    static Dialog shownDialog() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static void tap(Dialog dialog, String text) {
        findText(dialog.getWindow().getDecorView(), text, false).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** utilcodex shows a toast in its own view. */
    static String lastToast() {
        ShadowLooper.idleMainLooper();
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message))
                .getText().toString();
    }
}
