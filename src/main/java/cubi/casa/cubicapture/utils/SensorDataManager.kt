/*
 * Listens to the gyroscope and accelerometer and keeps their latest readings, remapped to portrait
 * axes on landscape-native devices. It also judges from ARCore camera poses whether the device's
 * axes line up as expected. onSensorChanged stores the last accelerometer event and the converted
 * values. updateAxesState, called with each ARCore frame, compares the camera's pitch and roll
 * with the dominant accelerometer axis and counts matching results until axesStateDetermined
 * latches true. While the latest state is WRONG, converted accelerometer values swap x and y.
 * startUpdating registers the listener and stop unregisters it, while addGyroData and
 * addAccelerometerData only append to lists that callers fill.
 */
package cubi.casa.cubicapture.utils

import android.content.Context
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.Display
import android.view.Surface
import com.google.ar.core.Frame
import com.google.ar.core.TrackingState
import cubi.casa.cubicapture.data.MotionData
import kotlin.math.abs

class SensorDataManager(context: Context) : SensorEventListener {

    private var sensorManager: SensorManager? = null
    private var gyroscopeSensor: Sensor? = null
    private var accelerometerSensor: Sensor? = null
    private var registered = false

    /**
     * Set once in init; when false, every reading is remapped from landscape-native to portrait
     * axes before use.
     */
    private var isNativePortrait = true

    /**
     * Latches true once ten consecutive identical VALID or WRONG states are seen; nothing in this
     * class sets it back to false.
     */
    var axesStateDetermined = false
        private set
    private var axesState = AxesState.UNKNOWN
    private var sameAxesStates = 0
    private val axesStateDeterminedThreshold = 10

    /**
     * Last raw accelerometer event; updateAxesState does nothing until one has arrived.
     */
    private var accelerometerEvent: SensorEvent? = null
    private var previousAccelerometerEventValues: FloatArray? = null
    private var previousAccelerometerTimestamp = 0L
    /**
     * Largest allowed change per second of any raw accelerometer axis; a faster change makes the
     * axes state UNKNOWN.
     */
    private val accelerationChangePsThreshold = 30.0f

    var gyroValues: FloatArray? = null
        private set
    var accelerometerValues: FloatArray? = null
        private set
    val gyroData: List<MotionData>
        get() = mutableGyroData
    private val mutableGyroData = ArrayList<MotionData>()
    val accelerometerData: List<MotionData>
        get() = mutableAccelerometerData
    private val mutableAccelerometerData = ArrayList<MotionData>()

    init {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // Either sensor may be null on devices without it, in which case startUpdating never
        // registers.
        gyroscopeSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        accelerometerSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val nativeOrientation = getDeviceNativeOrientation(context)
        isNativePortrait = nativeOrientation == Configuration.ORIENTATION_PORTRAIT
    }


    /**
     * Detects the device's native orientation (portrait or landscape)
     * @param context  A context to use when detecting the native orientation.
     */
    private fun getDeviceNativeOrientation(context: Context): Int {
        val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)

        val metrics = DisplayMetrics()
        display.getRealMetrics(metrics)

        val width = metrics.widthPixels
        val height = metrics.heightPixels

        // A null display falls back to rotation 0.
        val rotation = when(context.display?.rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }

