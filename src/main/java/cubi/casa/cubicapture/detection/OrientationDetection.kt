/*
 * Classifies the device orientation once per ARCore frame from the camera pose's pitch and yaw,
 * and reports the previous and new orientation through a callback. Each call stores its result, so
 * the next call's previous value is this call's result. The class also counts consecutive invalid
 * frames and flags an abort on exactly the 300th.
 */
package cubi.casa.cubicapture.detection

import com.google.ar.core.Frame
import com.google.ar.core.TrackingState
import cubi.casa.cubicapture.utils.getAngles
import kotlin.math.abs

/**
 * Helper class to detect the device orientation.
 */
class OrientationDetection {
    private var orientation = Orientation.UNKNOWN
    var lastKnownOrientation = Orientation.PORTRAIT
        private set
    private var wrongOrientationFrames = 0
    private val wrongOrientationFramesAbortThreshold = 300

    /**
     * Detect the device orientation.
     */
    fun getOrientation(
        frame: Frame,
        callback: (previousOrientation: Orientation, orientation: Orientation, shouldAbortScan: Boolean) -> Unit
    ) {
        val previousOrientation = orientation

        updateOrientation(frame = frame)

        if (orientation != Orientation.UNKNOWN)
            lastKnownOrientation = orientation

        var shouldAbortScan = false
        if (orientation.isValidOrientation())
            wrongOrientationFrames = 0
        else {
            wrongOrientationFrames += 1
            // This uses equality rather than >=, so the abort flag is raised once per run of
            // invalid frames. Later invalid frames keep counting past the threshold without
            // raising it again.
            shouldAbortScan = wrongOrientationFrames == wrongOrientationFramesAbortThreshold
        }

        callback(previousOrientation, orientation, shouldAbortScan)
    }

    private fun updateOrientation(frame: Frame) {
        if (frame.camera.trackingState != TrackingState.TRACKING) {
            orientation = Orientation.UNKNOWN
            return
        }

        val quaternion = frame.camera.pose.rotationQuaternion
        val angles = getAngles(quaternion)
        val pitch = angles[0] * 180 / Math.PI
        val yaw = angles[1] * 180 / Math.PI

        val base = when {
            pitch >= 0  -> 90.0
            else        -> -90.0
        }

        // Example: pitch 80°, yaw 10° gives base 90, relPitch 10 and relYaw 10. Yaw neither
        // exceeds 45 nor relPitch, so the landscape branch runs, and pitch inside -90..90 yields
        // LANDSCAPE.
        val relPitch = abs(pitch - base)
        val relYaw = abs(yaw)

        orientation = if (relYaw > 45 || relYaw > relPitch) {
            when {
                yaw < 0 -> Orientation.PORTRAIT
                else    -> Orientation.UPSIDE_DOWN
            }
        } else {
            when {
                pitch in -90.0..90.0    -> Orientation.LANDSCAPE
                else                    -> Orientation.REVERSE_LANDSCAPE
            }
        }
    }
}
