/*
 * Samples horizontal camera movement every fifth handled frame and reports when most recent steps
 * point sideways relative to the camera's roll, passing TURN_LEFT or TURN_RIGHT to a callback
 * along with the previous state. Step directions build up in movementDirectionList until about 2
 * units of horizontal travel have been recorded. A large jump, roll drift beyond 20° from the
 * first sample, lost tracking, or the last three recorded steps being non-sideways clears that
 * record. Once a sideways state is set, it is held for at least 30 handled frames from when it
 * began, because both reset and the short-distance path only return to NONE after that gap.
 */
package cubi.casa.cubicapture.detection

import com.google.ar.core.Frame
import com.google.ar.core.TrackingState
import cubi.casa.cubicapture.utils.getCameraRoll
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

/**
 * Detection of sideways walking while moving the scanner device.
 */
class SidewaysWalkDetection {
    private var state = SidewaysWalkState.NONE
    /**
     * previousTranslation is updated on every sample, so steps below this size are dropped rather
     * than summed. Slow movement between samples is never recorded.
     */
    private val minimumDistanceThreshold = 0.1 // Roughly in meters
    private val maximumDistanceThreshold = 2.0 // Roughly in meters
    private val totalDistanceThreshold = 2.0 // Roughly in meters
    /**
     * Degrees, compared with the roll change since the first sample of the current accumulation.
     */
    private val cameraRollThreshold = 20
    private val sidewaysDirectionsFractionThreshold = 0.8
    private val correctWalksThreshold = 3 // Can allow this many correct walks in between sideways walks
    private val sidewaysRightRange = 60.0..120.0
    private val sidewaysLeftRange = 240.0..300.0
    private var firstCameraRoll = 0.0
    private var previousTranslation: FloatArray? = null
    private var totalDistanceHorizontal = 0F
    private var movementDirectionList = mutableListOf<Double>()
    private var sidewaysWalkFrameNum = 0
    private val sidewaysWalkMinimumFramesThreshold = 30
    /**
     * Detects if we are walking sideways while moving the scanner device.
     */
    fun getSidewaysWalkState(
        frame: Frame,
        handledFrames: Int,
        callback: (previousSidewaysWalkState: SidewaysWalkState, sidewaysWalkState: SidewaysWalkState) -> Unit
    ) {
        val previousState = state
        updateSidewaysWalkState(frame, handledFrames)

        callback(previousState, state)
    }

