/*
 * Binds the item_log layout, one row of the log viewer's list, to typed fields: inflate turns the
 * layout into a view tree and passes its root to bind, which looks up the three TextViews (time,
 * tag, message) and the tag colour indicator by ID and builds the object only when all are found.
 */
package com.cyvovik.bydautolock.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.cyvovik.bydautolock.R;

public final class ItemLogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvLogMessage;

  @NonNull
  public final TextView tvLogTag;

  @NonNull
  public final TextView tvLogTimestamp;

  @NonNull
  public final View viewTagIndicator;

  private ItemLogBinding(@NonNull LinearLayout rootView, @NonNull TextView tvLogMessage,
      @NonNull TextView tvLogTag, @NonNull TextView tvLogTimestamp,
      @NonNull View viewTagIndicator) {
    this.rootView = rootView;
    this.tvLogMessage = tvLogMessage;
    this.tvLogTag = tvLogTag;
    this.tvLogTimestamp = tvLogTimestamp;
    this.viewTagIndicator = viewTagIndicator;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The list adapter passes its RecyclerView as parent with attachToParent false, so the row
    // gets the list's layout params and the RecyclerView attaches it itself.
    View root = inflater.inflate(R.layout.item_log, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLogBinding bind(@NonNull View rootView) {
    // Holds the ID being looked up, so after a break it names the first missing view.
    int id;
    missingId: {
      id = R.id.tv_log_message;
      TextView tvLogMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvLogMessage == null) {
        break missingId;
      }

      id = R.id.tv_log_tag;
      TextView tvLogTag = ViewBindings.findChildViewById(rootView, id);
      if (tvLogTag == null) {
        break missingId;
      }

      id = R.id.tv_log_timestamp;
      TextView tvLogTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (tvLogTimestamp == null) {
        break missingId;
      }

      id = R.id.view_tag_indicator;
      View viewTagIndicator = ViewBindings.findChildViewById(rootView, id);
      if (viewTagIndicator == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout.
      return new ItemLogBinding((LinearLayout) rootView, tvLogMessage, tvLogTag, tvLogTimestamp,
          viewTagIndicator);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
