package cubi.casa.cubicapture.detection

import com.google.ar.core.Frame
import com.google.ar.core.TrackingState
import cubi.casa.cubicapture.CubiCapture
import cubi.casa.cubicapture.utils.getPitch

/**
 * Detects if the scanner device is tilted too much.
 */
class TiltDetection {
    private companion object {
        /**
         * Pitch is in radians; the allowed band lies between -45° and -5°, so the device should
         * point slightly downward.
         */
        private const val MIN_DOWNWARD_TILT_ANGLE = (-45 * Math.PI / 180).toFloat()
        private const val MAX_UPWARD_TILT_ANGLE = (-5 * Math.PI / 180).toFloat()
        private const val MIN_WARNING_FRACTION = 0.8F
        private const val MEASUREMENT_INTERVAL_SECONDS = 20
        /**
         * 200 frames; at 10 frames per second this is 20 seconds.
         */
        private const val MEASUREMENT_WINDOW_SIZE = CubiCapture.FRAME_RATE * MEASUREMENT_INTERVAL_SECONDS
    }

    private var currentTiltState = TiltState.NORMAL
    private val frameTiltStates = mutableListOf<TiltState>()

    /**
     * If a camera frame is available, calculate Pitch and determine the following TiltState for this frame.
     * In order to provide a stable state, recalculate the [currentTiltState] whenever the [frameTiltStates] are over
     * [MEASUREMENT_WINDOW_SIZE] and hence the [currentTiltState] doesn't initiate more flapping.
     */
    fun getTiltState(frame: Frame, callback: (previousTiltState: TiltState, tiltState: TiltState) -> Unit) {
        if (frame.camera.trackingState != TrackingState.TRACKING) {
            reset()
            // While tracking is lost the state is NORMAL for both values, so no change is
            // reported.
            callback(currentTiltState, currentTiltState)
            return
        }

        val previousTiltState = currentTiltState
        updateTiltState(frame)
        callback(previousTiltState, currentTiltState)
    }

    private fun updateTiltState(frame: Frame) {
        val camera = frame.camera
        val pitch = getPitch(camera)
        val frameTiltState = determineFrameTiltState(pitch)

        frameTiltStates.add(frameTiltState)

        // No state is decided until the window holds 200 frames; after that it slides by one per
        // frame.
        if (frameTiltStates.size < MEASUREMENT_WINDOW_SIZE)
            return

        when {
            // A frame that goes against an active warning clears the whole window, so the warning
            // ends at once and 200 new frames are needed.
            hasTooMuchTiltStateChanged(frameTiltState) -> reset()
            else -> {
                currentTiltState = calculateNewState()
                frameTiltStates.removeAt(0)
            }
        }
    }

    /**
     * Determines the [TiltState] of the current frame based on given [pitch].
     */
    private fun determineFrameTiltState(pitch: Float): TiltState {
        return when {
            pitch < MIN_DOWNWARD_TILT_ANGLE -> TiltState.TOO_MUCH_DOWN
            pitch > MAX_UPWARD_TILT_ANGLE -> TiltState.TOO_MUCH_UP
            else -> TiltState.NORMAL
        }
    }

    /**
     * Calculates the new [currentTiltState] based on the past [frameTiltStates], catching flapping states
     * between [TiltState.TOO_MUCH_DOWN] and [TiltState.TOO_MUCH_UP].
     */
    private fun calculateNewState(): TiltState {
        val numTooMuchDownFrames = frameTiltStates.count { it == TiltState.TOO_MUCH_DOWN }
        val numTooMuchUpFrames = frameTiltStates.count { it == TiltState.TOO_MUCH_UP }

        // 160 of 200 frames (80%) must agree before a warning is raised.
        val tooMuchDownFraction = numTooMuchDownFrames.toFloat() / MEASUREMENT_WINDOW_SIZE
        val tooMuchUpFraction = numTooMuchUpFrames.toFloat() / MEASUREMENT_WINDOW_SIZE

        return when {
            // Down is checked first; both fractions cannot reach 0.8 together, so order only
            // matters if the threshold falls.
            tooMuchDownFraction >= MIN_WARNING_FRACTION -> TiltState.TOO_MUCH_DOWN
            tooMuchUpFraction >= MIN_WARNING_FRACTION -> TiltState.TOO_MUCH_UP
            else -> TiltState.NORMAL
        }
    }

    /**
     * Checks if there was a tilt state change between the two states [frameTiltState] and [currentTiltState].
     * If [currentTiltState] is [TiltState.NORMAL] or if [currentTiltState] and [frameTiltState] are the same,
     * don't warn a change and hence return false.
     * If a change is detected: warn immediately with a reset.
     */
    private fun hasTooMuchTiltStateChanged(frameTiltState: TiltState): Boolean {
        return when {
            currentTiltState == TiltState.NORMAL -> false // no warning in this case
            currentTiltState == frameTiltState -> false // no warning in this case
            else -> true // warning in every other case
        }
    }

    /**
     * Resets the [currentTiltState] and [frameTiltStates].
     */
    private fun reset() {
        currentTiltState = TiltState.NORMAL
        frameTiltStates.clear()
    }
}
