/*
 * Holds a static list of dialog fragments that callers add and remove; remove drops the first
 * equal entry, so a dialog added twice needs two removes.
 */
package com.veldador.chexinmeng.utils;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog fragments whose views are showing.
 */
public class DialogCollector {

    private static final List<DialogFragment> dialogs = new ArrayList<>();

    public static void addDialog(DialogFragment dialog) {
        dialogs.add(dialog);
    }

    public static void removeDialog(DialogFragment dialog) {
        dialogs.remove(dialog);
    }
}
