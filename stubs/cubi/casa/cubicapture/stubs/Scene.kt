// Stand-in for the world an ARCore device sees (no such device here): the frames of a scene,
// each turned into ARCore's own camera pose, the device's pose and what the camera sees.
package cubi.casa.cubicapture.stubs

import com.google.ar.core.Pose
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import java.io.File
import kotlin.math.cos
import kotlin.math.sin

/**
 * One camera frame: tracking, the device's position (metres, y up), heading (degrees, turning
 * right), tilt (negative: camera pointing down) and roll (0 portrait upright, 90 / 180 / 270
 * turned clockwise), light intensity (0..1) and the distance ahead (metres, 0: no depth).
 */
data class SceneFrame(
    val index: Int,
    val trackingState: TrackingState,
    val failureReason: TrackingFailureReason,
    val position: FloatArray,
    val heading: Float,
    val tilt: Float,
    val roll: Float,
    val light: Float,
    val distance: Float,
) {
    /** 30 frames a second. */
    val timestamp: Long get() = (index + 1) * FRAME_NANOS

    /** The phone's own axes: x right, y up the screen, z out of the screen. */
    val devicePose: Pose
        get() = Pose.makeTranslation(position[0], position[1], position[2])
            .compose(rotation(1, -heading)).compose(rotation(0, tilt)).compose(rotation(2, -roll))

    /**
     * The pose of the back camera's sensor, which is mounted landscape: its x axis runs to the
     * phone's bottom, its y axis to the phone's right, and it looks along its -z axis.
     */
    val cameraPose: Pose get() = devicePose.compose(rotation(2, -90f))

    companion object {
        const val FRAME_NANOS = 1_000_000_000L / 30
        const val PROPERTY = "cubicapture.scene"

        /** Frames an ARCore session spends initializing before it tracks. */
        const val INITIALIZING_FRAMES = 10

        /** The device standing still, tracking, upright with the camera 20 degrees down. */
        private const val DEFAULT_LINE = "1 TRACKING NONE 0 1.5 0 0 -20 0 0.8 3"

        private fun rotation(axis: Int, degrees: Float): Pose {
            val half = Math.toRadians(degrees / 2.0)
            val q = FloatArray(4)
            q[axis] = sin(half).toFloat()
            q[3] = cos(half).toFloat()
            return Pose.makeRotation(q[0], q[1], q[2], q[3])
        }

        /**
         * The scene's lines from the file named by the system property, one line a frame with
         * its repeat count first; `#` starts a comment.
         */
        fun load(): List<String> {
            val lines = System.getProperty(PROPERTY)?.let { File(it).readLines() } ?: listOf(DEFAULT_LINE)
            return lines.map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }
                .flatMap { line -> List(line.substringBefore(' ').toInt()) { line } }
        }

        /** Frame [index] of the scene; after its last line, that frame repeats. */
        fun frame(lines: List<String>, index: Int): SceneFrame {
            if (index < INITIALIZING_FRAMES) {
                return parse(index, lines.first()).copy(trackingState = TrackingState.PAUSED, failureReason = TrackingFailureReason.NONE)
            }
            return parse(index, lines[minOf(index - INITIALIZING_FRAMES, lines.size - 1)])
        }

        private fun parse(index: Int, line: String): SceneFrame {
            val f = line.split(Regex("\\s+"))
            val number = { i: Int -> f[i].toFloat() }
            return SceneFrame(
                index, TrackingState.valueOf(f[1]), TrackingFailureReason.valueOf(f[2]),
                floatArrayOf(number(3), number(4), number(5)), number(6), number(7), number(8), number(9), number(10)
            )
        }
    }
}
