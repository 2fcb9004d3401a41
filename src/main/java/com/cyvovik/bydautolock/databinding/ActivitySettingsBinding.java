/*
 * Gives typed access to the views of the settings screen layout, so callers use fields instead of
 * repeated lookups. inflate builds R.layout.activity_settings and passes its root to bind. bind
 * looks up each required id in a fixed order and either returns a fully filled instance or throws,
 * naming the first id it could not find. The private constructor sets every field once, and no
 * field is reassigned, so an instance does not change after bind returns. The root must be a
 * LinearLayout, because bind casts it to that type.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.cyvovik.bydautolock.R;

/**
 * Implements ViewBinding, so generic code can reach the layout root through getRoot without
 * knowing the concrete fields.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * The view bind received; it stays private and is exposed only through getRoot, which narrows
   * the return type to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final MaterialButton btnCheckUpdate;

  /**
   * Declared as a TextView despite its btn prefix, so the element behind btn_copy_update_url must
   * be a TextView or a subclass; otherwise the typed assignment in bind fails with
   * ClassCastException.
   */
  @NonNull
  public final TextView btnCopyUpdateUrl;

  /**
   * btnOpenAuth, btnOpenBluetooth, btnOpenThreshold and btnSettingsBattery are LinearLayout
   * containers, not Button widgets, so callers get only View and LinearLayout methods on them.
   */
  @NonNull
  public final LinearLayout btnOpenAuth;

  @NonNull
  public final LinearLayout btnOpenBluetooth;

  @NonNull
  public final LinearLayout btnOpenThreshold;

  @NonNull
  public final LinearLayout btnSettingsBattery;

  @NonNull
  public final CheckBox cbAutoLock;

  @NonNull
  public final CheckBox cbAutoUnlock;

  @NonNull
  public final CheckBox cbLockCooldown;

  @NonNull
  public final CheckBox cbUnlockCooldown;

  @NonNull
  public final RadioButton rbThemeDark;

  @NonNull
  public final RadioButton rbThemeLight;

  @NonNull
  public final RadioButton rbThemeSystem;

  /**
   * Group that holds the three theme radio buttons above; it is bound separately, so callers can
   * read the checked id from it or query each button.
   */
  @NonNull
  public final RadioGroup rgThemeMode;

  /**
   * Spinners start without an adapter from this class; callers must set one before any selection
   * can be read.
   */
  @NonNull
  public final Spinner spBleScanMode;

  @NonNull
  public final Spinner spLockCooldown;

  @NonNull
  public final Spinner spUnlockCooldown;

  /**
   * Typed as the AppCompat SwitchCompat, so the layout element behind switch_service_settings must
   * be that widget or a subclass.
   */
  @NonNull
  public final SwitchCompat switchServiceSettings;

  @NonNull
  public final TextView tvCurrentAccount;

  @NonNull
  public final TextView tvCurrentDevice;

  @NonNull
  public final TextView tvCurrentThresholds;

  @NonNull
  public final TextView tvFooterVersion;

  @NonNull
  public final TextView tvSettingsVersionBadge;

  @NonNull
  public final TextView tvSettingsVersionInfo;

  /**
   * Private, so instances only come from bind, which passes a non-null value for every argument or
   * throws first.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull MaterialButton btnCheckUpdate, @NonNull TextView btnCopyUpdateUrl,
      @NonNull LinearLayout btnOpenAuth, @NonNull LinearLayout btnOpenBluetooth,
      @NonNull LinearLayout btnOpenThreshold, @NonNull LinearLayout btnSettingsBattery,
      @NonNull CheckBox cbAutoLock, @NonNull CheckBox cbAutoUnlock,
      @NonNull CheckBox cbLockCooldown, @NonNull CheckBox cbUnlockCooldown,
      @NonNull RadioButton rbThemeDark, @NonNull RadioButton rbThemeLight,
      @NonNull RadioButton rbThemeSystem, @NonNull RadioGroup rgThemeMode,
      @NonNull Spinner spBleScanMode, @NonNull Spinner spLockCooldown,
      @NonNull Spinner spUnlockCooldown, @NonNull SwitchCompat switchServiceSettings,
      @NonNull TextView tvCurrentAccount, @NonNull TextView tvCurrentDevice,
      @NonNull TextView tvCurrentThresholds, @NonNull TextView tvFooterVersion,
      @NonNull TextView tvSettingsVersionBadge, @NonNull TextView tvSettingsVersionInfo) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCheckUpdate = btnCheckUpdate;
    this.btnCopyUpdateUrl = btnCopyUpdateUrl;
    this.btnOpenAuth = btnOpenAuth;
    this.btnOpenBluetooth = btnOpenBluetooth;
    this.btnOpenThreshold = btnOpenThreshold;
    this.btnSettingsBattery = btnSettingsBattery;
    this.cbAutoLock = cbAutoLock;
    this.cbAutoUnlock = cbAutoUnlock;
    this.cbLockCooldown = cbLockCooldown;
    this.cbUnlockCooldown = cbUnlockCooldown;
    this.rbThemeDark = rbThemeDark;
    this.rbThemeLight = rbThemeLight;
    this.rbThemeSystem = rbThemeSystem;
    this.rgThemeMode = rgThemeMode;
    this.spBleScanMode = spBleScanMode;
    this.spLockCooldown = spLockCooldown;
    this.spUnlockCooldown = spUnlockCooldown;
    this.switchServiceSettings = switchServiceSettings;
    this.tvCurrentAccount = tvCurrentAccount;
    this.tvCurrentDevice = tvCurrentDevice;
    this.tvCurrentThresholds = tvCurrentThresholds;
    this.tvFooterVersion = tvFooterVersion;
    this.tvSettingsVersionBadge = tvSettingsVersionBadge;
    this.tvSettingsVersionInfo = tvSettingsVersionInfo;
  }

  /**
   * Returns the exact view passed to bind, with no copy and no lookup.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root element's layout_* attributes have no parent to resolve
   * against; use the three-argument form to get a parent's LayoutParams.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater and attaches by hand below, because inflating with
    // attachToRoot set to true would return the parent rather than the layout root that bind
    // needs.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // A true attachToParent with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Precondition: rootView must be a LinearLayout whose view tree holds every required id; a wrong
   * root type fails at the cast in the return statement.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block; its id is then reported below.
    int id;
    // Each step stores its id before searching, so on break, id holds the failing lookup. For
    // example, if rb_theme_dark is found but rb_theme_light is not, the block exits with id equal
    // to R.id.rb_theme_light, and no later ids are checked.
    missingId: {
      id = R.id.btn_back;
      // The search runs through the views beneath rootView; the first match found is used, so
      // duplicate ids under the root resolve to just one view.
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btn_check_update;
      MaterialButton btnCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnCheckUpdate == null) {
        break missingId;
      }

      id = R.id.btn_copy_update_url;
      TextView btnCopyUpdateUrl = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyUpdateUrl == null) {
        break missingId;
      }

      id = R.id.btn_open_auth;
      LinearLayout btnOpenAuth = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenAuth == null) {
        break missingId;
      }

      id = R.id.btn_open_bluetooth;
      LinearLayout btnOpenBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenBluetooth == null) {
        break missingId;
      }

      id = R.id.btn_open_threshold;
      LinearLayout btnOpenThreshold = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenThreshold == null) {
        break missingId;
      }

      id = R.id.btn_settings_battery;
      LinearLayout btnSettingsBattery = ViewBindings.findChildViewById(rootView, id);
      if (btnSettingsBattery == null) {
        break missingId;
      }

      id = R.id.cb_auto_lock;
      CheckBox cbAutoLock = ViewBindings.findChildViewById(rootView, id);
      if (cbAutoLock == null) {
        break missingId;
      }

      id = R.id.cb_auto_unlock;
      CheckBox cbAutoUnlock = ViewBindings.findChildViewById(rootView, id);
      if (cbAutoUnlock == null) {
        break missingId;
      }

      id = R.id.cb_lock_cooldown;
      CheckBox cbLockCooldown = ViewBindings.findChildViewById(rootView, id);
      if (cbLockCooldown == null) {
        break missingId;
      }

      id = R.id.cb_unlock_cooldown;
      CheckBox cbUnlockCooldown = ViewBindings.findChildViewById(rootView, id);
      if (cbUnlockCooldown == null) {
        break missingId;
      }

      id = R.id.rb_theme_dark;
      RadioButton rbThemeDark = ViewBindings.findChildViewById(rootView, id);
      if (rbThemeDark == null) {
        break missingId;
      }

      id = R.id.rb_theme_light;
      RadioButton rbThemeLight = ViewBindings.findChildViewById(rootView, id);
      if (rbThemeLight == null) {
        break missingId;
      }

      id = R.id.rb_theme_system;
      RadioButton rbThemeSystem = ViewBindings.findChildViewById(rootView, id);
      if (rbThemeSystem == null) {
        break missingId;
      }

      id = R.id.rg_theme_mode;
      RadioGroup rgThemeMode = ViewBindings.findChildViewById(rootView, id);
      if (rgThemeMode == null) {
        break missingId;
      }

      id = R.id.sp_ble_scan_mode;
      Spinner spBleScanMode = ViewBindings.findChildViewById(rootView, id);
      if (spBleScanMode == null) {
        break missingId;
      }

      id = R.id.sp_lock_cooldown;
      Spinner spLockCooldown = ViewBindings.findChildViewById(rootView, id);
      if (spLockCooldown == null) {
        break missingId;
      }

      id = R.id.sp_unlock_cooldown;
      Spinner spUnlockCooldown = ViewBindings.findChildViewById(rootView, id);
      if (spUnlockCooldown == null) {
        break missingId;
      }

      id = R.id.switch_service_settings;
      SwitchCompat switchServiceSettings = ViewBindings.findChildViewById(rootView, id);
      if (switchServiceSettings == null) {
        break missingId;
      }

      id = R.id.tv_current_account;
      TextView tvCurrentAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentAccount == null) {
        break missingId;
      }

      id = R.id.tv_current_device;
      TextView tvCurrentDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentDevice == null) {
        break missingId;
      }

      id = R.id.tv_current_thresholds;
      TextView tvCurrentThresholds = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentThresholds == null) {
        break missingId;
      }

      id = R.id.tv_footer_version;
      TextView tvFooterVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvFooterVersion == null) {
        break missingId;
      }

      id = R.id.tv_settings_version_badge;
      TextView tvSettingsVersionBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingsVersionBadge == null) {
        break missingId;
      }

      id = R.id.tv_settings_version_info;
      TextView tvSettingsVersionInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingsVersionInfo == null) {
        break missingId;
      }

      // The cast is only reached after all lookups succeed, so a missing child is reported before
      // a wrong root type.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnBack, btnCheckUpdate,
          btnCopyUpdateUrl, btnOpenAuth, btnOpenBluetooth, btnOpenThreshold, btnSettingsBattery,
          cbAutoLock, cbAutoUnlock, cbLockCooldown, cbUnlockCooldown, rbThemeDark, rbThemeLight,
          rbThemeSystem, rgThemeMode, spBleScanMode, spLockCooldown, spUnlockCooldown,
          switchServiceSettings, tvCurrentAccount, tvCurrentDevice, tvCurrentThresholds,
          tvFooterVersion, tvSettingsVersionBadge, tvSettingsVersionInfo);
    }
    // Turns the numeric id into its resource name, in the package:type/entry form, so the
    // exception text names the view rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Fails fast with NullPointerException, so a layout that lacks any required view can never
    // produce a half-filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
