/*
 * Binds the activity_setting_auth layout to typed view fields. Both inflate overloads build the
 * view tree and pass its root to bind. bind looks up fifteen child views by id and passes them,
 * with the root ConstraintLayout, to the private constructor, which stores them in final fields. A
 * binding is only returned once every listed view has been found, so none of its fields is null;
 * if any view is missing, bind throws instead of returning a partial object.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.cyvovik.bydautolock.R;

/**
 * Every field is assigned once in the constructor and never changes afterwards, so one instance
 * stays tied to one inflated view tree.
 */
public final class ActivitySettingAuthBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which lets the root be used for setContentView
   * or for adding to another container.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnTestConnection;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etPin;

  @NonNull
  public final TextInputEditText etUsername;

  /**
   * Is a child ConstraintLayout found by its own id, separate from the root ConstraintLayout held
   * in rootView.
   */
  @NonNull
  public final ConstraintLayout layoutProgressOverlay;

  @NonNull
  public final Spinner spBrandNetwork;

  @NonNull
  public final ScrollView svConsole;

  @NonNull
  public final SwitchMaterial swGuestAccount;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextInputLayout tilPin;

  @NonNull
  public final TextInputLayout tilUsername;

  @NonNull
  public final TextView tvAuthSubtitle;

  @NonNull
  public final TextView tvAuthTitle;

  @NonNull
  public final TextView tvConsoleHeader;

  @NonNull
  public final TextView tvConsoleText;

  /**
   * Is private, so bind is the only way to create an instance, and it calls this constructor only
   * after every lookup returned a non-null view.
   */
  private ActivitySettingAuthBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnTestConnection, @NonNull TextInputEditText etPassword,
      @NonNull TextInputEditText etPin, @NonNull TextInputEditText etUsername,
      @NonNull ConstraintLayout layoutProgressOverlay, @NonNull Spinner spBrandNetwork,
      @NonNull ScrollView svConsole, @NonNull SwitchMaterial swGuestAccount,
      @NonNull TextInputLayout tilPassword, @NonNull TextInputLayout tilPin,
      @NonNull TextInputLayout tilUsername, @NonNull TextView tvAuthSubtitle,
      @NonNull TextView tvAuthTitle, @NonNull TextView tvConsoleHeader,
      @NonNull TextView tvConsoleText) {
    this.rootView = rootView;
    this.btnTestConnection = btnTestConnection;
    this.etPassword = etPassword;
    this.etPin = etPin;
    this.etUsername = etUsername;
    this.layoutProgressOverlay = layoutProgressOverlay;
    this.spBrandNetwork = spBrandNetwork;
    this.svConsole = svConsole;
    this.swGuestAccount = swGuestAccount;
    this.tilPassword = tilPassword;
    this.tilPin = tilPin;
    this.tilUsername = tilUsername;
    this.tvAuthSubtitle = tvAuthSubtitle;
    this.tvAuthTitle = tvAuthTitle;
    this.tvConsoleHeader = tvConsoleHeader;
    this.tvConsoleText = tvConsoleText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent with attachToParent false, so the caller is responsible for placing the
    // returned root into a window or container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, because with true the inflater would return the parent
    // instead of the inflated layout, and bind would then search and cast the wrong view; the
    // parent, when given, only supplies layout params for the root.
    View root = inflater.inflate(R.layout.activity_setting_auth, parent, false);
    // Attaching is done by hand after inflating; passing true with a null parent throws
    // NullPointerException at addView, so true needs a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingAuthBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each step sets id before its lookup, so after any break id still names the view that came
    // back null. Lookups run in a fixed order, so if both btn_test_connection and et_pin are
    // missing, only btn_test_connection is reported.
    missingId: {
      id = R.id.btn_test_connection;
      MaterialButton btnTestConnection = ViewBindings.findChildViewById(rootView, id);
      if (btnTestConnection == null) {
        break missingId;
      }

      id = R.id.et_password;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.et_pin;
      TextInputEditText etPin = ViewBindings.findChildViewById(rootView, id);
      if (etPin == null) {
        break missingId;
      }

      id = R.id.et_username;
      TextInputEditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      // The overlay is required like every other view here; a layout without it fails binding even
      // though nothing else is missing.
      id = R.id.layout_progress_overlay;
      ConstraintLayout layoutProgressOverlay = ViewBindings.findChildViewById(rootView, id);
      if (layoutProgressOverlay == null) {
        break missingId;
      }

      id = R.id.sp_brand_network;
      Spinner spBrandNetwork = ViewBindings.findChildViewById(rootView, id);
      if (spBrandNetwork == null) {
        break missingId;
      }

      id = R.id.sv_console;
      ScrollView svConsole = ViewBindings.findChildViewById(rootView, id);
      if (svConsole == null) {
        break missingId;
      }

      id = R.id.sw_guest_account;
      SwitchMaterial swGuestAccount = ViewBindings.findChildViewById(rootView, id);
      if (swGuestAccount == null) {
        break missingId;
      }

      id = R.id.til_password;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.til_pin;
      TextInputLayout tilPin = ViewBindings.findChildViewById(rootView, id);
      if (tilPin == null) {
        break missingId;
      }

      id = R.id.til_username;
      TextInputLayout tilUsername = ViewBindings.findChildViewById(rootView, id);
      if (tilUsername == null) {
        break missingId;
      }

      id = R.id.tv_auth_subtitle;
      TextView tvAuthSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthSubtitle == null) {
        break missingId;
      }

      id = R.id.tv_auth_title;
      TextView tvAuthTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAuthTitle == null) {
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

      // Is reached only when no lookup broke out of the block. The cast requires the layout root
      // to be a ConstraintLayout; any other root type throws ClassCastException here.
      return new ActivitySettingAuthBinding((ConstraintLayout) rootView, btnTestConnection,
          etPassword, etPin, etUsername, layoutProgressOverlay, spBrandNetwork, svConsole,
          swGuestAccount, tilPassword, tilPin, tilUsername, tvAuthSubtitle, tvAuthTitle,
          tvConsoleHeader, tvConsoleText);
    }
    // Turns the numeric id into its full resource name for the message, for example
    // com.cyvovik.bydautolock:id/et_pin.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
