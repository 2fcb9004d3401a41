/*
 * Binds the activity_log layout to typed fields: inflate turns the layout resource into a view
 * tree and passes its root to bind, which looks up sixteen required children by ID and builds the
 * object only when every one is found. All fields are final and set once in the private
 * constructor, so a binding describes exactly the tree it was built from.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.cyvovik.bydautolock.R;

public final class ActivityLogBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; bind casts its argument to ConstraintLayout, so
   * the layout's top-level element has to be one.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnCopyDiagnostic;

  @NonNull
  public final ImageButton btnLogBack;

  @NonNull
  public final ImageButton btnLogClear;

  @NonNull
  public final ImageButton btnLogCopy;

  @NonNull
  public final ChipGroup cgFilterTags;

  @NonNull
  public final Chip chipFilterAll;

  @NonNull
  public final Chip chipFilterApi;

  @NonNull
  public final Chip chipFilterBle;

  @NonNull
  public final Chip chipFilterGeofence;

  @NonNull
  public final Chip chipFilterService;

  @NonNull
  public final EditText etSearchLogs;

  @NonNull
  public final LinearLayout layoutHeader;

  @NonNull
  public final LinearLayout layoutSearch;

  @NonNull
  public final RecyclerView rvSystemLogs;

  @NonNull
  public final HorizontalScrollView svFilterChips;

  @NonNull
  public final TextView tvEmptyLogs;

  /**
   * Private, so instances come only from bind, after every argument has been checked for null.
   */
  private ActivityLogBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton btnCopyDiagnostic, @NonNull ImageButton btnLogBack,
      @NonNull ImageButton btnLogClear, @NonNull ImageButton btnLogCopy,
      @NonNull ChipGroup cgFilterTags, @NonNull Chip chipFilterAll, @NonNull Chip chipFilterApi,
      @NonNull Chip chipFilterBle, @NonNull Chip chipFilterGeofence, @NonNull Chip chipFilterService,
      @NonNull EditText etSearchLogs, @NonNull LinearLayout layoutHeader,
      @NonNull LinearLayout layoutSearch, @NonNull RecyclerView rvSystemLogs,
      @NonNull HorizontalScrollView svFilterChips, @NonNull TextView tvEmptyLogs) {
    this.rootView = rootView;
    this.btnCopyDiagnostic = btnCopyDiagnostic;
    this.btnLogBack = btnLogBack;
    this.btnLogClear = btnLogClear;
    this.btnLogCopy = btnLogCopy;
    this.cgFilterTags = cgFilterTags;
    this.chipFilterAll = chipFilterAll;
    this.chipFilterApi = chipFilterApi;
    this.chipFilterBle = chipFilterBle;
    this.chipFilterGeofence = chipFilterGeofence;
    this.chipFilterService = chipFilterService;
    this.etSearchLogs = etSearchLogs;
    this.layoutHeader = layoutHeader;
    this.layoutSearch = layoutSearch;
    this.rvSystemLogs = rvSystemLogs;
    this.svFilterChips = svFilterChips;
    this.tvEmptyLogs = tvEmptyLogs;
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
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the returned view is the layout root itself rather than
    // the parent; a given parent only supplies layout params, and attaching is done explicitly
    // below.
    View root = inflater.inflate(R.layout.activity_log, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true; the one-argument inflate never
      // reaches this branch.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up, so after a break it still names the view that was
    // missing.
    int id;
    // Any lookup that returns null breaks out of this labeled block, skipping the constructor and
    // falling through to the throw. Lookups run in alphabetical ID order, so only the first gap is
    // reported: if chip_filter_api and rv_system_logs are both absent, the error names
    // chip_filter_api.
    missingId: {
      id = R.id.btn_copy_diagnostic;
      // The declared type must match the element in the layout; a mismatch fails with
      // ClassCastException at this assignment, not as a missing view.
      ImageButton btnCopyDiagnostic = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyDiagnostic == null) {
        break missingId;
      }

      id = R.id.btn_log_back;
      ImageButton btnLogBack = ViewBindings.findChildViewById(rootView, id);
      if (btnLogBack == null) {
        break missingId;
      }

      id = R.id.btn_log_clear;
      ImageButton btnLogClear = ViewBindings.findChildViewById(rootView, id);
      if (btnLogClear == null) {
        break missingId;
      }

      id = R.id.btn_log_copy;
      ImageButton btnLogCopy = ViewBindings.findChildViewById(rootView, id);
      if (btnLogCopy == null) {
        break missingId;
      }

      id = R.id.cg_filter_tags;
      ChipGroup cgFilterTags = ViewBindings.findChildViewById(rootView, id);
      if (cgFilterTags == null) {
        break missingId;
      }

      id = R.id.chip_filter_all;
      Chip chipFilterAll = ViewBindings.findChildViewById(rootView, id);
      if (chipFilterAll == null) {
        break missingId;
      }

      id = R.id.chip_filter_api;
      Chip chipFilterApi = ViewBindings.findChildViewById(rootView, id);
      if (chipFilterApi == null) {
        break missingId;
      }

      id = R.id.chip_filter_ble;
      Chip chipFilterBle = ViewBindings.findChildViewById(rootView, id);
      if (chipFilterBle == null) {
        break missingId;
      }

      id = R.id.chip_filter_geofence;
      Chip chipFilterGeofence = ViewBindings.findChildViewById(rootView, id);
      if (chipFilterGeofence == null) {
        break missingId;
      }

      id = R.id.chip_filter_service;
      Chip chipFilterService = ViewBindings.findChildViewById(rootView, id);
      if (chipFilterService == null) {
        break missingId;
      }

      id = R.id.et_search_logs;
      EditText etSearchLogs = ViewBindings.findChildViewById(rootView, id);
      if (etSearchLogs == null) {
        break missingId;
      }

      id = R.id.layout_header;
      LinearLayout layoutHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutHeader == null) {
        break missingId;
      }

      id = R.id.layout_search;
      LinearLayout layoutSearch = ViewBindings.findChildViewById(rootView, id);
      if (layoutSearch == null) {
        break missingId;
      }

      id = R.id.rv_system_logs;
      RecyclerView rvSystemLogs = ViewBindings.findChildViewById(rootView, id);
      if (rvSystemLogs == null) {
        break missingId;
      }

      id = R.id.sv_filter_chips;
      HorizontalScrollView svFilterChips = ViewBindings.findChildViewById(rootView, id);
      if (svFilterChips == null) {
        break missingId;
      }

      id = R.id.tv_empty_logs;
      TextView tvEmptyLogs = ViewBindings.findChildViewById(rootView, id);
      if (tvEmptyLogs == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeeded; the cast throws if the root is not a
      // ConstraintLayout.
      return new ActivityLogBinding((ConstraintLayout) rootView, btnCopyDiagnostic, btnLogBack,
          btnLogClear, btnLogCopy, cgFilterTags, chipFilterAll, chipFilterApi, chipFilterBle,
          chipFilterGeofence, chipFilterService, etSearchLogs, layoutHeader, layoutSearch,
          rvSystemLogs, svFilterChips, tvEmptyLogs);
    }
    // getResourceName gives a package:type/entry string, so a missing btn_log_back produces a name
    // ending in id/btn_log_back.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails with an exception instead of returning null, so callers never receive a partly bound
    // object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
