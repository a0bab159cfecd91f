package cubi.casa.cubicapture.detection

import com.google.ar.core.Camera
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import cubi.casa.cubicapture.CubiCapture

/**
 * Keeps per-frame tracking counters, so one instance should be fed every frame of a single scan.
 */
class TrackingManager {

    /**
     * Yes once tracking state becomes fine
     */
    var sessionInitialized: Boolean = false
        private set

    /**
     * NONE here means tracking is fine; errors are only entered while recording has started.
     */
    private var trackingState: CCTrackingState = CCTrackingState.NONE

    /**
     * If tracking stops working, wait 30 frames
     * before assigning one of the error TrackingStates
     */
    private val trackingStateErrorMinimumFramesThreshold: Int = 30

    /**
     * Number of frames we have been encountering tracking errors
     */
    private var trackingStateErrorFrames: Int = 0

    /**
     * Constant for number of frames to wait while tracking paused to allow initialize
     */
    private val notAbleToStartTrackingFailureThreshold = 60

    /**
     * Constant for number of frames to wait while not tracking to show the error to user
     */
    private val notTrackingFramesFailureThreshold = 150

    /**
     * Detected tracking at beginning of scan
     */
    private var startedTracking: Boolean = false

    /**
     * Number of consecutive frames without tracking feedback
     */
    private var trackingFailureFrames = 0

    /**
     * If the state of tracking changes, use callback lambda to update UI
     *
     * @param camera  Camera
     * @param callback receives the previous and the current state
     */
    fun getCCTrackingState(
        camera: Camera,
        recordingState: CubiCapture.RecordingState,
        callback: (CCTrackingState, CCTrackingState) -> Unit
    ) {
        // Captured before the update so the callback can compare old and new states and skip UI
        // work when equal.
        val oldState = trackingState
        updateCCTrackingState(camera, recordingState)
        callback(oldState, trackingState)
    }

    /**
     * If the Tracking Failed
     *
     * @param camera  Camera
     */
    fun getTrackingFailureState(camera: Camera): TrackingFailureState {
        // Any tracking frame resets the failure count, so thresholds count consecutive
        // non-tracking frames.
        if (camera.trackingState == TrackingState.TRACKING) {
            trackingFailureFrames = 0
            startedTracking = true
            return TrackingFailureState.NONE
        }

        // Counts upward without limit while not tracking; the thresholds below match with == and
        // fire once.
        trackingFailureFrames++
        return when {
            // Only before the first tracked frame: 60 non-tracking frames from the start yield
            // this failure once.
            !startedTracking && trackingFailureFrames == notAbleToStartTrackingFailureThreshold -> {
                TrackingFailureState.NOT_ABLE_TO_START_TRACKING
            }

            // After 150 consecutive non-tracking frames; before tracking ever starts this can also
            // fire, at frame 150.
            trackingFailureFrames == notTrackingFramesFailureThreshold -> {
                TrackingFailureState.NOT_TRACKING_FOR_TOO_LONG
            }

            else -> TrackingFailureState.NONE

        }
    }

    /**
     * Updated tracking status, prefers TRACKING over errors unless over a certain number of frames.
     *
     * @param camera ARCore camera pointing to scene to get tracking state
     */
    private fun updateCCTrackingState(
        camera: Camera,
        recordingState: CubiCapture.RecordingState
    ) {

        // Default Tracking behavior when not recording
        if (recordingState == CubiCapture.RecordingState.NOT_STARTED) {
            // Before recording, PAUSED with no failure reason is shown as INITIALIZING until the
            // first tracked frame.
            if (!sessionInitialized && camera.trackingState == TrackingState.PAUSED && camera.trackingFailureReason == TrackingFailureReason.NONE) {
                trackingState = CCTrackingState.INITIALIZING
            } else if (camera.trackingState == TrackingState.TRACKING) {
                trackingState = CCTrackingState.NONE
                sessionInitialized = true
            }
            // No error counting before recording; other tracking states leave the previous value
            // unchanged.
            return
        }

        // If currently tracking, a single error frame won't immediately change to error, we first
        // wait trackingStateErrorMinimumFramesThreshold to avoid questionable tracking errors
        val wasTracking = trackingState == CCTrackingState.NONE
        // While showing an error, a tracking frame only clears it once 30 error frames have piled
        // up, to stop flicker.
        val isTracking = camera.trackingState == TrackingState.TRACKING
        val enoughErrorFrames =
            trackingStateErrorFrames >= trackingStateErrorMinimumFramesThreshold

        // Example: error frames at 10 and tracking resumes, state stays in error and the count
        // keeps rising until 30.
        if (isTracking && (wasTracking || enoughErrorFrames)) {
            trackingState = CCTrackingState.NONE
            trackingStateErrorFrames = 0
            return
        }

        // We have entered an error state
        trackingStateErrorFrames++
        when (camera.trackingFailureReason) {
            // Failure reasons other than these three keep the current state unchanged.
            TrackingFailureReason.INSUFFICIENT_LIGHT ->
                trackingState = CCTrackingState.INSUFFICIENT_LIGHT

            TrackingFailureReason.INSUFFICIENT_FEATURES ->
                trackingState = CCTrackingState.INSUFFICIENT_FEATURES

            TrackingFailureReason.EXCESSIVE_MOTION ->
                trackingState = CCTrackingState.EXCESSIVE_MOTION

            else -> return
        }
    }
}
