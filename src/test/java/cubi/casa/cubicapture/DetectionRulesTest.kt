/*
 * Tests each detector on its own, outside the host. Every frame is an ARCore Frame made through
 * Robolectric's Shadow that carries one scene line. The state a detector reports comes back
 * through its callback into a local variable, which keeps its starting value when the callback
 * never fires. The frame counts in these tests pin the exact frame on which a state first changes,
 * such as 200 for tilt and 300 for the orientation abort.
 */
package cubi.casa.cubicapture

import android.hardware.Sensor
import android.hardware.SensorManager
import com.google.ar.core.Frame
import cubi.casa.cubicapture.detection.CCTrackingState
import cubi.casa.cubicapture.detection.DriftDetection
import cubi.casa.cubicapture.detection.DriftState
import cubi.casa.cubicapture.detection.FastMovementDetection
import cubi.casa.cubicapture.detection.FastMovementState
import cubi.casa.cubicapture.detection.Orientation
import cubi.casa.cubicapture.detection.OrientationDetection
import cubi.casa.cubicapture.detection.ProximityDetection
import cubi.casa.cubicapture.detection.ProximityState
import cubi.casa.cubicapture.detection.SidewaysWalkDetection
import cubi.casa.cubicapture.detection.SidewaysWalkState
import cubi.casa.cubicapture.detection.TiltDetection
import cubi.casa.cubicapture.detection.TiltState
import cubi.casa.cubicapture.detection.TrackingFailureState
import cubi.casa.cubicapture.detection.TrackingManager
import cubi.casa.cubicapture.processing.AreaAverage
import cubi.casa.cubicapture.processing.DepthSampleData
import cubi.casa.cubicapture.stubs.SceneFrame
import cubi.casa.cubicapture.stubs.ShadowFrame
import cubi.casa.cubicapture.stubs.ShadowSession
import cubi.casa.cubicapture.utils.StatusCode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder

/** The detectors' rules, fed ARCore frames of the stand-in device. */
@RunWith(RobolectricTestRunner::class)
class DetectionRulesTest {
    /**
     * JUnit makes a new instance for each test, so each test starts from this index. Every frame
     * moves it on by three, so timestamps keep rising across all the frames a test builds, even
     * between different detectors.
     */
    private var index = SceneFrame.INITIALIZING_FRAMES

    /** The next frame (a tenth of a second later) of a scene line. */
    private fun frame(line: String): Frame = Shadow.newInstanceOf(Frame::class.java).also {
        // The frame's scene holds only this one line, placed at the current index.
        Shadow.extract<ShadowFrame>(it).scene = SceneFrame.frame(listOf(line), index)
        index += 3
    }

    private fun orientation(roll: Float, tilt: Float = -20f): Orientation {
        var result = Orientation.UNKNOWN
        // The callback passes the old state, the new one and an abort flag; only the new state is
        // kept.
        OrientationDetection().getOrientation(frame(CaptureHostTest.line(roll = roll, tilt = tilt))) { _, new, _ -> result = new }
        return result
    }

    @Test
    fun orientationFollowsTheDeviceRoll() {
        assertEquals(Orientation.PORTRAIT, orientation(0f))
        // A steep downward tilt does not change the orientation found at roll 0.
        assertEquals(Orientation.PORTRAIT, orientation(0f, tilt = -60f))
        assertEquals(Orientation.REVERSE_LANDSCAPE, orientation(90f))
        assertEquals(Orientation.UPSIDE_DOWN, orientation(180f))
        assertEquals(Orientation.LANDSCAPE, orientation(270f))
    }

    @Test
    fun aWrongOrientationAbortsOnceAfter300Frames() {
        val detection = OrientationDetection()
        // 400 frames, all rolled 90 degrees, on one detector.
        val aborts = (1..400).map { n ->
            var abort = false
            detection.getOrientation(frame(CaptureHostTest.line(roll = 90f))) { _, _, shouldAbort -> abort = shouldAbort }
            abort
        }
        // The abort flag must be set on the 300th frame only and never after it; index + 1 makes
        // the frame numbers count from 1.
        assertEquals(listOf(300), aborts.withIndex().filter { it.value }.map { it.index + 1 })
        assertEquals(Orientation.REVERSE_LANDSCAPE, detection.lastKnownOrientation)
    }

