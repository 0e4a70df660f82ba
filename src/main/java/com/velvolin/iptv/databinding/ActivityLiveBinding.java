/*
 * Binds the views of the activity_live layout to typed, final fields, so callers reach each one
 * without repeated lookups. Control runs in one direction: inflate expands the layout resource and
 * may attach it to a parent, then hands the root to bind. bind looks up every required view by id
 * in a fixed order. If all 52 are found, bind passes them with the root to the private
 * constructor. The first absent id stops the search and raises a NullPointerException naming that
 * id. Nothing changes after construction, so one instance stays tied to one inflated view tree.
 */
package com.velvolin.iptv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velvolin.iptv.R;

/**
 * Every public field is final and marked non-null, and instances come only from bind. A caller
 * holding a binding can therefore use any field without a null check.
 */
public final class ActivityLiveBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot. Its declared type matches the cast bind applies to
   * the inflated root, so a layout whose top view is not a ConstraintLayout fails there.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Declared as AppCompatButton, so the view with id btn_fix must be that class or a subclass.
   * bind assigns the lookup result to this type and would throw ClassCastException otherwise.
   */
  @NonNull
  public final AppCompatButton btnFix;

  @NonNull
  public final TextView btnFixEpg;

  @NonNull
  public final ProgressBar buffering;

  @NonNull
  public final TextView epgHeader;

  @NonNull
  public final EditText etSearch;

  @NonNull
  public final LinearLayout fsBottom;

  @NonNull
  public final ImageView fsFav;

  @NonNull
  public final TextView fsGLeft;

  @NonNull
  public final TextView fsGLive;

  @NonNull
  public final TextView fsGNowDesc;

  @NonNull
  public final TextView fsGNowTime;

  @NonNull
  public final TextView fsGNowTitle;

  @NonNull
  public final ProgressBar fsGProg;

  @NonNull
  public final RecyclerView fsGRv;

  @NonNull
  public final LinearLayout fsGuide;

  @NonNull
  public final LinearLayout fsInfo;

  @NonNull
  public final ImageView fsLogo;

  @NonNull
  public final LinearLayout fsMAspect;

  @NonNull
  public final LinearLayout fsMAudio;

  @NonNull
  public final LinearLayout fsMEpg;

  @NonNull
  public final LinearLayout fsMFav;

  @NonNull
  public final LinearLayout fsMLock;

  @NonNull
  public final LinearLayout fsMMovies;

  @NonNull
  public final LinearLayout fsMSearch;

  @NonNull
  public final LinearLayout fsMSeries;

  @NonNull
  public final LinearLayout fsMSub;

  @NonNull
  public final LinearLayout fsMenu;

  @NonNull
  public final TextView fsNextTitle;

  @NonNull
  public final TextView fsNowTitle;

  @NonNull
  public final ProgressBar fsProg;

  @NonNull
  public final TextView fsRes;

  @NonNull
  public final FrameLayout fsRoot;

  @NonNull
  public final TextView fsTitle;

  /**
   * Guidelines are views inside the ConstraintLayout, so they are looked up and required like any
   * other child.
   */
  @NonNull
  public final Guideline gCat;

  @NonNull
  public final Guideline gChan;

  @NonNull
  public final Guideline gPlayer;

  @NonNull
  public final ProgressBar liveProg;

  @NonNull
  public final TextView nextProgram;

  @NonNull
  public final TextView nowChannel;

  @NonNull
  public final TextView nowProgram;

  @NonNull
  public final PlayerView player;

  @NonNull
  public final TextView quality;

  @NonNull
  public final RecyclerView rvCategories;

  @NonNull
  public final RecyclerView rvChannels;

  @NonNull
  public final RecyclerView rvEpg;

  @NonNull
  public final TextView status;

  @NonNull
  public final TextView tabHome;

  @NonNull
  public final TextView tabLive;

  @NonNull
  public final TextView tabMovies;

  @NonNull
  public final TextView tabSeries;

  @NonNull
  public final LinearLayout tabbar;

  /**
   * The only field typed as plain View, so any view class carrying the top_divider id satisfies
   * bind.
   */
  @NonNull
  public final View topDivider;

  /**
   * Private, and reached only from bind after every lookup succeeded, which is what lets every
   * parameter be non-null. Parameters follow the order of the lookups in bind and of the arguments
   * passed there. Many share a type, such as the TextViews, so swapping two arguments would still
   * compile yet bind the wrong views.
   */
  private ActivityLiveBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatButton btnFix,
      @NonNull TextView btnFixEpg, @NonNull ProgressBar buffering, @NonNull TextView epgHeader,
      @NonNull EditText etSearch, @NonNull LinearLayout fsBottom, @NonNull ImageView fsFav,
      @NonNull TextView fsGLeft, @NonNull TextView fsGLive, @NonNull TextView fsGNowDesc,
      @NonNull TextView fsGNowTime, @NonNull TextView fsGNowTitle, @NonNull ProgressBar fsGProg,
      @NonNull RecyclerView fsGRv, @NonNull LinearLayout fsGuide, @NonNull LinearLayout fsInfo,
      @NonNull ImageView fsLogo, @NonNull LinearLayout fsMAspect, @NonNull LinearLayout fsMAudio,
      @NonNull LinearLayout fsMEpg, @NonNull LinearLayout fsMFav, @NonNull LinearLayout fsMLock,
      @NonNull LinearLayout fsMMovies, @NonNull LinearLayout fsMSearch, @NonNull LinearLayout fsMSeries,
      @NonNull LinearLayout fsMSub, @NonNull LinearLayout fsMenu, @NonNull TextView fsNextTitle,
      @NonNull TextView fsNowTitle, @NonNull ProgressBar fsProg, @NonNull TextView fsRes,
      @NonNull FrameLayout fsRoot, @NonNull TextView fsTitle, @NonNull Guideline gCat,
      @NonNull Guideline gChan, @NonNull Guideline gPlayer, @NonNull ProgressBar liveProg,
      @NonNull TextView nextProgram, @NonNull TextView nowChannel, @NonNull TextView nowProgram,
      @NonNull PlayerView player, @NonNull TextView quality, @NonNull RecyclerView rvCategories,
      @NonNull RecyclerView rvChannels, @NonNull RecyclerView rvEpg, @NonNull TextView status,
      @NonNull TextView tabHome, @NonNull TextView tabLive, @NonNull TextView tabMovies,
      @NonNull TextView tabSeries, @NonNull LinearLayout tabbar, @NonNull View topDivider) {
    this.rootView = rootView;
    this.btnFix = btnFix;
    this.btnFixEpg = btnFixEpg;
    this.buffering = buffering;
    this.epgHeader = epgHeader;
    this.etSearch = etSearch;
    this.fsBottom = fsBottom;
    this.fsFav = fsFav;
    this.fsGLeft = fsGLeft;
    this.fsGLive = fsGLive;
    this.fsGNowDesc = fsGNowDesc;
    this.fsGNowTime = fsGNowTime;
    this.fsGNowTitle = fsGNowTitle;
    this.fsGProg = fsGProg;
    this.fsGRv = fsGRv;
    this.fsGuide = fsGuide;
    this.fsInfo = fsInfo;
    this.fsLogo = fsLogo;
    this.fsMAspect = fsMAspect;
    this.fsMAudio = fsMAudio;
    this.fsMEpg = fsMEpg;
    this.fsMFav = fsMFav;
    this.fsMLock = fsMLock;
    this.fsMMovies = fsMMovies;
    this.fsMSearch = fsMSearch;
    this.fsMSeries = fsMSeries;
    this.fsMSub = fsMSub;
    this.fsMenu = fsMenu;
    this.fsNextTitle = fsNextTitle;
    this.fsNowTitle = fsNowTitle;
    this.fsProg = fsProg;
    this.fsRes = fsRes;
    this.fsRoot = fsRoot;
    this.fsTitle = fsTitle;
    this.gCat = gCat;
    this.gChan = gChan;
    this.gPlayer = gPlayer;
    this.liveProg = liveProg;
    this.nextProgram = nextProgram;
    this.nowChannel = nowChannel;
    this.nowProgram = nowProgram;
    this.player = player;
    this.quality = quality;
    this.rvCategories = rvCategories;
    this.rvChannels = rvChannels;
    this.rvEpg = rvEpg;
    this.status = status;
    this.tabHome = tabHome;
    this.tabLive = tabLive;
    this.tabMovies = tabMovies;
    this.tabSeries = tabSeries;
    this.tabbar = tabbar;
    this.topDivider = topDivider;
  }

  /**
   * Returns the same ConstraintLayout that bind received, the view every bound field sits beneath.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment. Without a parent, the layout parameters declared on
   * the layout's root are not resolved against any container.
   */
  @NonNull
  public static ActivityLiveBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLiveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true. Passing parent lets the
    // inflater build layout parameters for it, while the explicit addView below does the
    // attaching. The returned view is therefore always the layout's own root rather than parent.
    View root = inflater.inflate(R.layout.activity_live, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it without
    // a check.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so a missing view throws with the root already added to parent.
    return bind(root);
  }

  /**
   * Accepts a view already inflated from activity_live and resolves all 52 required children. Each
   * lookup is a fresh search of the tree, so the cost grows with the number of views.
   */
  @NonNull
  public static ActivityLiveBinding bind(@NonNull View rootView) {
    // Each missing view breaks out of the block; id then names the view that was not found.
    int id;
    // The block's last statement returns, so the code after the block runs only through a break.
    missingId: {
      // Lookups go in field order. If both btn_fix and status were absent, the error would name
      // btn_fix, the first one checked.
      id = R.id.btn_fix;
      // findChildViewById returns null when no descendant has the id. Its result is generic, so a
      // view with the right id but a different class fails here with ClassCastException rather
      // than through the null path.
      AppCompatButton btnFix = ViewBindings.findChildViewById(rootView, id);
      if (btnFix == null) {
        break missingId;
      }

      id = R.id.btn_fix_epg;
      TextView btnFixEpg = ViewBindings.findChildViewById(rootView, id);
      if (btnFixEpg == null) {
        break missingId;
      }

      id = R.id.buffering;
      ProgressBar buffering = ViewBindings.findChildViewById(rootView, id);
      if (buffering == null) {
        break missingId;
      }

      id = R.id.epg_header;
      TextView epgHeader = ViewBindings.findChildViewById(rootView, id);
      if (epgHeader == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.fs_bottom;
      LinearLayout fsBottom = ViewBindings.findChildViewById(rootView, id);
      if (fsBottom == null) {
        break missingId;
      }

      id = R.id.fs_fav;
      ImageView fsFav = ViewBindings.findChildViewById(rootView, id);
      if (fsFav == null) {
        break missingId;
      }

      id = R.id.fs_g_left;
      TextView fsGLeft = ViewBindings.findChildViewById(rootView, id);
      if (fsGLeft == null) {
        break missingId;
      }

      id = R.id.fs_g_live;
      TextView fsGLive = ViewBindings.findChildViewById(rootView, id);
      if (fsGLive == null) {
        break missingId;
      }

      id = R.id.fs_g_now_desc;
      TextView fsGNowDesc = ViewBindings.findChildViewById(rootView, id);
      if (fsGNowDesc == null) {
        break missingId;
      }

      id = R.id.fs_g_now_time;
      TextView fsGNowTime = ViewBindings.findChildViewById(rootView, id);
      if (fsGNowTime == null) {
        break missingId;
      }

      id = R.id.fs_g_now_title;
      TextView fsGNowTitle = ViewBindings.findChildViewById(rootView, id);
      if (fsGNowTitle == null) {
        break missingId;
      }

      id = R.id.fs_g_prog;
      ProgressBar fsGProg = ViewBindings.findChildViewById(rootView, id);
      if (fsGProg == null) {
        break missingId;
      }

      id = R.id.fs_g_rv;
      RecyclerView fsGRv = ViewBindings.findChildViewById(rootView, id);
      if (fsGRv == null) {
        break missingId;
      }

      id = R.id.fs_guide;
      LinearLayout fsGuide = ViewBindings.findChildViewById(rootView, id);
      if (fsGuide == null) {
        break missingId;
      }

      id = R.id.fs_info;
      LinearLayout fsInfo = ViewBindings.findChildViewById(rootView, id);
      if (fsInfo == null) {
        break missingId;
      }

      id = R.id.fs_logo;
      ImageView fsLogo = ViewBindings.findChildViewById(rootView, id);
      if (fsLogo == null) {
        break missingId;
      }

      id = R.id.fs_m_aspect;
      LinearLayout fsMAspect = ViewBindings.findChildViewById(rootView, id);
      if (fsMAspect == null) {
        break missingId;
      }

      id = R.id.fs_m_audio;
      LinearLayout fsMAudio = ViewBindings.findChildViewById(rootView, id);
      if (fsMAudio == null) {
        break missingId;
      }

      id = R.id.fs_m_epg;
      LinearLayout fsMEpg = ViewBindings.findChildViewById(rootView, id);
      if (fsMEpg == null) {
        break missingId;
      }

      id = R.id.fs_m_fav;
      LinearLayout fsMFav = ViewBindings.findChildViewById(rootView, id);
      if (fsMFav == null) {
        break missingId;
      }

      id = R.id.fs_m_lock;
      LinearLayout fsMLock = ViewBindings.findChildViewById(rootView, id);
      if (fsMLock == null) {
        break missingId;
      }

      id = R.id.fs_m_movies;
      LinearLayout fsMMovies = ViewBindings.findChildViewById(rootView, id);
      if (fsMMovies == null) {
        break missingId;
      }

      id = R.id.fs_m_search;
      LinearLayout fsMSearch = ViewBindings.findChildViewById(rootView, id);
      if (fsMSearch == null) {
        break missingId;
      }

      id = R.id.fs_m_series;
      LinearLayout fsMSeries = ViewBindings.findChildViewById(rootView, id);
      if (fsMSeries == null) {
        break missingId;
      }

      id = R.id.fs_m_sub;
      LinearLayout fsMSub = ViewBindings.findChildViewById(rootView, id);
      if (fsMSub == null) {
        break missingId;
      }

      id = R.id.fs_menu;
      LinearLayout fsMenu = ViewBindings.findChildViewById(rootView, id);
      if (fsMenu == null) {
        break missingId;
      }

      id = R.id.fs_next_title;
      TextView fsNextTitle = ViewBindings.findChildViewById(rootView, id);
      if (fsNextTitle == null) {
        break missingId;
      }

      id = R.id.fs_now_title;
      TextView fsNowTitle = ViewBindings.findChildViewById(rootView, id);
      if (fsNowTitle == null) {
        break missingId;
      }

      id = R.id.fs_prog;
      ProgressBar fsProg = ViewBindings.findChildViewById(rootView, id);
      if (fsProg == null) {
        break missingId;
      }

      id = R.id.fs_res;
      TextView fsRes = ViewBindings.findChildViewById(rootView, id);
      if (fsRes == null) {
        break missingId;
      }

      id = R.id.fs_root;
      FrameLayout fsRoot = ViewBindings.findChildViewById(rootView, id);
      if (fsRoot == null) {
        break missingId;
      }

      id = R.id.fs_title;
      TextView fsTitle = ViewBindings.findChildViewById(rootView, id);
      if (fsTitle == null) {
        break missingId;
      }

      id = R.id.g_cat;
      Guideline gCat = ViewBindings.findChildViewById(rootView, id);
      if (gCat == null) {
        break missingId;
      }

      id = R.id.g_chan;
      Guideline gChan = ViewBindings.findChildViewById(rootView, id);
      if (gChan == null) {
        break missingId;
      }

      id = R.id.g_player;
      Guideline gPlayer = ViewBindings.findChildViewById(rootView, id);
      if (gPlayer == null) {
        break missingId;
      }

      id = R.id.live_prog;
      ProgressBar liveProg = ViewBindings.findChildViewById(rootView, id);
      if (liveProg == null) {
        break missingId;
      }

      id = R.id.next_program;
      TextView nextProgram = ViewBindings.findChildViewById(rootView, id);
      if (nextProgram == null) {
        break missingId;
      }

      id = R.id.now_channel;
      TextView nowChannel = ViewBindings.findChildViewById(rootView, id);
      if (nowChannel == null) {
        break missingId;
      }

      id = R.id.now_program;
      TextView nowProgram = ViewBindings.findChildViewById(rootView, id);
      if (nowProgram == null) {
        break missingId;
      }

      // A failure this late discards every view already found; none of them is kept or reused.
      id = R.id.player;
      PlayerView player = ViewBindings.findChildViewById(rootView, id);
      if (player == null) {
        break missingId;
      }

      id = R.id.quality;
      TextView quality = ViewBindings.findChildViewById(rootView, id);
      if (quality == null) {
        break missingId;
      }

      id = R.id.rv_categories;
      RecyclerView rvCategories = ViewBindings.findChildViewById(rootView, id);
      if (rvCategories == null) {
        break missingId;
      }

      id = R.id.rv_channels;
      RecyclerView rvChannels = ViewBindings.findChildViewById(rootView, id);
      if (rvChannels == null) {
        break missingId;
      }

      id = R.id.rv_epg;
      RecyclerView rvEpg = ViewBindings.findChildViewById(rootView, id);
      if (rvEpg == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      id = R.id.tab_home;
      TextView tabHome = ViewBindings.findChildViewById(rootView, id);
      if (tabHome == null) {
        break missingId;
      }

      id = R.id.tab_live;
      TextView tabLive = ViewBindings.findChildViewById(rootView, id);
      if (tabLive == null) {
        break missingId;
      }

      id = R.id.tab_movies;
      TextView tabMovies = ViewBindings.findChildViewById(rootView, id);
      if (tabMovies == null) {
        break missingId;
      }

      id = R.id.tab_series;
      TextView tabSeries = ViewBindings.findChildViewById(rootView, id);
      if (tabSeries == null) {
        break missingId;
      }

      id = R.id.tabbar;
      LinearLayout tabbar = ViewBindings.findChildViewById(rootView, id);
      if (tabbar == null) {
        break missingId;
      }

      // This is the last lookup. Once it passes, all 52 views are non-null locals, and the
      // constructor call below cannot receive a null.
      id = R.id.top_divider;
      View topDivider = ViewBindings.findChildViewById(rootView, id);
      if (topDivider == null) {
        break missingId;
      }

      // The cast to ConstraintLayout happens only now, after all lookups. A root of another type
      // therefore throws ClassCastException rather than the missing-view error, and only once
      // every id has been found.
      return new ActivityLiveBinding((ConstraintLayout) rootView, btnFix, btnFixEpg, buffering,
          epgHeader, etSearch, fsBottom, fsFav, fsGLeft, fsGLive, fsGNowDesc, fsGNowTime,
          fsGNowTitle, fsGProg, fsGRv, fsGuide, fsInfo, fsLogo, fsMAspect, fsMAudio, fsMEpg, fsMFav,
          fsMLock, fsMMovies, fsMSearch, fsMSeries, fsMSub, fsMenu, fsNextTitle, fsNowTitle, fsProg,
          fsRes, fsRoot, fsTitle, gCat, gChan, gPlayer, liveProg, nextProgram, nowChannel,
          nowProgram, player, quality, rvCategories, rvChannels, rvEpg, status, tabHome, tabLive,
          tabMovies, tabSeries, tabbar, topDivider);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message shows
    // the id as written in the layout rather than a raw integer. For btn_fix it ends in
    // id/btn_fix.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is unchecked, so inflate does not declare it. A layout missing any
    // required id fails at bind time instead of later at first field use.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
