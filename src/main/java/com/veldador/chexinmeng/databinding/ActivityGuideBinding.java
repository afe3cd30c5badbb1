/*
 * Binds the activity_guide layout: two buttons found by ID, plus the root itself, which also fills
 * the cslGuide field. The inflate overloads lead into bind, which either builds the holder or
 * throws an exception naming the first button it could not find.
 */
package com.veldador.chexinmeng.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.veldador.chexinmeng.R;

public final class ActivityGuideBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btNew;

  @NonNull
  public final Button btOk;

  @NonNull
  public final ConstraintLayout cslGuide;

  private ActivityGuideBinding(@NonNull ConstraintLayout rootView, @NonNull Button btNew,
      @NonNull Button btOk, @NonNull ConstraintLayout cslGuide) {
    this.rootView = rootView;
    this.btNew = btNew;
    this.btOk = btOk;
    this.cslGuide = cslGuide;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null, because addView is called on it directly.
    View root = inflater.inflate(R.layout.activity_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Only bt_new and bt_ok are looked up, in that order. A missing bt_new is reported even when
   * bt_ok is missing too.
   */
  @NonNull
  public static ActivityGuideBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first view that is missing.
    int id;
    missingId: {
      id = R.id.bt_new;
      Button btNew = rootView.findViewById(id);
      if (btNew == null) {
        break missingId;
      }

      id = R.id.bt_ok;
      Button btOk = rootView.findViewById(id);
      if (btOk == null) {
        break missingId;
      }

      // cslGuide is not searched for: it is the root cast, so it and getRoot return the same
      // object. A root that is not a ConstraintLayout fails here with ClassCastException.
      ConstraintLayout cslGuide = (ConstraintLayout) rootView;

      return new ActivityGuideBinding((ConstraintLayout) rootView, btNew, btOk, cslGuide);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
