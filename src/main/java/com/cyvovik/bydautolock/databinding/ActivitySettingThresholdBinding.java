/*
 * Binds the activity_setting_threshold layout to typed fields covering eighteen child views:
 * buttons, a check box, two LinearLayout sections, a progress bar, a seek bar and eleven text
 * views. The inflate overloads create the tree and delegate to bind, which finds each child by id
 * in a fixed order and passes them all to the private constructor. A binding object therefore
 * exists only when every view is present, and callers read the views straight from its public
 * final fields. If any view is missing, bind throws, naming the first one that was not found.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.cyvovik.bydautolock.R;

/**
 * No field is reassigned after construction, so each instance refers to exactly one inflated tree
 * for its whole lifetime.
 */
public final class ActivitySettingThresholdBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton btnMeasureProximity;

  @NonNull
  public final MaterialButton btnStepConfirm;

  @NonNull
  public final CheckBox cbDelayedMeasurement;

  /**
   * Both LinearLayout fields are looked up separately and are required to exist, even if the
   * screen shows only one of them at a time.
   */
  @NonNull
  public final LinearLayout layoutCalibrationWizard;

  @NonNull
  public final LinearLayout layoutResultTuning;

  @NonNull
  public final ProgressBar pbCalibrationProgress;

  /**
   * Is the only SeekBar in this binding; its range and listener are not set here and must be
   * configured by the code that uses the binding.
   */
  @NonNull
  public final SeekBar sbThreshold;

  @NonNull
  public final TextView tvCalibratedResult;

  @NonNull
  public final TextView tvCalibrationWizardTitle;

  @NonNull
  public final TextView tvHysteresisWarning;

  @NonNull
  public final TextView tvLiveRssi;

  @NonNull
  public final TextView tvStepIndicator;

  @NonNull
  public final TextView tvThresholdDeviceInfo;

  @NonNull
  public final TextView tvThresholdDeviceLabel;

  @NonNull
  public final TextView tvThresholdVal;

  @NonNull
  public final TextView tvTuningLabel;

  @NonNull
  public final TextView tvWizardDescription;

  @NonNull
  public final TextView tvWizardTitle;

  private ActivitySettingThresholdBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton btnMeasureProximity, @NonNull MaterialButton btnStepConfirm,
      @NonNull CheckBox cbDelayedMeasurement, @NonNull LinearLayout layoutCalibrationWizard,
      @NonNull LinearLayout layoutResultTuning, @NonNull ProgressBar pbCalibrationProgress,
      @NonNull SeekBar sbThreshold, @NonNull TextView tvCalibratedResult,
      @NonNull TextView tvCalibrationWizardTitle, @NonNull TextView tvHysteresisWarning,
      @NonNull TextView tvLiveRssi, @NonNull TextView tvStepIndicator,
      @NonNull TextView tvThresholdDeviceInfo, @NonNull TextView tvThresholdDeviceLabel,
      @NonNull TextView tvThresholdVal, @NonNull TextView tvTuningLabel,
      @NonNull TextView tvWizardDescription, @NonNull TextView tvWizardTitle) {
    this.rootView = rootView;
    this.btnMeasureProximity = btnMeasureProximity;
    this.btnStepConfirm = btnStepConfirm;
    this.cbDelayedMeasurement = cbDelayedMeasurement;
    this.layoutCalibrationWizard = layoutCalibrationWizard;
    this.layoutResultTuning = layoutResultTuning;
    this.pbCalibrationProgress = pbCalibrationProgress;
    this.sbThreshold = sbThreshold;
    this.tvCalibratedResult = tvCalibratedResult;
    this.tvCalibrationWizardTitle = tvCalibrationWizardTitle;
    this.tvHysteresisWarning = tvHysteresisWarning;
    this.tvLiveRssi = tvLiveRssi;
    this.tvStepIndicator = tvStepIndicator;
    this.tvThresholdDeviceInfo = tvThresholdDeviceInfo;
    this.tvThresholdDeviceLabel = tvThresholdDeviceLabel;
    this.tvThresholdVal = tvThresholdVal;
    this.tvTuningLabel = tvTuningLabel;
    this.tvWizardDescription = tvWizardDescription;
    this.tvWizardTitle = tvWizardTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingThresholdBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root is not attached anywhere and the caller must add getRoot() to
    // a window or container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingThresholdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so that the inflater returns the layout root, which bind
    // needs; with true it would return the parent instead.
    View root = inflater.inflate(R.layout.activity_setting_threshold, parent, false);
    if (attachToParent) {
      // Adds the root by hand only when asked; attachToParent true with a null parent throws
      // NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingThresholdBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each lookup sets id first, so a break leaves id pointing at the view that was null. Lookups
    // run alphabetically by id, so if both sb_threshold and tv_live_rssi are absent, only
    // sb_threshold is reported.
    missingId: {
      id = R.id.btn_measure_proximity;
      MaterialButton btnMeasureProximity = ViewBindings.findChildViewById(rootView, id);
      if (btnMeasureProximity == null) {
        break missingId;
      }

      id = R.id.btn_step_confirm;
      MaterialButton btnStepConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnStepConfirm == null) {
        break missingId;
      }

      id = R.id.cb_delayed_measurement;
      CheckBox cbDelayedMeasurement = ViewBindings.findChildViewById(rootView, id);
      if (cbDelayedMeasurement == null) {
        break missingId;
      }

      id = R.id.layout_calibration_wizard;
      LinearLayout layoutCalibrationWizard = ViewBindings.findChildViewById(rootView, id);
      if (layoutCalibrationWizard == null) {
        break missingId;
      }

      id = R.id.layout_result_tuning;
      LinearLayout layoutResultTuning = ViewBindings.findChildViewById(rootView, id);
      if (layoutResultTuning == null) {
        break missingId;
      }

      id = R.id.pb_calibration_progress;
      ProgressBar pbCalibrationProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbCalibrationProgress == null) {
        break missingId;
      }

      // A view with this id that is not a SeekBar fails with ClassCastException at this assignment
      // rather than at the null check.
      id = R.id.sb_threshold;
      SeekBar sbThreshold = ViewBindings.findChildViewById(rootView, id);
      if (sbThreshold == null) {
        break missingId;
      }

      id = R.id.tv_calibrated_result;
      TextView tvCalibratedResult = ViewBindings.findChildViewById(rootView, id);
      if (tvCalibratedResult == null) {
        break missingId;
      }

      id = R.id.tv_calibration_wizard_title;
      TextView tvCalibrationWizardTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvCalibrationWizardTitle == null) {
        break missingId;
      }

      id = R.id.tv_hysteresis_warning;
      TextView tvHysteresisWarning = ViewBindings.findChildViewById(rootView, id);
      if (tvHysteresisWarning == null) {
        break missingId;
      }

      id = R.id.tv_live_rssi;
      TextView tvLiveRssi = ViewBindings.findChildViewById(rootView, id);
      if (tvLiveRssi == null) {
        break missingId;
      }

      id = R.id.tv_step_indicator;
      TextView tvStepIndicator = ViewBindings.findChildViewById(rootView, id);
      if (tvStepIndicator == null) {
        break missingId;
      }

      id = R.id.tv_threshold_device_info;
      TextView tvThresholdDeviceInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvThresholdDeviceInfo == null) {
        break missingId;
      }

      id = R.id.tv_threshold_device_label;
      TextView tvThresholdDeviceLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvThresholdDeviceLabel == null) {
        break missingId;
      }

      id = R.id.tv_threshold_val;
      TextView tvThresholdVal = ViewBindings.findChildViewById(rootView, id);
      if (tvThresholdVal == null) {
        break missingId;
      }

      id = R.id.tv_tuning_label;
      TextView tvTuningLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvTuningLabel == null) {
        break missingId;
      }

      id = R.id.tv_wizard_description;
      TextView tvWizardDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvWizardDescription == null) {
        break missingId;
      }

      id = R.id.tv_wizard_title;
      TextView tvWizardTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvWizardTitle == null) {
        break missingId;
      }

      // Is reached only after all eighteen lookups returned non-null views. The cast requires the
      // root to be a ConstraintLayout and throws ClassCastException otherwise.
      return new ActivitySettingThresholdBinding((ConstraintLayout) rootView, btnMeasureProximity,
          btnStepConfirm, cbDelayedMeasurement, layoutCalibrationWizard, layoutResultTuning,
          pbCalibrationProgress, sbThreshold, tvCalibratedResult, tvCalibrationWizardTitle,
          tvHysteresisWarning, tvLiveRssi, tvStepIndicator, tvThresholdDeviceInfo,
          tvThresholdDeviceLabel, tvThresholdVal, tvTuningLabel, tvWizardDescription, tvWizardTitle);
    }
    // Resolves the numeric id to a name such as com.cyvovik.bydautolock:id/tv_wizard_title,
    // so the message says which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // The error is thrown as NullPointerException, so callers that catch it see the same type as
    // any other null failure.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