    private fun tiltAfter(frames: Int, tilt: Float, detection: TiltDetection = TiltDetection()): TiltState {
        var state = TiltState.NORMAL
        // A fresh detector is used unless one is passed in; a shared one carries its window over
        // from earlier calls.
        repeat(frames) { detection.getTiltState(frame(CaptureHostTest.line(tilt = tilt))) { _, new -> state = new } }
        return state
    }

    @Test
    fun tiltIsJudgedOverItsWindowAndClearedAtOnce() {
        assertEquals(TiltState.NORMAL, tiltAfter(250, -20f))
        // 199 frames at -60 degrees are still NORMAL, and the 200th makes it TOO_MUCH_DOWN.
        assertEquals(TiltState.NORMAL, tiltAfter(199, -60f))
        val detection = TiltDetection()
        assertEquals(TiltState.TOO_MUCH_DOWN, tiltAfter(200, -60f, detection))
        // On the same detector, a single frame at +10 degrees clears the warning at once.
        assertEquals(TiltState.NORMAL, tiltAfter(1, 10f, detection))
        assertEquals(TiltState.TOO_MUCH_UP, tiltAfter(200, 10f))
    }

    @Test
    fun walkingSidewaysTellsWhereToTurn() {
        fun walk(dx: Float): SidewaysWalkState {
            val detection = SidewaysWalkDetection()
            var state = SidewaysWalkState.NONE
            // 61 frames, each moved dx along x and passed its frame number n; 0.06 m a frame comes
            // to 3.6 m over the run.
            for (n in 0..60) detection.getSidewaysWalkState(frame(CaptureHostTest.line(x = n * dx)), n) { _, new -> state = new }
            return state
        }
        assertEquals(SidewaysWalkState.TURN_RIGHT, walk(0.06f))
        assertEquals(SidewaysWalkState.TURN_LEFT, walk(-0.06f))
        assertEquals(SidewaysWalkState.NONE, walk(0f))
    }

    @Test
    fun proximityNeedsThreeCloseAreasAndHoldsItsWarning() {
        fun depth(depth: Float, closeAreas: Int = 12) =
            DepthSampleData(depth, 1f, 1f, List(12) { AreaAverage(if (it < closeAreas) depth else 3f, 1f, 1f) }, 0)
        val detection = ProximityDetection()
        var state = ProximityState.NORMAL
        fun check(data: DepthSampleData, frameNumber: Int): ProximityState {
            val frame = frame(CaptureHostTest.line())
            // The sample takes the frame's own timestamp, so depth and frame agree in time.
            detection.getProximityState(frame, data.copy(timestamp = frame.timestamp), frameNumber) { _, new -> state = new }
            return state
        }
        // Two areas at 0.5 m are not enough, but all twelve are.
        assertEquals(ProximityState.NORMAL, check(depth(0.5f, closeAreas = 2), 1))
        assertEquals(ProximityState.TOO_CLOSE, check(depth(0.5f), 2))
        // The warning holds through frame 31, even at 3 m, and 1.2 m at frame 32 keeps it. 1.5 m
        // at frame 33 clears it.
        assertEquals(ProximityState.TOO_CLOSE, check(depth(3f), 31))
        assertEquals(ProximityState.TOO_CLOSE, check(depth(1.2f), 32))
        assertEquals(ProximityState.NORMAL, check(depth(1.5f), 33))
    }

    @Test
    fun driftTellsJumpsFromSliding() {
        val detection = DriftDetection()
        assertEquals(DriftState.NONE, detection.getDriftState(frame(CaptureHostTest.line())))
        // A 5 cm step is NONE, while a 3 m step from one frame to the next is JUMPED.
        assertEquals(DriftState.NONE, detection.getDriftState(frame(CaptureHostTest.line(z = -0.05f))))
        assertEquals(DriftState.JUMPED, detection.getDriftState(frame(CaptureHostTest.line(z = -3f))))
        // 0.4 m a frame, about 4 m a second at the frame spacing below.
        val glide = (1..12).map { detection.getDriftState(frame(CaptureHostTest.line(z = -3f - it * 0.4f))) }
        // Frames three apart are just under 0.1 s apart: a second of sliding takes 11 steps.
        assertEquals(DriftState.SLIDING, glide[10])
        // No state other than NONE comes before step 11, which is already SLIDING.
        assertEquals(10, glide.indexOfFirst { it != DriftState.NONE })
    }

