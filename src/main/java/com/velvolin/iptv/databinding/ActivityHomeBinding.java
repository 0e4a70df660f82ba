/*
 * Binds the home screen. HomeActivity inflates one of five layout variants (activity_home,
 * activity_home_cluster, _hero, _list, _backdrop) and binds each through bind(View), so this class
 * holds only what every variant declares. btn_support and btn_update exist in some variants only
 * and are therefore nullable; every other view is required. The tiles and header buttons are typed
 * as View so that a variant may use any clickable view for them.
 */
package com.velvolin.iptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvolin.iptv.R;

public final class ActivityHomeBinding implements ViewBinding {
  /** The variant's root view (a ViewGroup in every home layout). */
  @NonNull
  private final View rootView;

  @NonNull
  public final View btnGuide;

  @NonNull
  public final View btnSearch;

  @NonNull
  public final View btnSettings;

  /** Absent from the cluster and list variants. */
  @Nullable
  public final View btnSupport;

  /** Absent from the cluster and list variants. */
  @Nullable
  public final View btnUpdate;

  @NonNull
  public final TextView clock;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView expiry;

  @NonNull
  public final TextView footer;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView marquee;

  @NonNull
  public final View tileCatchup;

  @NonNull
  public final View tileLive;

  @NonNull
  public final View tileMovies;

  @NonNull
  public final View tileSeries;

  private ActivityHomeBinding(@NonNull View rootView, @NonNull View btnGuide,
      @NonNull View btnSearch, @NonNull View btnSettings, @Nullable View btnSupport,
      @Nullable View btnUpdate, @NonNull TextView clock, @NonNull TextView date,
      @NonNull TextView expiry, @NonNull TextView footer, @NonNull ImageView logo,
      @NonNull TextView marquee, @NonNull View tileCatchup, @NonNull View tileLive,
      @NonNull View tileMovies, @NonNull View tileSeries) {
    this.rootView = rootView;
    this.btnGuide = btnGuide;
    this.btnSearch = btnSearch;
    this.btnSettings = btnSettings;
    this.btnSupport = btnSupport;
    this.btnUpdate = btnUpdate;
    this.clock = clock;
    this.date = date;
    this.expiry = expiry;
    this.footer = footer;
    this.logo = logo;
    this.marquee = marquee;
    this.tileCatchup = tileCatchup;
    this.tileLive = tileLive;
    this.tileMovies = tileMovies;
    this.tileSeries = tileSeries;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /** Inflates the default (grid) variant; the other variants are inflated by the caller and bound. */
  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Each missing required view breaks out of the block; id then names the view that was not found.
    int id;
    missingId: {
      id = R.id.btn_guide;
      View btnGuide = ViewBindings.findChildViewById(rootView, id);
      if (btnGuide == null) {
        break missingId;
      }

      id = R.id.btn_search;
      View btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      View btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      // Optional: null in the variants that do not declare them.
      id = R.id.btn_support;
      View btnSupport = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btn_update;
      View btnUpdate = ViewBindings.findChildViewById(rootView, id);

      id = R.id.clock;
      TextView clock = ViewBindings.findChildViewById(rootView, id);
      if (clock == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.expiry;
      TextView expiry = ViewBindings.findChildViewById(rootView, id);
      if (expiry == null) {
        break missingId;
      }

      id = R.id.footer;
      TextView footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.marquee;
      TextView marquee = ViewBindings.findChildViewById(rootView, id);
      if (marquee == null) {
        break missingId;
      }

      id = R.id.tile_catchup;
      View tileCatchup = ViewBindings.findChildViewById(rootView, id);
      if (tileCatchup == null) {
        break missingId;
      }

      id = R.id.tile_live;
      View tileLive = ViewBindings.findChildViewById(rootView, id);
      if (tileLive == null) {
        break missingId;
      }

      id = R.id.tile_movies;
      View tileMovies = ViewBindings.findChildViewById(rootView, id);
      if (tileMovies == null) {
        break missingId;
      }

      id = R.id.tile_series;
      View tileSeries = ViewBindings.findChildViewById(rootView, id);
      if (tileSeries == null) {
        break missingId;
      }

      return new ActivityHomeBinding(rootView, btnGuide, btnSearch, btnSettings, btnSupport,
          btnUpdate, clock, date, expiry, footer, logo, marquee, tileCatchup, tileLive, tileMovies,
          tileSeries);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
