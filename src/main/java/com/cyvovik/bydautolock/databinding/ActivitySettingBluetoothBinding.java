/*
 * Binds the activity_setting_bluetooth layout to typed fields. inflate builds the tree and hands
 * its root to bind, which requires six child views (two buttons, a RecyclerView, a Spinner and two
 * TextViews) before calling the private constructor. A missing view makes bind throw, so a
 * returned binding always has all fields set.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.cyvovik.bydautolock.R;

public final class ActivitySettingBluetoothBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnNextThreshold;

  @NonNull
  public final MaterialButton btnScanToggle;

  @NonNull
  public final RecyclerView rvBleDevices;

  @NonNull
  public final Spinner spVinSelector;

  @NonNull
  public final TextView tvActiveDeviceInfo;

  @NonNull
  public final TextView tvScanHeader;

  /**
   * Is only called from bind, after all six lookups have succeeded.
   */
  private ActivitySettingBluetoothBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnNextThreshold, @NonNull MaterialButton btnScanToggle,
      @NonNull RecyclerView rvBleDevices, @NonNull Spinner spVinSelector,
      @NonNull TextView tvActiveDeviceInfo, @NonNull TextView tvScanHeader) {
    this.rootView = rootView;
    this.btnNextThreshold = btnNextThreshold;
    this.btnScanToggle = btnScanToggle;
    this.rvBleDevices = rvBleDevices;
    this.spVinSelector = spVinSelector;
    this.tvActiveDeviceInfo = tvActiveDeviceInfo;
    this.tvScanHeader = tvScanHeader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingBluetoothBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingBluetoothBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Uses false so the inflater returns the layout itself rather than the parent; the parent, if
    // any, only supplies layout params, and attaching follows below.
    View root = inflater.inflate(R.layout.activity_setting_bluetooth, parent, false);
    // Requires a non-null parent whenever attachToParent is true, otherwise addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingBluetoothBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // id is updated before each lookup, so on a break it holds the first missing id in the order
    // listed; btn_next_threshold is checked first and tv_scan_header last.
    missingId: {
      id = R.id.btn_next_threshold;
      MaterialButton btnNextThreshold = ViewBindings.findChildViewById(rootView, id);
      if (btnNextThreshold == null) {
        break missingId;
      }

      id = R.id.btn_scan_toggle;
      MaterialButton btnScanToggle = ViewBindings.findChildViewById(rootView, id);
      if (btnScanToggle == null) {
        break missingId;
      }

      id = R.id.rv_ble_devices;
      RecyclerView rvBleDevices = ViewBindings.findChildViewById(rootView, id);
      if (rvBleDevices == null) {
        break missingId;
      }

      id = R.id.sp_vin_selector;
      Spinner spVinSelector = ViewBindings.findChildViewById(rootView, id);
      if (spVinSelector == null) {
        break missingId;
      }

      id = R.id.tv_active_device_info;
      TextView tvActiveDeviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvActiveDeviceInfo == null) {
        break missingId;
      }

      id = R.id.tv_scan_header;
      TextView tvScanHeader = ViewBindings.findChildViewById(rootView, id);
      if (tvScanHeader == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; a different root type throws
      // ClassCastException even though all children were found.
      return new ActivitySettingBluetoothBinding((ConstraintLayout) rootView, btnNextThreshold,
          btnScanToggle, rvBleDevices, spVinSelector, tvActiveDeviceInfo, tvScanHeader);
    }
    // Gives the message a readable name such as com.cyvovik.bydautolock:id/rv_ble_devices
    // instead of the raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