    @Test
    fun fastTurningFollowsTheGyroscope() {
        val context = RuntimeEnvironment.getApplication()
        val sensorManager = context.getSystemService(SensorManager::class.java)!!
        var state = FastMovementState.NORMAL
        val callback = { _: FastMovementState, new: FastMovementState -> state = new }
        // Before ShadowSession.installDevice, a new detector reports FAILURE on its first frame.
        FastMovementDetection(context).getFastMovementState(frame(CaptureHostTest.line()), callback)
        assertEquals(FastMovementState.FAILURE, state)

        ShadowSession.installDevice(context)
        val detection = FastMovementDetection(context).apply { startUpdating() }
        val gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)!!
        fun turn(speed: Float): FastMovementState {
            // One gyroscope reading, in radians a second about the y axis, then one frame for the
            // detector to judge it.
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, floatArrayOf(0f, speed, 0f)).build(), gyroscope)
            detection.getFastMovementState(frame(CaptureHostTest.line()), callback)
            return state
        }
        assertEquals(FastMovementState.FAST_TURNING, turn(2f))
        // 1.2 radians a second still counts as fast, while 0.3 brings back NORMAL.
        assertEquals(FastMovementState.FAST_TURNING, turn(1.2f))
        assertEquals(FastMovementState.NORMAL, turn(0.3f))
    }

    @Test
    fun trackingErrorsAreHeldAndFailuresCounted() {
        val manager = TrackingManager()
        var state = CCTrackingState.NONE
        fun track(line: String, recording: CubiCapture.RecordingState): CCTrackingState {
            manager.getCCTrackingState(frame(line).camera, recording) { _, new -> state = new }
            return state
        }
        val paused = CaptureHostTest.line(state = "PAUSED")
        val dark = CaptureHostTest.line(state = "PAUSED", reason = "INSUFFICIENT_LIGHT")
        // A PAUSED frame before recording is INITIALIZING, and moving from NONE to it gives
        // SESSION_INITIALIZED.
        assertEquals(CCTrackingState.INITIALIZING, track(paused, CubiCapture.RecordingState.NOT_STARTED))
        assertEquals(StatusCode.SESSION_INITIALIZED, CCTrackingState.NONE.getStatusCode(CCTrackingState.INITIALIZING))
        assertEquals(CCTrackingState.NONE, track(CaptureHostTest.line(), CubiCapture.RecordingState.NOT_STARTED))
        assertEquals(CCTrackingState.INSUFFICIENT_LIGHT, track(dark, CubiCapture.RecordingState.RECORDING))
        // A tracked frame clears the error only once 30 error frames piled up.
        assertEquals(CCTrackingState.INSUFFICIENT_LIGHT, track(CaptureHostTest.line(), CubiCapture.RecordingState.RECORDING))
        repeat(28) { track(dark, CubiCapture.RecordingState.RECORDING) }
        // After 28 more dark frames, the next tracked frame clears it, and that change gives
        // TRACKING_AGAIN.
        assertEquals(CCTrackingState.NONE, track(CaptureHostTest.line(), CubiCapture.RecordingState.RECORDING))
        assertEquals(StatusCode.TRACKING_AGAIN, CCTrackingState.NONE.getStatusCode(CCTrackingState.INSUFFICIENT_LIGHT))

        val failures = TrackingManager()
        // A fresh manager fed 150 PAUSED frames and never tracking.
        val neverTracked = (1..150).map { failures.getTrackingFailureState(frame(paused).camera) }
        assertEquals(TrackingFailureState.NOT_ABLE_TO_START_TRACKING, neverTracked[59])
        assertEquals(TrackingFailureState.NOT_TRACKING_FOR_TOO_LONG, neverTracked[149])
        // NOT_ABLE_TO_START_TRACKING comes on frame 60 and NOT_TRACKING_FOR_TOO_LONG on frame 150.
        // Every other frame is NONE, so each is reported once.
        assertEquals(2, neverTracked.count { it != TrackingFailureState.NONE })
    }
}
