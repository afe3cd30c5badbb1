/*
 * Binds the activity_webview layout, whose offline and titlebar children are each wrapped in their
 * own nested binding rather than held as plain views. bind walks offline, pgb_web, titlebar and
 * webview in that order. A nested bind runs as soon as its container is found, so a view missing
 * inside an included layout is reported before the later top-level views are checked.
 */
package com.veldador.chexinmeng.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.veldador.chexinmeng.R;

public final class ActivityWebviewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Nested binding whose getRoot is the view with ID offline in this layout.
   */
  @NonNull
  public final LayoutOfflineBinding offline;

  @NonNull
  public final ProgressBar pgbWeb;

  @NonNull
  public final LayoutTitleBinding titlebar;

  @NonNull
  public final WebView webview;

  private ActivityWebviewBinding(@NonNull ConstraintLayout rootView,
      @NonNull LayoutOfflineBinding offline, @NonNull ProgressBar pgbWeb,
      @NonNull LayoutTitleBinding titlebar, @NonNull WebView webview) {
    this.rootView = rootView;
    this.offline = offline;
    this.pgbWeb = pgbWeb;
    this.titlebar = titlebar;
    this.webview = webview;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    View root = inflater.inflate(R.layout.activity_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebviewBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first view that is missing.
    int id;
    missingId: {
      id = R.id.offline;
      View offline = rootView.findViewById(id);
      if (offline == null) {
        break missingId;
      }
      // LayoutOfflineBinding.bind needs this view to be a ConstraintLayout holding iv_offline and
      // tv_offline. It throws its own exception otherwise, and that exception leaves this method
      // unchanged.
      LayoutOfflineBinding binding_offline = LayoutOfflineBinding.bind(offline);

      id = R.id.pgb_web;
      ProgressBar pgbWeb = rootView.findViewById(id);
      if (pgbWeb == null) {
        break missingId;
      }

      id = R.id.titlebar;
      View titlebar = rootView.findViewById(id);
      if (titlebar == null) {
        break missingId;
      }
      // Same delegation for the title bar: LayoutTitleBinding.bind requires iv_layout_title_back,
      // iv_layout_title_right and tv_layout_title inside this view.
      LayoutTitleBinding binding_titlebar = LayoutTitleBinding.bind(titlebar);

      id = R.id.webview;
      WebView webview = rootView.findViewById(id);
      if (webview == null) {
        break missingId;
      }

      return new ActivityWebviewBinding((ConstraintLayout) rootView, binding_offline, pgbWeb,
          binding_titlebar, webview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
