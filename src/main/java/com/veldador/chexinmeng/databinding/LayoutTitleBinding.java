/*
 * Binds layout_title, a bar whose root ConstraintLayout is stored as cslTitlebar alongside two
 * image views and a title text view. ActivityWebviewBinding reaches it through bind on its
 * titlebar view, while inflate serves standalone use. Lookups run back image, right image, then
 * title text, and the first one missing is the one reported.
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

public final class LayoutTitleBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView, so changes made through either reference affect the one view.
   */
  @NonNull
  public final ConstraintLayout cslTitlebar;

  @NonNull
  public final ImageView ivLayoutTitleBack;

  @NonNull
  public final ImageView ivLayoutTitleRight;

  @NonNull
  public final TextView tvLayoutTitle;

  private LayoutTitleBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout cslTitlebar, @NonNull ImageView ivLayoutTitleBack,
      @NonNull ImageView ivLayoutTitleRight, @NonNull TextView tvLayoutTitle) {
    this.rootView = rootView;
    this.cslTitlebar = cslTitlebar;
    this.ivLayoutTitleBack = ivLayoutTitleBack;
    this.ivLayoutTitleRight = ivLayoutTitleRight;
    this.tvLayoutTitle = tvLayoutTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutTitleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutTitleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    View root = inflater.inflate(R.layout.layout_title, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutTitleBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first view that is missing.
    int id;
    missingId: {
      // The root is cast before any lookup, so a non-ConstraintLayout root throws
      // ClassCastException even when all three children exist.
      ConstraintLayout cslTitlebar = (ConstraintLayout) rootView;

      id = R.id.iv_layout_title_back;
      ImageView ivLayoutTitleBack = rootView.findViewById(id);
      if (ivLayoutTitleBack == null) {
        break missingId;
      }

      // If both image views are missing, only iv_layout_title_back is reported, because the block
      // has already exited.
      id = R.id.iv_layout_title_right;
      ImageView ivLayoutTitleRight = rootView.findViewById(id);
      if (ivLayoutTitleRight == null) {
        break missingId;
      }

      id = R.id.tv_layout_title;
      TextView tvLayoutTitle = rootView.findViewById(id);
      if (tvLayoutTitle == null) {
        break missingId;
      }

      return new LayoutTitleBinding((ConstraintLayout) rootView, cslTitlebar, ivLayoutTitleBack,
          ivLayoutTitleRight, tvLayoutTitle);
    }
    // getResourceName throws Resources.NotFoundException instead if the id is unknown to these
    // resources.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
