/*
 * Binds the eight views of the activity_movie_detail layout, including a WebView and an
 * AppCompatButton, to final non-null fields. inflate expands the layout and passes the root to
 * bind, which finds each view by id in field order. bind builds the instance only when every view
 * is present; otherwise it throws a NullPointerException naming the first absent id.
 */
package com.velvolin.iptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvolin.iptv.R;

public final class ActivityMovieDetailBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView backdrop;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final AppCompatButton btnPlay;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView plot;

  @NonNull
  public final TextView title;

  /**
   * Found and required like any other view; bind only locates it and loads nothing into it.
   */
  @NonNull
  public final WebView trailer;

  /**
   * Private, so every instance comes from bind with all eight views already verified non-null.
   */
  private ActivityMovieDetailBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView backdrop,
      @NonNull ImageView btnBack, @NonNull AppCompatButton btnPlay, @NonNull ProgressBar loading,
      @NonNull TextView meta, @NonNull TextView plot, @NonNull TextView title,
      @NonNull WebView trailer) {
    this.rootView = rootView;
    this.backdrop = backdrop;
    this.btnBack = btnBack;
    this.btnPlay = btnPlay;
    this.loading = loading;
    this.meta = meta;
    this.plot = plot;
    this.title = title;
    this.trailer = trailer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMovieDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMovieDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and attaches separately, so the result is always the
    // layout's root. parent must be non-null when attachToParent is true, because addView is
    // called on it without a check.
    View root = inflater.inflate(R.layout.activity_movie_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMovieDetailBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block; id then names the view that was not found.
    int id;
    missingId: {
      // Checked in field order: with both backdrop and trailer absent, the error names backdrop.
      id = R.id.backdrop;
      ImageView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.btn_back;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_play;
      AppCompatButton btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.plot;
      TextView plot = ViewBindings.findChildViewById(rootView, id);
      if (plot == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.trailer;
      WebView trailer = ViewBindings.findChildViewById(rootView, id);
      if (trailer == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only after all eight lookups pass. A root of another
      // type therefore throws ClassCastException instead of the missing-view error.
      return new ActivityMovieDetailBinding((ConstraintLayout) rootView, backdrop, btnBack, btnPlay,
          loading, meta, plot, title, trailer);
    }
    // Resolves the id to its resource name, so the message shows, for example, the trailer id by
    // name rather than as an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