        // At rotation 0 or 180 the current shape is the native shape, and at 90 or 270 it is
        // swapped; for example 1080x2400 at rotation 90 counts as landscape-native, and a square
        // screen at rotation 0 also counts as landscape.
        return if (((rotation == 0 || rotation == 180) && width >= height) ||
            ((rotation == 90 || rotation == 270) && width <= height)
        ) {
            Configuration.ORIENTATION_LANDSCAPE
        } else {
            Configuration.ORIENTATION_PORTRAIT
        }
    }


    fun updateAxesState(frame: Frame) {

        // Ensure tracking is good
        if (frame.camera.trackingState != TrackingState.TRACKING) return
        val accDataLocal = accelerometerEvent ?: return

        val magnitude = accDataLocal.values
        val q = frame.camera.pose.rotationQuaternion
        val angles: FloatArray = getAngles(q)
        // The first two angles are converted to degrees.
        val pitch = angles[0] * 180 / Math.PI
        val roll = angles[1] * 180 / Math.PI
        // Measures pitch against 90 degrees of its own sign: pitch 80 and pitch -100 both give a
        // pitchCompensated magnitude of 10.
        val pitchHorizonDeg = if (pitch >= 0) 90.0 else -90.0
        val pitchCompensated = pitch - pitchHorizonDeg
        val diffRoll = abs(roll)
        val diffPitch = abs(pitchCompensated)


        // Must run before the previous values and timestamp are overwritten, because
        // isOverThreshold reads previousAccelerometerTimestamp from the field; the clone keeps the
        // snapshot apart from the event's own array.
        val isOverThreshold = isOverThreshold(accDataLocal, previousAccelerometerEventValues)
        previousAccelerometerEventValues = magnitude.clone()
        previousAccelerometerTimestamp = accDataLocal.timestamp

        val diffX = abs(magnitude[0])
        val diffY = abs(magnitude[1])
        val rollAxisHigher = diffY > diffX
        // UNKNOWN when shaking or when the roll and pitch deviations are within 10 degrees of each
        // other; otherwise VALID if the larger accelerometer axis matches the larger deviation.
        // Example: diffRoll 40, diffPitch 5 and |y| > |x| gives VALID, while |x| > |y| gives
        // WRONG.
        val newVerticalState = if (isOverThreshold || abs(diffRoll - diffPitch) < 10) AxesState.UNKNOWN
            else if (rollAxisHigher == (diffRoll > diffPitch)) AxesState.VALID else AxesState.WRONG

        // A change of state or an UNKNOWN result restarts the run, so the count becomes 1 after
        // the increment and UNKNOWN can never reach the threshold.
        if (newVerticalState != axesState || newVerticalState == AxesState.UNKNOWN) sameAxesStates = 0
        sameAxesStates++
        axesState = newVerticalState
        if (sameAxesStates == axesStateDeterminedThreshold) axesStateDetermined = true
    }


    /**
     * Start updating the sensors.
     */
    fun startUpdating() {
        // Prevents registering twice.
        if (registered) return
        if (gyroscopeSensor == null || accelerometerSensor == null) {
            return
        }

        // A 100 ms sampling period, given in microseconds; the system treats it only as a hint.
        val sensorDelayInMicroseconds = 100000
        sensorManager?.registerListener(this, gyroscopeSensor, sensorDelayInMicroseconds)
        sensorManager?.registerListener(this, accelerometerSensor, sensorDelayInMicroseconds)
        registered = true
    }

    /**
     * Stop updating the sensors.
     */
    fun stop() {
        if (registered) {
            // Removes this listener from both sensors at once.
            sensorManager?.unregisterListener(this)
            registered = false
        }
    }

    /**
     * Add gyro data to the list of all the gyro data.
     * @param  values     The angular speeds of the device around the x, y and z axes.
     * @param  timestamp  The timestamp of the event in nanoseconds.
     */
    fun addGyroData(values: FloatArray, timestamp: Long) {
        // Reads indices 0 to 2, so arrays shorter than three elements throw.
        mutableGyroData.add(
            MotionData(
                timestamp,
                values[0],
                values[1],
                values[2]
            )
        )
    }

    /**
     * Add accelerometer data to the list of all the accelerometer data.
     * @param  values     The acceleration of the device around the x, y and z axe in units of g.
     * @param  timestamp  The timestamp of the event in nanoseconds.
     */
    fun addAccelerometerData(values: FloatArray, timestamp: Long) {
        mutableAccelerometerData.add(
            MotionData(
                timestamp,
                values[0],
                values[1],
                values[2]
            )
        )
    }

    private fun isOverThreshold(
        accelerometerEvent: SensorEvent,
        previousAccelerometerEventValues: FloatArray?
    ): Boolean {
        val sensorData = accelerometerEvent.values
        val sensorDataTimestamp = accelerometerEvent.timestamp
        var isAcceleratingTooMuch = false

        // The first event has no previous values and is never over the threshold.
        if (previousAccelerometerEventValues != null) {
            val timeDiffNs =
                abs(sensorDataTimestamp - previousAccelerometerTimestamp)    // time diff in nanosec
            val timeDiffSec = timeDiffNs / 1000000000.0f                     // time diff in seconds

            // Example: x moving from 0.5 to 4.0 over 0.1 s gives a rate of 35 per second, which
            // exceeds 30.
            val rateX = abs(sensorData[0] - previousAccelerometerEventValues[0]) / timeDiffSec
            val rateY = abs(sensorData[1] - previousAccelerometerEventValues[1]) / timeDiffSec
            val rateZ = abs(sensorData[2] - previousAccelerometerEventValues[2]) / timeDiffSec
            isAcceleratingTooMuch = maxOf(rateX, rateY, rateZ) > accelerationChangePsThreshold
        }
        return isAcceleratingTooMuch
    }


    private fun getNativePortraitValues(landscapeValues: FloatArray): FloatArray {
        // Remap the axes of a landscape-native device to portrait: x <- y, y <- -x, z unchanged
        val nativePortraitValues = FloatArray(3)
        nativePortraitValues[0] = landscapeValues[1]
        nativePortraitValues[1] = -landscapeValues[0]
        nativePortraitValues[2] = landscapeValues[2]
        return nativePortraitValues
    }

    private fun getAccelerometerValues(eventValues: FloatArray): FloatArray {
        // Divides by -9.81 to express readings in g with the sign inverted; when WRONG, x and y
        // are swapped and z keeps its sign. For example, (0, 9.81, 0) becomes (0, -1, 0) normally
        // and (-1, 0, 0) when WRONG.
        if (axesState == AxesState.WRONG) return floatArrayOf(eventValues[1]/-9.81f, eventValues[0]/-9.81f, eventValues[2]/9.81f)

        return eventValues.map { v -> v / -9.81f}.toFloatArray()
    }


    /**
     * Callback for the gyroscope and accelerometer sensor.
     * @param event  The measured event.
     */
    override fun onSensorChanged(event: SensorEvent?) {
        val originalValues = event?.values
        if (originalValues == null) return

        // The remapped array is used for both sensors, but the stored accelerometerEvent keeps the
        // original unmapped values that updateAxesState reads.
        val measurement: FloatArray = if (isNativePortrait) originalValues else getNativePortraitValues(
            originalValues
        )

        when (event.sensor?.type) {
            Sensor.TYPE_GYROSCOPE -> {
                // Gyroscope readings are stored remapped but unscaled; other sensor types are
                // ignored.
                gyroValues = measurement
            }
            Sensor.TYPE_ACCELEROMETER -> {
                accelerometerEvent = event
                accelerometerValues = getAccelerometerValues(measurement)
            }
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int)  {}


    enum class AxesState { UNKNOWN, VALID, WRONG }
}
