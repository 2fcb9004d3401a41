/*
 * Binds the activity_main layout to typed fields through the same two-step path: inflate turns the
 * layout resource into a view tree and passes its root to bind, which looks up thirty-one required
 * children by ID and builds the object only when every one is present. The fields are final and
 * public, so callers reach buttons, image views, cards, the RSSI progress bar, the VIN spinner,
 * the console scroll view and the many status text views directly, without calling findViewById
 * again. Only the root is private and is exposed through getRoot.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.cyvovik.bydautolock.R;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Root of the bound tree and the view returned by getRoot; bind casts to ConstraintLayout, so
   * the layout's outer element must be that class or binding fails.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The three action buttons are MaterialButton while settings and refresh are plain ImageButton;
   * bind looks each up with its exact type, so changing a widget class in the layout means
   * changing it here too.
   */
  @NonNull
  public final MaterialButton btnFixBattery;

  @NonNull
  public final MaterialButton btnManualLock;

  @NonNull
  public final MaterialButton btnManualUnlock;

  @NonNull
  public final ImageButton btnOpenSettings;

  @NonNull
  public final ImageButton btnRefreshStatus;

  @NonNull
  public final ImageView ivAppLogo;

  @NonNull
  public final ImageView ivVehicleLockIcon;

  @NonNull
  public final ImageView ivVehicleWindowIcon;

  @NonNull
  public final LinearLayout layoutBatteryWarning;

  @NonNull
  public final LinearLayout layoutTelemetryCard;

  @NonNull
  public final LinearLayout layoutVehicleCard;

  @NonNull
  public final LinearLayout layoutVehicleStatusCard;

  @NonNull
  public final ProgressBar pbRssiStrength;

  /**
   * Only the Spinner view is bound; no adapter is set on it here, so it shows no entries until a
   * caller supplies one.
   */
  @NonNull
  public final Spinner spSelectedVin;

  /**
   * A ScrollView takes at most one direct child, so any console content has to sit inside a single
   * child view.
   */
  @NonNull
  public final ScrollView svConsole;

  @NonNull
  public final TextView tvConsoleHeader;

  @NonNull
  public final TextView tvConsoleText;

  @NonNull
  public final TextView tvLastApiCall;

  @NonNull
  public final TextView tvMainVersionBadge;

  @NonNull
  public final TextView tvProximityState;

  @NonNull
  public final TextView tvRawRssi;

  @NonNull
  public final TextView tvServiceDesc;

  @NonNull
  public final TextView tvServiceStatusBadge;

  @NonNull
  public final TextView tvSmoothedRssi;

  @NonNull
  public final TextView tvVehicleBattery;

  @NonNull
  public final TextView tvVehicleDoor;

  @NonNull
  public final TextView tvVehicleLock;

  @NonNull
  public final TextView tvVehicleRange;

  @NonNull
  public final TextView tvVehicleStatusTime;

  @NonNull
  public final TextView tvVehicleWindow;

  @NonNull
  public final TextView tvVehicleWindowSub;

  /**
   * Private, so the only way to get an instance is bind, which has already checked every argument
   * against null; the parameter order follows the alphabetical ID order used in bind.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnFixBattery, @NonNull MaterialButton btnManualLock,
      @NonNull MaterialButton btnManualUnlock, @NonNull ImageButton btnOpenSettings,
      @NonNull ImageButton btnRefreshStatus, @NonNull ImageView ivAppLogo,
      @NonNull ImageView ivVehicleLockIcon, @NonNull ImageView ivVehicleWindowIcon,
      @NonNull LinearLayout layoutBatteryWarning, @NonNull LinearLayout layoutTelemetryCard,
      @NonNull LinearLayout layoutVehicleCard, @NonNull LinearLayout layoutVehicleStatusCard,
      @NonNull ProgressBar pbRssiStrength, @NonNull Spinner spSelectedVin,
      @NonNull ScrollView svConsole, @NonNull TextView tvConsoleHeader,
      @NonNull TextView tvConsoleText, @NonNull TextView tvLastApiCall,
      @NonNull TextView tvMainVersionBadge, @NonNull TextView tvProximityState,
      @NonNull TextView tvRawRssi, @NonNull TextView tvServiceDesc,
      @NonNull TextView tvServiceStatusBadge, @NonNull TextView tvSmoothedRssi,
      @NonNull TextView tvVehicleBattery, @NonNull TextView tvVehicleDoor,
      @NonNull TextView tvVehicleLock, @NonNull TextView tvVehicleRange,
      @NonNull TextView tvVehicleStatusTime, @NonNull TextView tvVehicleWindow,
      @NonNull TextView tvVehicleWindowSub) {
    this.rootView = rootView;
    this.btnFixBattery = btnFixBattery;
    this.btnManualLock = btnManualLock;
    this.btnManualUnlock = btnManualUnlock;
    this.btnOpenSettings = btnOpenSettings;
    this.btnRefreshStatus = btnRefreshStatus;
    this.ivAppLogo = ivAppLogo;
    this.ivVehicleLockIcon = ivVehicleLockIcon;
    this.ivVehicleWindowIcon = ivVehicleWindowIcon;
    this.layoutBatteryWarning = layoutBatteryWarning;
    this.layoutTelemetryCard = layoutTelemetryCard;
    this.layoutVehicleCard = layoutVehicleCard;
    this.layoutVehicleStatusCard = layoutVehicleStatusCard;
    this.pbRssiStrength = pbRssiStrength;
    this.spSelectedVin = spSelectedVin;
    this.svConsole = svConsole;
    this.tvConsoleHeader = tvConsoleHeader;
    this.tvConsoleText = tvConsoleText;
    this.tvLastApiCall = tvLastApiCall;
    this.tvMainVersionBadge = tvMainVersionBadge;
    this.tvProximityState = tvProximityState;
    this.tvRawRssi = tvRawRssi;
    this.tvServiceDesc = tvServiceDesc;
    this.tvServiceStatusBadge = tvServiceStatusBadge;
    this.tvSmoothedRssi = tvSmoothedRssi;
    this.tvVehicleBattery = tvVehicleBattery;
    this.tvVehicleDoor = tvVehicleDoor;
    this.tvVehicleLock = tvVehicleLock;
    this.tvVehicleRange = tvVehicleRange;
    this.tvVehicleStatusTime = tvVehicleStatusTime;
    this.tvVehicleWindow = tvVehicleWindow;
    this.tvVehicleWindowSub = tvVehicleWindowSub;
  }

  /**
   * Returns the view a caller attaches to the screen, for example by passing it to setContentView.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent: the root is not attached and gets no layout params from a container.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so the result is the layout root, not the parent; a given
    // parent still supplies layout params to the root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When true, the root is added to parent by hand; parent must then be non-null, or addView
    // throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Tracks the ID of the lookup in progress, so when a break leaves the block it still holds the
    // ID of the first view that was not found.
    int id;
    // Each null lookup breaks out of this labeled block and skips the constructor. Lookups run in
    // alphabetical ID order, from btn_fix_battery to tv_vehicle_window_sub, so the reported view
    // is the alphabetically first missing one: with both iv_app_logo and tv_raw_rssi absent, only
    // iv_app_logo is named.
    missingId: {
      id = R.id.btn_fix_battery;
      // findChildViewById returns the view cast to the declared type; if the layout has a
      // different class under this ID, a ClassCastException is thrown here instead of the
      // missing-view error.
      MaterialButton btnFixBattery = ViewBindings.findChildViewById(rootView, id);
      if (btnFixBattery == null) {
        break missingId;
      }

      id = R.id.btn_manual_lock;
      MaterialButton btnManualLock = ViewBindings.findChildViewById(rootView, id);
      if (btnManualLock == null) {
        break missingId;
      }

      id = R.id.btn_manual_unlock;
      MaterialButton btnManualUnlock = ViewBindings.findChildViewById(rootView, id);
      if (btnManualUnlock == null) {
        break missingId;
      }

      id = R.id.btn_open_settings;
      ImageButton btnOpenSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenSettings == null) {
        break missingId;
      }

      id = R.id.btn_refresh_status;
      ImageButton btnRefreshStatus = ViewBindings.findChildViewById(rootView, id);
      if (btnRefreshStatus == null) {
        break missingId;
      }

      id = R.id.iv_app_logo;
      ImageView ivAppLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivAppLogo == null) {
        break missingId;
      }

      id = R.id.iv_vehicle_lock_icon;
      ImageView ivVehicleLockIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivVehicleLockIcon == null) {
        break missingId;
      }

      id = R.id.iv_vehicle_window_icon;
      ImageView ivVehicleWindowIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivVehicleWindowIcon == null) {
        break missingId;
      }

      id = R.id.layout_battery_warning;
      LinearLayout layoutBatteryWarning = ViewBindings.findChildViewById(rootView, id);
      if (layoutBatteryWarning == null) {
        break missingId;
      }

      id = R.id.layout_telemetry_card;
      LinearLayout layoutTelemetryCard = ViewBindings.findChildViewById(rootView, id);
      if (layoutTelemetryCard == null) {
        break missingId;
      }

      id = R.id.layout_vehicle_card;
      LinearLayout layoutVehicleCard = ViewBindings.findChildViewById(rootView, id);
      if (layoutVehicleCard == null) {
        break missingId;
      }

      id = R.id.layout_vehicle_status_card;
      LinearLayout layoutVehicleStatusCard = ViewBindings.findChildViewById(rootView, id);
      if (layoutVehicleStatusCard == null) {
        break missingId;
      }

      // The RSSI strength indicator is bound as a plain ProgressBar; its range comes from the
      // layout, not from this class.
      id = R.id.pb_rssi_strength;
      ProgressBar pbRssiStrength = ViewBindings.findChildViewById(rootView, id);
      if (pbRssiStrength == null) {
        break missingId;
      }

      // Looked up like every other child; a Spinner missing from the layout stops binding just as
      // a missing TextView would.
      id = R.id.sp_selected_vin;
      Spinner spSelectedVin = ViewBindings.findChildViewById(rootView, id);
      if (spSelectedVin == null) {
        break missingId;
      }

      id = R.id.sv_console;
      ScrollView svConsole = ViewBindings.findChildViewById(rootView, id);
      if (svConsole == null) {
        break missingId;
      }

      id = R.id.tv_console_header;
      TextView tvConsoleHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvConsoleHeader == null) {
        break missingId;
      }

      id = R.id.tv_console_text;
      TextView tvConsoleText = ViewBindings.findChildViewById(rootView, id);
      if (tvConsoleText == null) {
        break missingId;
      }

      id = R.id.tv_last_api_call;
      TextView tvLastApiCall = ViewBindings.findChildViewById(rootView, id);
      if (tvLastApiCall == null) {
        break missingId;
      }

      id = R.id.tv_main_version_badge;
      TextView tvMainVersionBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvMainVersionBadge == null) {
        break missingId;
      }

      id = R.id.tv_proximity_state;
      TextView tvProximityState = ViewBindings.findChildViewById(rootView, id);
      if (tvProximityState == null) {
        break missingId;
      }

      id = R.id.tv_raw_rssi;
      TextView tvRawRssi = ViewBindings.findChildViewById(rootView, id);
      if (tvRawRssi == null) {
        break missingId;
      }

      id = R.id.tv_service_desc;
      TextView tvServiceDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceDesc == null) {
        break missingId;
      }

      id = R.id.tv_service_status_badge;
      TextView tvServiceStatusBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceStatusBadge == null) {
        break missingId;
      }

      id = R.id.tv_smoothed_rssi;
      TextView tvSmoothedRssi = ViewBindings.findChildViewById(rootView, id);
      if (tvSmoothedRssi == null) {
        break missingId;
      }

      id = R.id.tv_vehicle_battery;
      TextView tvVehicleBattery = ViewBindings.findChildViewById(rootView, id);
      if (tvVehicleBattery == null) {
        break missingId;
      }

      id = R.id.tv_vehicle_door;
      TextView tvVehicleDoor = ViewBindings.findChildViewById(rootView, id);
      if (tvVehicleDoor == null) {
        break missingId;
      }

      id = R.id.tv_vehicle_lock;
      TextView tvVehicleLock = ViewBindings.findChildViewById(rootView, id);
      if (tvVehicleLock == null) {
        break missingId;
      }

      id = R.id.tv_vehicle_range;
      TextView tvVehicleRange = ViewBindings.findChildViewById(rootView, id);
      if (tvVehicleRange == null) {
        break missingId;
      }

      id = R.id.tv_vehicle_status_time;
      TextView tvVehicleStatusTime = ViewBindings.findChildViewById(rootView, id);
      if (tvVehicleStatusTime == null) {
        break missingId;
      }

      id = R.id.tv_vehicle_window;
      TextView tvVehicleWindow = ViewBindings.findChildViewById(rootView, id);
      if (tvVehicleWindow == null) {
        break missingId;
      }

      id = R.id.tv_vehicle_window_sub;
      TextView tvVehicleWindowSub = ViewBindings.findChildViewById(rootView, id);
      if (tvVehicleWindowSub == null) {
        break missingId;
      }

      // Reached only when all thirty-one lookups returned non-null; the cast of rootView is the
      // last step that can still fail.
      return new ActivityMainBinding((ConstraintLayout) rootView, btnFixBattery, btnManualLock,
          btnManualUnlock, btnOpenSettings, btnRefreshStatus, ivAppLogo, ivVehicleLockIcon,
          ivVehicleWindowIcon, layoutBatteryWarning, layoutTelemetryCard, layoutVehicleCard,
          layoutVehicleStatusCard, pbRssiStrength, spSelectedVin, svConsole, tvConsoleHeader,
          tvConsoleText, tvLastApiCall, tvMainVersionBadge, tvProximityState, tvRawRssi,
          tvServiceDesc, tvServiceStatusBadge, tvSmoothedRssi, tvVehicleBattery, tvVehicleDoor,
          tvVehicleLock, tvVehicleRange, tvVehicleStatusTime, tvVehicleWindow, tvVehicleWindowSub);
    }
    // getResourceName turns the numeric ID into a package:type/entry name, so a missing
    // tv_vehicle_range yields a message ending in id/tv_vehicle_range.
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views are reported as NullPointerException instead of returning null, so a caller
    // either gets a fully bound object or an exception naming the first gap.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
