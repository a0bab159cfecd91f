package cubi.casa.cubicapture.detection

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.google.ar.core.Frame
import com.google.ar.core.TrackingState
import kotlin.math.sqrt

/**
 * Detects turning faster than scanning allows, from the gyroscope.
 */
class FastMovementDetection(context: Context) : SensorEventListener {
    private companion object {
        /**
         * Angular speeds in radians per second; the lower one ends the warning, so speeds near
         * the threshold don't make it flicker.
         */
        private const val FAST_TURNING_THRESHOLD = 1.5f
        private const val NORMAL_TURNING_THRESHOLD = 1.0f
        /**
         * A sampling period in microseconds: 100_000 gives about 10 readings per second.
         */
        private const val SENSOR_DELAY_MICROS = 100_000
    }

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val gyroscope: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    private var registered = false

    @Volatile
    private var angularSpeed = 0f
    private var state = FastMovementState.NORMAL

    fun startUpdating() {
        // Without a gyroscope nothing is registered and the state becomes FAILURE.
        if (registered || gyroscope == null) return
        sensorManager.registerListener(this, gyroscope, SENSOR_DELAY_MICROS)
        registered = true
    }

    fun stop() {
        if (registered) {
            sensorManager.unregisterListener(this)
            registered = false
        }
    }

    /**
     * Updates the state from the latest gyroscope reading while [frame] is tracked and passes the
     * previous and the new state to [callback].
     */
    fun getFastMovementState(
        frame: Frame,
        callback: (previousState: FastMovementState, state: FastMovementState) -> Unit
    ) {
        val previousState = state
        state = when {
            gyroscope == null -> FastMovementState.FAILURE
            // Untracked frames keep the state.
            frame.camera.trackingState != TrackingState.TRACKING -> state
            angularSpeed > FAST_TURNING_THRESHOLD -> FastMovementState.FAST_TURNING
            // Between 1.0 and 1.5 the state is kept: 1.2 after FAST_TURNING stays FAST_TURNING.
            angularSpeed < NORMAL_TURNING_THRESHOLD -> FastMovementState.NORMAL
            else -> state
        }
        // Called on every frame, changed or not.
        callback(previousState, state)
    }

    override fun onSensorChanged(event: SensorEvent?) {
        val values = event?.values ?: return
        // The rotation rate's magnitude in rad/s: readings of 1 on each axis give 1.73, above 1.5.
        angularSpeed = sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2])
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
