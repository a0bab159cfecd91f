/*
 * Gives typed, non-null references to the views of the capture_layout resource: buttons, guide
 * panels, progress and saving indicators, a thumbnail, a timer and a GLSurfaceView. Either inflate
 * overload builds the tree and hands its root to bind. bind fills 25 fields by searching the tree
 * by ID and takes the 26th, captureLayout, from the root itself. The first missing view stops the
 * process with an exception, so an instance only exists when every view was found, and fields are
 * final after construction.
 */
package cubi.casa.cubicapture.databinding;

import android.opengl.GLSurfaceView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.utils.widget.ImageFilterView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cubi.casa.cubicapture.R;

public final class CaptureLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Refers to the same object as rootView, because bind fills it by casting the root rather than
   * by a search.
   */
  @NonNull
  public final ConstraintLayout captureLayout;

  @NonNull
  public final ImageView capturePhotoButton;

  @NonNull
  public final ImageView capturedPhotoPreview;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final Button guideFullscreenButton;

  @NonNull
  public final LinearLayout guideFullscreenContent;

  @NonNull
  public final ImageView guideFullscreenIcon;

  @NonNull
  public final TextView guideFullscreenInfo;

  @NonNull
  public final ConstraintLayout guideFullscreenLayout;

  @NonNull
  public final TextView guideFullscreenTitle;

  @NonNull
  public final ImageView guideIcon;

  @NonNull
  public final TextView guideInfo;

  @NonNull
  public final LinearLayout guideLayout;

  @NonNull
  public final LinearLayout guideTextContents;

  @NonNull
  public final TextView guideTitle;

  @NonNull
  public final ImageView overlayView;

  @NonNull
  public final TextView percentageText;

  @NonNull
  public final TextView photoCountTextView;

  @NonNull
  public final ImageFilterView photoThumbnail;

  @NonNull
  public final TextView pleaseWaitText;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ImageView recordButton;

  @NonNull
  public final ConstraintLayout savingView;

  @NonNull
  public final ConstraintLayout scanningView;

  @NonNull
  public final GLSurfaceView surfaceView;

  @NonNull
  public final TextView textTimer;

  /**
   * Private, so bind's checks are the only way in; callers can rely on every public field being
   * non-null.
   */
  private CaptureLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout captureLayout, @NonNull ImageView capturePhotoButton,
      @NonNull ImageView capturedPhotoPreview, @NonNull ImageView closeButton,
      @NonNull Button guideFullscreenButton, @NonNull LinearLayout guideFullscreenContent,
      @NonNull ImageView guideFullscreenIcon, @NonNull TextView guideFullscreenInfo,
      @NonNull ConstraintLayout guideFullscreenLayout, @NonNull TextView guideFullscreenTitle,
      @NonNull ImageView guideIcon, @NonNull TextView guideInfo, @NonNull LinearLayout guideLayout,
      @NonNull LinearLayout guideTextContents, @NonNull TextView guideTitle,
      @NonNull ImageView overlayView, @NonNull TextView percentageText,
      @NonNull TextView photoCountTextView, @NonNull ImageFilterView photoThumbnail,
      @NonNull TextView pleaseWaitText, @NonNull ProgressBar progressBar,
      @NonNull ImageView recordButton, @NonNull ConstraintLayout savingView,
      @NonNull ConstraintLayout scanningView, @NonNull GLSurfaceView surfaceView,
      @NonNull TextView textTimer) {
    this.rootView = rootView;
    this.captureLayout = captureLayout;
    this.capturePhotoButton = capturePhotoButton;
    this.capturedPhotoPreview = capturedPhotoPreview;
    this.closeButton = closeButton;
    this.guideFullscreenButton = guideFullscreenButton;
    this.guideFullscreenContent = guideFullscreenContent;
    this.guideFullscreenIcon = guideFullscreenIcon;
    this.guideFullscreenInfo = guideFullscreenInfo;
    this.guideFullscreenLayout = guideFullscreenLayout;
    this.guideFullscreenTitle = guideFullscreenTitle;
    this.guideIcon = guideIcon;
    this.guideInfo = guideInfo;
    this.guideLayout = guideLayout;
    this.guideTextContents = guideTextContents;
    this.guideTitle = guideTitle;
    this.overlayView = overlayView;
    this.percentageText = percentageText;
    this.photoCountTextView = photoCountTextView;
    this.photoThumbnail = photoThumbnail;
    this.pleaseWaitText = pleaseWaitText;
    this.progressBar = progressBar;
    this.recordButton = recordButton;
    this.savingView = savingView;
    this.scanningView = scanningView;
    this.surfaceView = surfaceView;
    this.textTimer = textTimer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CaptureLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CaptureLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params during inflation, and the root is attached
    // afterwards if asked; with attachToParent true and a null parent, addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.capture_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CaptureLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each null lookup leaves the block through break, with id holding the ID that failed; the
    // code after the block turns that ID into an error message.
    missingId: {
      // No search or null check is needed because the root itself is used, but a root that is not
      // a ConstraintLayout throws ClassCastException before any child is looked up.
      ConstraintLayout captureLayout = (ConstraintLayout) rootView;

      // Lookups run in a fixed order and the first miss ends the search; if both closeButton and
      // textTimer were absent, only closeButton would be reported because it is checked earlier.
      id = R.id.capturePhotoButton;
      ImageView capturePhotoButton = ViewBindings.findChildViewById(rootView, id);
      if (capturePhotoButton == null) {
        break missingId;
      }

      id = R.id.capturedPhotoPreview;
      ImageView capturedPhotoPreview = ViewBindings.findChildViewById(rootView, id);
      if (capturedPhotoPreview == null) {
        break missingId;
      }

      id = R.id.closeButton;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.guideFullscreenButton;
      // findChildViewById is generic, so the declared type here acts as a cast: a view with this
      // ID but another class throws ClassCastException instead of taking the missing-view path.
      Button guideFullscreenButton = ViewBindings.findChildViewById(rootView, id);
      if (guideFullscreenButton == null) {
        break missingId;
      }

      id = R.id.guideFullscreenContent;
      LinearLayout guideFullscreenContent = ViewBindings.findChildViewById(rootView, id);
      if (guideFullscreenContent == null) {
        break missingId;
      }

      id = R.id.guideFullscreenIcon;
      ImageView guideFullscreenIcon = ViewBindings.findChildViewById(rootView, id);
      if (guideFullscreenIcon == null) {
        break missingId;
      }

      id = R.id.guideFullscreenInfo;
      TextView guideFullscreenInfo = ViewBindings.findChildViewById(rootView, id);
      if (guideFullscreenInfo == null) {
        break missingId;
      }

      id = R.id.guideFullscreenLayout;
      ConstraintLayout guideFullscreenLayout = ViewBindings.findChildViewById(rootView, id);
      if (guideFullscreenLayout == null) {
        break missingId;
      }

      id = R.id.guideFullscreenTitle;
      TextView guideFullscreenTitle = ViewBindings.findChildViewById(rootView, id);
      if (guideFullscreenTitle == null) {
        break missingId;
      }

      id = R.id.guideIcon;
      ImageView guideIcon = ViewBindings.findChildViewById(rootView, id);
      if (guideIcon == null) {
        break missingId;
      }

      id = R.id.guideInfo;
      TextView guideInfo = ViewBindings.findChildViewById(rootView, id);
      if (guideInfo == null) {
        break missingId;
      }

      id = R.id.guideLayout;
      LinearLayout guideLayout = ViewBindings.findChildViewById(rootView, id);
      if (guideLayout == null) {
        break missingId;
      }

      id = R.id.guideTextContents;
      LinearLayout guideTextContents = ViewBindings.findChildViewById(rootView, id);
      if (guideTextContents == null) {
        break missingId;
      }

      id = R.id.guideTitle;
      TextView guideTitle = ViewBindings.findChildViewById(rootView, id);
      if (guideTitle == null) {
        break missingId;
      }

      id = R.id.overlayView;
      ImageView overlayView = ViewBindings.findChildViewById(rootView, id);
      if (overlayView == null) {
        break missingId;
      }

      id = R.id.percentageText;
      TextView percentageText = ViewBindings.findChildViewById(rootView, id);
      if (percentageText == null) {
        break missingId;
      }

      id = R.id.photoCountTextView;
      TextView photoCountTextView = ViewBindings.findChildViewById(rootView, id);
      if (photoCountTextView == null) {
        break missingId;
      }

      id = R.id.photoThumbnail;
      // The layout must declare this view as an ImageFilterView from the ConstraintLayout utils
      // package; a plain ImageView with this ID would fail the implicit cast.
      ImageFilterView photoThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (photoThumbnail == null) {
        break missingId;
      }

      id = R.id.pleaseWaitText;
      TextView pleaseWaitText = ViewBindings.findChildViewById(rootView, id);
      if (pleaseWaitText == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recordButton;
      ImageView recordButton = ViewBindings.findChildViewById(rootView, id);
      if (recordButton == null) {
        break missingId;
      }

      id = R.id.savingView;
      ConstraintLayout savingView = ViewBindings.findChildViewById(rootView, id);
      if (savingView == null) {
        break missingId;
      }

      id = R.id.scanningView;
      ConstraintLayout scanningView = ViewBindings.findChildViewById(rootView, id);
      if (scanningView == null) {
        break missingId;
      }

      id = R.id.surfaceView;
      // The GLSurfaceView is only located here; nothing in this class sets a renderer or touches
      // its lifecycle, so that stays the caller's job.
      GLSurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      id = R.id.textTimer;
      TextView textTimer = ViewBindings.findChildViewById(rootView, id);
      if (textTimer == null) {
        break missingId;
      }

      // Reached only when all 25 lookups returned non-null; rootView is passed twice, once as the
      // binding's root and once as captureLayout.
      return new CaptureLayoutBinding((ConstraintLayout) rootView, captureLayout,
          capturePhotoButton, capturedPhotoPreview, closeButton, guideFullscreenButton,
          guideFullscreenContent, guideFullscreenIcon, guideFullscreenInfo, guideFullscreenLayout,
          guideFullscreenTitle, guideIcon, guideInfo, guideLayout, guideTextContents, guideTitle,
          overlayView, percentageText, photoCountTextView, photoThumbnail, pleaseWaitText,
          progressBar, recordButton, savingView, scanningView, surfaceView, textTimer);
    }
    // getResourceName gives the full package:type/entry form, for example
    // "cubi.casa.cubicapture:id/closeButton" when closeButton is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view is reported as NullPointerException, so the missing closeButton case throws
    // with the message "Missing required view with ID: cubi.casa.cubicapture:id/closeButton".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
