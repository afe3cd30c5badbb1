// Stand-in for XPopup's OnConfirmListener (XPopup is not served): called when the confirm button is tapped.
package com.lxj.xpopup.interfaces;

public interface OnConfirmListener {
    void onConfirm();
}
