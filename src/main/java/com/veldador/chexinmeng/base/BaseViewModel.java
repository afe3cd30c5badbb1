package com.veldador.chexinmeng.base;

import androidx.lifecycle.ViewModel;

/**
 * The common view model type of BaseActivity and BaseDialogFragment. It is also the fallback
 * model when a screen's type arguments can't be read.
 */
public class BaseViewModel extends ViewModel {
}
