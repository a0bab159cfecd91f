package cubi.casa.cubicapture.detection

import com.google.ar.core.Frame
import com.google.ar.core.TrackingState
import cubi.casa.cubicapture.processing.AreaAverage
import cubi.casa.cubicapture.processing.DepthSampleData
import kotlin.math.abs

/**
 * Helper class to detect if the scanner device is too close to an object.
 */
class ProximityDetection {
    /**
     * Depth values are compared directly with MIN_PROXIMITY_DISTANCE and PROXIMITY_HYSTERESIS, so
     * they share one unit.
     */
    private companion object {
        /**
         * Depth samples more than 3 seconds away from the frame time, earlier or later, are not
         * used.
         */
        private const val DEPTH_DATA_EXPIRATION_THRESHOLD_NANOS = 3_000_000_000L // 3 seconds
        private const val MIN_PROXIMITY_DISTANCE = 1.0F
        private const val PROXIMITY_HYSTERESIS = 0.4F
        private const val TOO_CLOSE_STATE_DURATION_FRAMES = 30
        /**
         * At least three areas must pass, so one noisy area cannot trigger the warning.
         */
        private const val TOO_CLOSE_AREA_COUNT_THRESHOLD = 3 // number of areas that have to be too close in order to show that
        // "too close" warning
        private const val AREA_COVERAGE_THRESHOLD = 0.25F
        private const val AREA_CONFIDENCE_THRESHOLD = 0.25F
    }

    /**
     * frameEnteredTooCloseState only means something while state is TOO_CLOSE.
     */
    private var state = ProximityState.NORMAL
    private var frameEnteredTooCloseState = 0

    /**
     * Detects if the scanner device is too close.
     */
    fun getProximityState(
        frame: Frame,
        depthSampleData: DepthSampleData?,
        frameNumber: Int,
        callback: (previousProxState: ProximityState, proxState: ProximityState) -> Unit
    ) {
        val previousProxState = state

        // Lost tracking, missing depth or stale depth all drop straight to NORMAL, even inside the
        // minimum TOO_CLOSE duration.
        if (frame.camera.trackingState == TrackingState.TRACKING && depthSampleData != null &&
            !isDepthOutdated(frame.timestamp, depthSampleData.timestamp)
        ) {
            updateProximityState(depthSampleData, frameNumber)
        } else {
            reset()
        }


        callback(previousProxState, state)
    }

    /**
     * Checks if [depthDataTimestamp] is relatively close ([DEPTH_DATA_EXPIRATION_THRESHOLD_NANOS]) to [frameTimestamp].
     * If the timestamp is not close, the data is outdated and should not be used.
     */
    private fun isDepthOutdated(frameTimestamp: Long, depthDataTimestamp: Long): Boolean =
        abs(frameTimestamp - depthDataTimestamp) > DEPTH_DATA_EXPIRATION_THRESHOLD_NANOS

    /**
     * Checks if an object is too close based on the provided [depthSampleData] and updates the proximity state.
     * Can handle sporadic outliers or flickering.
     */
    private fun updateProximityState(depthSampleData: DepthSampleData, frameNumber: Int) {
        // If we entered TOO_CLOSE state, we always want it to be shown in the UI for at least TOO_CLOSE_STATE_DURATION_FRAMES.
        // If that duration hasn't been met yet, we can skip any further checks.
        if (state == ProximityState.TOO_CLOSE && !isTooCloseDurationMet(frameNumber)) return

        // The hysteresis in isTooClose depends on the current state, so this count has to run
        // before the state changes.
        val isTooClose = depthSampleData.areaAverages.count { isTooClose(it) } >= TOO_CLOSE_AREA_COUNT_THRESHOLD

        // We want to go from TOO_CLOSE to NORMAL in one frame if the object is now too far away.
        // This is okay because we already showed the required TOO_CLOSE_STATE_DURATION_FRAMES on the previous frames.
        if (state == ProximityState.TOO_CLOSE && !isTooClose) {
            reset()
            return
        }

        // Enter TOO_CLOSE state and remember the frame in which it happened.
        if (state == ProximityState.NORMAL && isTooClose) {
            state = ProximityState.TOO_CLOSE
            frameEnteredTooCloseState = frameNumber
        }
    }

    /**
     * Checks if we entered the [ProximityState.TOO_CLOSE] state some frames ago and the duration is met so we can change the state again.
     */
    private fun isTooCloseDurationMet(frameNumber: Int): Boolean {
        // With entry at frame 100, TOO_CLOSE is held through frame 129 and may clear at 130.
        return frameNumber >= frameEnteredTooCloseState + TOO_CLOSE_STATE_DURATION_FRAMES
    }

    /**
     * Checks if [areaAverage] is too close based on its [AreaAverage.averageDepth].
     */
    private fun isTooClose(areaAverage: AreaAverage): Boolean {
        if (areaAverage.coverage < AREA_COVERAGE_THRESHOLD ||
            areaAverage.averageConfidence < AREA_CONFIDENCE_THRESHOLD) {
            return false
        }

        // Apply a slight hysteresis on the threshold to prevent the app from constantly switching states and messing with the same edge case distances.
        // Only apply hysteresis to the state goal of "NORMAL".
        // For example: We want to go from "NORMAL" to "TOO_CLOSE" and back at the same exact distance. This should be fine if we started at "NORMAL".
        // But if we start at "TOO_CLOSE", we "get farther away" and then go too close again *at the exact same distance*, we restart immediately "NORMAL" again. This is the problem that should be fixed here.
        // If we always add another PROXIMITY_HYSTERESIS, the distance needs to be beyond that range in order to go back to "NORMAL".
        val hysteresis = if (state == ProximityState.TOO_CLOSE) PROXIMITY_HYSTERESIS else 0F

        // Entering needs depth under 1.0; once TOO_CLOSE, depth must reach 1.4 or more to clear.
        return areaAverage.averageDepth < MIN_PROXIMITY_DISTANCE + hysteresis
    }

    /**
     * frameEnteredTooCloseState is left as is; it is overwritten on the next entry.
     */
    private fun reset() {
        state = ProximityState.NORMAL
    }
}
