package cubi.casa.cubicapture.detection

import com.google.ar.core.Frame
import com.google.ar.core.TrackingState
import kotlin.math.sqrt

/**
 * Detects drift of the tracked device position between handled frames.
 */
class DriftDetection {
    private companion object {
        /**
         * A step longer than this between two handled frames (about 0.1 s apart) is a jump.
         */
        private const val JUMP_DISTANCE_METERS = 1.0f
        /**
         * Sustained for SLIDING_DURATION_NANOS, this speed counts as sliding.
         */
        private const val SLIDING_SPEED_METERS_PER_SECOND = 2.5f
        /**
         * Sliding must last this long, so one quick move is not taken for it.
         */
        private const val SLIDING_DURATION_NANOS = 1_000_000_000L
        private const val NANOS_PER_SECOND = 1_000_000_000f
    }

    private var previousTranslation: FloatArray? = null
    private var previousTimestamp = 0L
    private var slidingStartTimestamp: Long? = null

    /**
     * Returns the drift state of [frame] relative to the previous frame passed here; only
     * tracked frames are compared.
     */
    fun getDriftState(frame: Frame): DriftState {
        val camera = frame.camera
        if (camera.trackingState != TrackingState.TRACKING) {
            // Tracking loss resets, so the next tracked frame only sets the reference.
            previousTranslation = null
            slidingStartTimestamp = null
            return DriftState.NONE
        }

        val translation = camera.pose.translation
        val timestamp = frame.timestamp
        val previous = previousTranslation
        val previousTime = previousTimestamp
        previousTranslation = translation
        previousTimestamp = timestamp
        // A repeated or earlier timestamp would give a zero or negative time step.
        if (previous == null || timestamp <= previousTime) return DriftState.NONE

        val dx = translation[0] - previous[0]
        val dy = translation[1] - previous[1]
        val dz = translation[2] - previous[2]
        val distance = sqrt(dx * dx + dy * dy + dz * dz)
        // Checked before speed, so a jump never counts toward sliding.
        if (distance > JUMP_DISTANCE_METERS) {
            slidingStartTimestamp = null
            return DriftState.JUMPED
        }

        // 0.3 m in 0.1 s is 3 m/s, fast enough to count.
        val speed = distance / ((timestamp - previousTime) / NANOS_PER_SECOND)
        if (speed < SLIDING_SPEED_METERS_PER_SECOND) {
            slidingStartTimestamp = null
            return DriftState.NONE
        }
        // The sliding started with the step from the previous frame.
        val slidingStart = slidingStartTimestamp ?: previousTime.also { slidingStartTimestamp = it }
        // At about 0.1 s steps, some 10 fast steps in a row are needed.
        if (timestamp - slidingStart < SLIDING_DURATION_NANOS) return DriftState.NONE
        // Reset, so continued sliding is reported again only after another full second.
        slidingStartTimestamp = null
        return DriftState.SLIDING
    }
}
