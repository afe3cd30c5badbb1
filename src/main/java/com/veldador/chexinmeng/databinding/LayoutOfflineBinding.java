/*
 * Binds the layout_offline layout: the root ConstraintLayout, stored both as rootView and as
 * cslOffline, plus one image view and one text view. It can be used on its own through inflate.
 * ActivityWebviewBinding instead calls bind on a view that is already inflated.
 */
package com.veldador.chexinmeng.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.veldador.chexinmeng.R;

public final class LayoutOfflineBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout cslOffline;

  @NonNull
  public final ImageView ivOffline;

  @NonNull
  public final TextView tvOffline;

  private LayoutOfflineBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout cslOffline, @NonNull ImageView ivOffline,
      @NonNull TextView tvOffline) {
    this.rootView = rootView;
    this.cslOffline = cslOffline;
    this.ivOffline = ivOffline;
    this.tvOffline = tvOffline;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutOfflineBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutOfflineBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null, since addView is called on it without a
    // check.
    View root = inflater.inflate(R.layout.layout_offline, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutOfflineBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first view that is missing.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root of the wrong type fails with ClassCastException
      // before missing IDs are checked. id is not yet set at this point, but each break below
      // assigns it first.
      ConstraintLayout cslOffline = (ConstraintLayout) rootView;

      id = R.id.iv_offline;
      ImageView ivOffline = rootView.findViewById(id);
      if (ivOffline == null) {
        break missingId;
      }

      // Reached only when iv_offline was found, so at most one missing ID is ever reported.
      id = R.id.tv_offline;
      TextView tvOffline = rootView.findViewById(id);
      if (tvOffline == null) {
        break missingId;
      }

      return new LayoutOfflineBinding((ConstraintLayout) rootView, cslOffline, ivOffline, tvOffline);
    }
    // The message carries the resolved resource name of the missing ID rather than its number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
