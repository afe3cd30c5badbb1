/*
 * Wraps the activity_face layout in a holder with a final, typed reference to each of its fourteen
 * looked-up child views plus the root, so callers read fields instead of searching the view tree.
 * Both inflate overloads end in bind. bind resolves every child by ID in a fixed order and then
 * either builds the holder or throws an exception naming the first ID it could not find. Nothing
 * changes after construction, and getRoot returns the top-level ConstraintLayout for display.
 */
package com.veldador.chexinmeng.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.veldador.chexinmeng.R;

public final class ActivityFaceBinding implements ViewBinding {
  /**
   * Top-level view of the layout; it is kept private and reached only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btFace;

  @NonNull
  public final ConstraintLayout cslFace;

  @NonNull
  public final ConstraintLayout cslFaceCard;

  @NonNull
  public final ConstraintLayout cslFaceName;

  @NonNull
  public final EditText etFaceCard;

  @NonNull
  public final EditText etFaceName;

  @NonNull
  public final ImageView ivFaceBack;

  @NonNull
  public final ImageView ivFaceTopBg;

  @NonNull
  public final ImageView ivFaceTopBg2;

  @NonNull
  public final TextView textView;

  @NonNull
  public final TextView textView1;

  @NonNull
  public final TextView tvFaceCard;

  @NonNull
  public final TextView tvFaceName;

  @NonNull
  public final TextView tvFaceTitle;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private ActivityFaceBinding(@NonNull ConstraintLayout rootView, @NonNull Button btFace,
      @NonNull ConstraintLayout cslFace, @NonNull ConstraintLayout cslFaceCard,
      @NonNull ConstraintLayout cslFaceName, @NonNull EditText etFaceCard,
      @NonNull EditText etFaceName, @NonNull ImageView ivFaceBack, @NonNull ImageView ivFaceTopBg,
      @NonNull ImageView ivFaceTopBg2, @NonNull TextView textView, @NonNull TextView textView1,
      @NonNull TextView tvFaceCard, @NonNull TextView tvFaceName, @NonNull TextView tvFaceTitle) {
    this.rootView = rootView;
    this.btFace = btFace;
    this.cslFace = cslFace;
    this.cslFaceCard = cslFaceCard;
    this.cslFaceName = cslFaceName;
    this.etFaceCard = etFaceCard;
    this.etFaceName = etFaceName;
    this.ivFaceBack = ivFaceBack;
    this.ivFaceTopBg = ivFaceTopBg;
    this.ivFaceTopBg2 = ivFaceTopBg2;
    this.textView = textView;
    this.textView1 = textView1;
    this.tvFaceCard = tvFaceCard;
    this.tvFaceName = tvFaceName;
    this.tvFaceTitle = tvFaceTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ActivityFaceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater with attach set to false so that it supplies layout params
    // only. Attaching is then done by hand below, so when attachToParent is true the parent must
    // be non-null or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_face, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * findViewById searches the whole subtree under rootView, including rootView itself, and returns
   * the first match. rootView must be a ConstraintLayout or the cast in the return throws
   * ClassCastException.
   */
  @NonNull
  public static ActivityFaceBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first view that is missing.
    int id;
    // If bt_face and csl_face are both absent, the block exits at the first check with id still
    // holding bt_face, and csl_face is never looked up.
    missingId: {
      id = R.id.bt_face;
      Button btFace = rootView.findViewById(id);
      if (btFace == null) {
        break missingId;
      }

      id = R.id.csl_face;
      ConstraintLayout cslFace = rootView.findViewById(id);
      if (cslFace == null) {
        break missingId;
      }

      id = R.id.csl_face_card;
      ConstraintLayout cslFaceCard = rootView.findViewById(id);
      if (cslFaceCard == null) {
        break missingId;
      }

      id = R.id.csl_face_name;
      ConstraintLayout cslFaceName = rootView.findViewById(id);
      if (cslFaceName == null) {
        break missingId;
      }

      id = R.id.et_face_card;
      EditText etFaceCard = rootView.findViewById(id);
      if (etFaceCard == null) {
        break missingId;
      }

      id = R.id.et_face_name;
      EditText etFaceName = rootView.findViewById(id);
      if (etFaceName == null) {
        break missingId;
      }

      id = R.id.iv_face_back;
      ImageView ivFaceBack = rootView.findViewById(id);
      if (ivFaceBack == null) {
        break missingId;
      }

      id = R.id.iv_face_top_bg;
      ImageView ivFaceTopBg = rootView.findViewById(id);
      if (ivFaceTopBg == null) {
        break missingId;
      }

      id = R.id.iv_face_top_bg2;
      ImageView ivFaceTopBg2 = rootView.findViewById(id);
      if (ivFaceTopBg2 == null) {
        break missingId;
      }

      id = R.id.textView;
      TextView textView = rootView.findViewById(id);
      if (textView == null) {
        break missingId;
      }

      id = R.id.textView1;
      TextView textView1 = rootView.findViewById(id);
      if (textView1 == null) {
        break missingId;
      }

      id = R.id.tv_face_card;
      TextView tvFaceCard = rootView.findViewById(id);
      if (tvFaceCard == null) {
        break missingId;
      }

      id = R.id.tv_face_name;
      TextView tvFaceName = rootView.findViewById(id);
      if (tvFaceName == null) {
        break missingId;
      }

      id = R.id.tv_face_title;
      TextView tvFaceTitle = rootView.findViewById(id);
      if (tvFaceTitle == null) {
        break missingId;
      }

      // The cast runs only after every lookup succeeds, so a root of the wrong type surfaces here
      // rather than as a missing-ID error.
      return new ActivityFaceBinding((ConstraintLayout) rootView, btFace, cslFace, cslFaceCard,
          cslFaceName, etFaceCard, etFaceName, ivFaceBack, ivFaceTopBg, ivFaceTopBg2, textView,
          textView1, tvFaceCard, tvFaceName, tvFaceTitle);
    }
    // getResourceName turns the numeric id into its qualified resource name so the message is
    // readable. It throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
