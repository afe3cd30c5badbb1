/*
 * Binds titlebar_transparent, which has the same shape as layout_title: a root ConstraintLayout
 * held twice, two image views and a text view. It looks them up under its own IDs, iv_back,
 * iv_right and tv_title. inflate builds the layout and calls bind; bind alone works on a view that
 * is already inflated.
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

public final class TitlebarTransparentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Same object as rootView; it is not looked up separately.
   */
  @NonNull
  public final ConstraintLayout cslTitlebar;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ImageView ivRight;

  @NonNull
  public final TextView tvTitle;

  private TitlebarTransparentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout cslTitlebar, @NonNull ImageView ivBack, @NonNull ImageView ivRight,
      @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.cslTitlebar = cslTitlebar;
    this.ivBack = ivBack;
    this.ivRight = ivRight;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TitlebarTransparentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TitlebarTransparentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    View root = inflater.inflate(R.layout.titlebar_transparent, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TitlebarTransparentBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first view that is missing.
    int id;
    missingId: {
      // The cast happens before the lookups, so a wrong root type fails with ClassCastException
      // rather than with a missing-ID message.
      ConstraintLayout cslTitlebar = (ConstraintLayout) rootView;

      id = R.id.iv_back;
      ImageView ivBack = rootView.findViewById(id);
      if (ivBack == null) {
        break missingId;
      }

      // Checked only after iv_back is found; the first missing view stops the search.
      id = R.id.iv_right;
      ImageView ivRight = rootView.findViewById(id);
      if (ivRight == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = rootView.findViewById(id);
      if (tvTitle == null) {
        break missingId;
      }

      return new TitlebarTransparentBinding((ConstraintLayout) rootView, cslTitlebar, ivBack,
          ivRight, tvTitle);
    }
    // The message names the resource of the first missing ID, for example tv_title when both image
    // views were found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