    private fun updateSidewaysWalkState(frame: Frame, handledFrames: Int) {
        if ((handledFrames % 5) != 0) {
            return
        }

        if (frame.camera.trackingState != TrackingState.TRACKING) {
            reset(handledFrames = handledFrames, shouldResetPreviousTranslation = true)
            return
        }

        val currTranslation = frame.camera.pose.translation
        // On the first sample after tracking is lost, the step is zero and only seeds
        // previousTranslation.
        val prevTranslation = previousTranslation ?: currTranslation

        val xTranslation = (currTranslation[0] - prevTranslation[0])
        val zTranslation = (currTranslation[2] - prevTranslation[2])

        previousTranslation = currTranslation

        val euclideanDistance = sqrt(xTranslation*xTranslation + zTranslation*zTranslation)
        if (euclideanDistance >= maximumDistanceThreshold) {
            reset(handledFrames = handledFrames)
            return
        }

        // Heading of the step in the x–z plane, in degrees: atan2(x, -z) gives 0 for motion along
        // -z and 90 for motion along +x.
        val cameraRotationZ = atan2(xTranslation.toDouble(), (zTranslation * -1).toDouble()) * 180 / Math.PI
        val cameraRoll = getCameraRoll(frame.camera)
        val cameraRotationX = cameraRoll * 180 / Math.PI

        // Subtracting the negated roll adds it, turning the world heading into a heading relative
        // to the device. For example, heading 100° with roll -10° gives 90°, which falls in
        // sidewaysRightRange.
        val cameraRotationZadjusted = cameraRotationZ - (cameraRotationX *-1)

        // since cameraRotationZadjusted is the direction of movement, it should be between 0 to 360 instead of -180 to 180
        val movementDirection = if (cameraRotationZadjusted < 0) cameraRotationZadjusted + 360 else cameraRotationZadjusted

        if (movementDirectionList.isEmpty()) {
            firstCameraRoll = cameraRoll * 180/ Math.PI
        }
        // calculate delta between first cameraRoll and current cameraRoll
        var deltaCameraRoll = abs(cameraRoll * 180/ Math.PI -firstCameraRoll)
        // Wraps the difference so a roll crossing ±180° is measured the short way. For example, a
        // difference of 350° becomes -10° and passes the 20° check.
        if (deltaCameraRoll > 180) {
            deltaCameraRoll -= 360
        }
        // if the difference more than cameraRollThreshold, then reset
        if (abs(deltaCameraRoll) > cameraRollThreshold) {
            reset(handledFrames = handledFrames)
            return
        }

        if (euclideanDistance >= minimumDistanceThreshold) {
            // An accumulation never starts with a non-sideways step, so the list's first entry is
            // always sideways.
            val firstMeasurementAndNotSideways = movementDirectionList.isEmpty() && !isSidewaysDirection(movementDirection)

            if (!firstMeasurementAndNotSideways) {
                movementDirectionList.add(movementDirection)
                totalDistanceHorizontal += euclideanDistance.toFloat()
            }
        }

        if (totalDistanceHorizontal < totalDistanceThreshold) {
            // Below the distance target the state is kept, falling back to NONE only once 30
            // handled frames have passed since the sideways walk began.
            if (handledFrames - sidewaysWalkFrameNum >= sidewaysWalkMinimumFramesThreshold) {
                state = SidewaysWalkState.NONE
            }
            return
        }

        val enoughCorrectWalks = movementDirectionList.takeLast(correctWalksThreshold).all { direction ->
            !isSidewaysDirection(direction)
        }

        if (enoughCorrectWalks) {
            reset(handledFrames = handledFrames)
            return
        }

        val sidewaysWalkDirection = movementDirectionList.filter { direction ->
            isSidewaysDirection(direction)
        }

        val sidewaysWalkSize = sidewaysWalkDirection.size

        // At least 80% of recorded steps must be sideways. With 5 steps, 4 sideways passes (4 ≥
        // 4.0), while 3 fails and resets.
        if (sidewaysWalkSize < sidewaysDirectionsFractionThreshold * movementDirectionList.size) {
            reset(handledFrames = handledFrames)
            return
        }

        // Catch the frame where you start walking sideways
        if (state == SidewaysWalkState.NONE) {
            // Only the start of a run is stored, so the 30-frame hold counts from when sideways
            // walking was first detected, not from its latest confirmation.
            sidewaysWalkFrameNum = handledFrames
        }

        // Right-range steps (60–120) and left-range steps (240–300) lie on opposite sides of 180°,
        // so the average follows the side with the most weight. For example, 90, 90 and 270
        // average 150, giving TURN_RIGHT.
        val averageDirection = sidewaysWalkDirection.sum() / sidewaysWalkSize
        val isTurnLeft = averageDirection > 180
        state = if (isTurnLeft) SidewaysWalkState.TURN_LEFT else SidewaysWalkState.TURN_RIGHT
    }

    private fun isSidewaysDirection(directionDegrees: Double): Boolean {
        return directionDegrees in sidewaysRightRange || directionDegrees in sidewaysLeftRange
    }

    /**
     * previousTranslation is kept unless asked otherwise, so the next sample measures its step
     * from the last pose. Only lost tracking drops it.
     */
    private fun reset(handledFrames: Int, shouldResetPreviousTranslation: Boolean = false) {
        if (shouldResetPreviousTranslation) {
            previousTranslation = null
        }
        movementDirectionList.clear()
        totalDistanceHorizontal = 0F
        if (handledFrames - sidewaysWalkFrameNum >= sidewaysWalkMinimumFramesThreshold) {
            state = SidewaysWalkState.NONE
        }
    }
}
