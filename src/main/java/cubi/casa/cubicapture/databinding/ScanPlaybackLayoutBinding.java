/*
 * Ties the scan playback layout to typed fields so callers reach each child view without lookups
 * of their own. inflate builds the view tree from the layout resource, attaches it to a parent if
 * asked, and passes the root to bind. bind looks up every required child by its ID and only then
 * builds the binding through the private constructor, so one object holds the root and all
 * twenty-one children. If any child is missing, bind throws a NullPointerException that names the
 * resource of the first ID it failed to find.
 */
package cubi.casa.cubicapture.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import cubi.casa.cubicapture.R;
import cubi.casa.cubicapture.ScanTimeline;

/**
 * Instances come only from bind, so every public field points at a view that was actually found,
 * and the final fields keep a binding tied to the one view tree it was built from.
 */
public final class ScanPlaybackLayoutBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot; its static type is ConstraintLayout because bind casts
   * the root it receives to that type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView activeEventsRecyclerView;

  @NonNull
  public final ImageView arrows;

  @NonNull
  public final ImageView backButton;

  @NonNull
  public final ConstraintLayout controllerLayout;

  @NonNull
  public final ConstraintLayout eventsLayout;

  @NonNull
  public final RecyclerView eventsRecyclerView;

  @NonNull
  public final TextView eventsText;

  @NonNull
  public final ImageView forwardButton;

  @NonNull
  public final TextView frameNumberText;

  @NonNull
  public final ImageView nextButton;

  @NonNull
  public final ImageView playButton;

  @NonNull
  public final ImageView previousButton;

  @NonNull
  public final ImageView rewindButton;

  @NonNull
  public final ScanTimeline scanTimeline;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final Spinner speedSpinner;

  @NonNull
  public final TextView spinnerText;

  @NonNull
  public final SurfaceView surfaceView;

  @NonNull
  public final TextView templateText;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final ConstraintLayout topBarLayout;

  /**
   * Private, so the only way in is through bind, which checks each argument for null before
   * calling.
   */
  private ScanPlaybackLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView activeEventsRecyclerView, @NonNull ImageView arrows,
      @NonNull ImageView backButton, @NonNull ConstraintLayout controllerLayout,
      @NonNull ConstraintLayout eventsLayout, @NonNull RecyclerView eventsRecyclerView,
      @NonNull TextView eventsText, @NonNull ImageView forwardButton,
      @NonNull TextView frameNumberText, @NonNull ImageView nextButton,
      @NonNull ImageView playButton, @NonNull ImageView previousButton,
      @NonNull ImageView rewindButton, @NonNull ScanTimeline scanTimeline,
      @NonNull SeekBar seekBar, @NonNull Spinner speedSpinner, @NonNull TextView spinnerText,
      @NonNull SurfaceView surfaceView, @NonNull TextView templateText, @NonNull TextView timeText,
      @NonNull ConstraintLayout topBarLayout) {
    this.rootView = rootView;
    this.activeEventsRecyclerView = activeEventsRecyclerView;
    this.arrows = arrows;
    this.backButton = backButton;
    this.controllerLayout = controllerLayout;
    this.eventsLayout = eventsLayout;
    this.eventsRecyclerView = eventsRecyclerView;
    this.eventsText = eventsText;
    this.forwardButton = forwardButton;
    this.frameNumberText = frameNumberText;
    this.nextButton = nextButton;
    this.playButton = playButton;
    this.previousButton = previousButton;
    this.rewindButton = rewindButton;
    this.scanTimeline = scanTimeline;
    this.seekBar = seekBar;
    this.speedSpinner = speedSpinner;
    this.spinnerText = spinnerText;
    this.surfaceView = surfaceView;
    this.templateText = templateText;
    this.timeText = timeText;
    this.topBarLayout = topBarLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same view object bind was given, so callers can pass it to setContentView or add
    // it to a container.
    return rootView;
  }

  @NonNull
  public static ScanPlaybackLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the tree is not attached and its root layout parameters
    // are not resolved against any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScanPlaybackLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always passes false here and attaches afterwards, so the inflated root is returned
    // rather than the parent. A non-null parent still supplies layout parameters, and
    // attachToParent true requires a non-null parent for the addView call below.
    View root = inflater.inflate(R.layout.scan_playback_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScanPlaybackLayoutBinding bind(@NonNull View rootView) {
    // Holds the ID most recently tried, so after a break the exception below can name exactly the
    // view that was not found.
    int id;
    // Any break leaves this labeled block, skipping the return and falling through to the throw;
    // only a pass in which every lookup succeeds reaches the constructor call.
    missingId: {
      id = R.id.activeEventsRecyclerView;
      // findChildViewById searches the views below rootView, not rootView itself. If a view with
      // this ID has a different type, the assignment throws ClassCastException instead of taking
      // the missing-view path.
      RecyclerView activeEventsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (activeEventsRecyclerView == null) {
        break missingId;
      }

      // Lookups run one at a time in this fixed order and stop at the first null. If both arrows
      // and seekBar are missing, only arrows is reported.
      id = R.id.arrows;
      ImageView arrows = ViewBindings.findChildViewById(rootView, id);
      if (arrows == null) {
        break missingId;
      }

      id = R.id.backButton;
      ImageView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.controllerLayout;
      ConstraintLayout controllerLayout = ViewBindings.findChildViewById(rootView, id);
      if (controllerLayout == null) {
        break missingId;
      }

      id = R.id.eventsLayout;
      ConstraintLayout eventsLayout = ViewBindings.findChildViewById(rootView, id);
      if (eventsLayout == null) {
        break missingId;
      }

      id = R.id.eventsRecyclerView;
      RecyclerView eventsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (eventsRecyclerView == null) {
        break missingId;
      }

      id = R.id.eventsText;
      TextView eventsText = ViewBindings.findChildViewById(rootView, id);
      if (eventsText == null) {
        break missingId;
      }

      id = R.id.forwardButton;
      ImageView forwardButton = ViewBindings.findChildViewById(rootView, id);
      if (forwardButton == null) {
        break missingId;
      }

      id = R.id.frameNumberText;
      TextView frameNumberText = ViewBindings.findChildViewById(rootView, id);
      if (frameNumberText == null) {
        break missingId;
      }

      id = R.id.nextButton;
      ImageView nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.playButton;
      ImageView playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.previousButton;
      ImageView previousButton = ViewBindings.findChildViewById(rootView, id);
      if (previousButton == null) {
        break missingId;
      }

      id = R.id.rewindButton;
      ImageView rewindButton = ViewBindings.findChildViewById(rootView, id);
      if (rewindButton == null) {
        break missingId;
      }

      id = R.id.scanTimeline;
      ScanTimeline scanTimeline = ViewBindings.findChildViewById(rootView, id);
      if (scanTimeline == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.speedSpinner;
      Spinner speedSpinner = ViewBindings.findChildViewById(rootView, id);
      if (speedSpinner == null) {
        break missingId;
      }

      id = R.id.spinnerText;
      TextView spinnerText = ViewBindings.findChildViewById(rootView, id);
      if (spinnerText == null) {
        break missingId;
      }

      id = R.id.surfaceView;
      SurfaceView surfaceView = ViewBindings.findChildViewById(rootView, id);
      if (surfaceView == null) {
        break missingId;
      }

      id = R.id.templateText;
      TextView templateText = ViewBindings.findChildViewById(rootView, id);
      if (templateText == null) {
        break missingId;
      }

      id = R.id.timeText;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = R.id.topBarLayout;
      ConstraintLayout topBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (topBarLayout == null) {
        break missingId;
      }

      // Several arguments share a type, such as the six ImageViews, so their order must match the
      // constructor parameters exactly; swapping two would still compile but would put views in
      // the wrong fields. A root that is not a ConstraintLayout fails this cast.
      return new ScanPlaybackLayoutBinding((ConstraintLayout) rootView, activeEventsRecyclerView,
          arrows, backButton, controllerLayout, eventsLayout, eventsRecyclerView, eventsText,
          forwardButton, frameNumberText, nextButton, playButton, previousButton, rewindButton,
          scanTimeline, seekBar, speedSpinner, spinnerText, surfaceView, templateText, timeText,
          topBarLayout);
    }
    // getResourceName turns the numeric ID into a readable name in the form package:id/entry, so a
    // missing arrows view gives a message ending in id/arrows.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
