/*
 * Gives typed access to the title, info text and two buttons in the cc_dialog_layout resource.
 * Inflation or an existing view goes through bind, which finds all four children by ID before
 * building the holder. If any child is missing, bind throws and no holder is created, so the
 * fields are never null.
 */
package cubi.casa.cubicapture.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cubi.casa.cubicapture.R;

public final class CcDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView infoTextView;

  @NonNull
  public final Button negativeButton;

  @NonNull
  public final Button positiveButton;

  @NonNull
  public final TextView titleTextView;

  /**
   * Private so that only bind, after its null checks, can build an instance.
   */
  private CcDialogLayoutBinding(@NonNull ConstraintLayout rootView, @NonNull TextView infoTextView,
      @NonNull Button negativeButton, @NonNull Button positiveButton,
      @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.infoTextView = infoTextView;
    this.negativeButton = negativeButton;
    this.positiveButton = positiveButton;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CcDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CcDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent true, parent must be non-null; otherwise addView throws
    // NullPointerException after inflation has already happened.
    View root = inflater.inflate(R.layout.cc_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CcDialogLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Any null lookup jumps past the return to the error path, with id still set to that lookup's
    // ID.
    missingId: {
      // The four views are checked in this order, so if infoTextView and titleTextView were both
      // missing, only infoTextView would appear in the error.
      id = R.id.infoTextView;
      TextView infoTextView = ViewBindings.findChildViewById(rootView, id);
      if (infoTextView == null) {
        break missingId;
      }

      id = R.id.negativeButton;
      Button negativeButton = ViewBindings.findChildViewById(rootView, id);
      if (negativeButton == null) {
        break missingId;
      }

      id = R.id.positiveButton;
      Button positiveButton = ViewBindings.findChildViewById(rootView, id);
      if (positiveButton == null) {
        break missingId;
      }

      id = R.id.titleTextView;
      TextView titleTextView = ViewBindings.findChildViewById(rootView, id);
      if (titleTextView == null) {
        break missingId;
      }

      // Assumes the root is a ConstraintLayout; a different root type throws ClassCastException
      // instead of the missing-view error.
      return new CcDialogLayoutBinding((ConstraintLayout) rootView, infoTextView, negativeButton,
          positiveButton, titleTextView);
    }
    // Turns the failed ID into its full resource name, for example
    // "cubi.casa.cubicapture:id/positiveButton", so the message identifies the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
