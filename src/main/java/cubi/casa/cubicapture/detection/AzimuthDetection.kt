package cubi.casa.cubicapture.detection

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import cubi.casa.cubicapture.data.LocationPoint
import cubi.casa.cubicapture.utils.FrameInfoProvider
import cubi.casa.cubicapture.utils.StatusCode
import cubi.casa.cubicapture.utils.StatusUpdate

/**
 * Samples the azimuth of the direction the camera faces, in degrees from true north: the heading
 * from the rotation vector sensor (or from the accelerometer and magnetometer where there is
 * none), corrected by the magnetic declination at the device's last known location.
 */
class AzimuthDetection(
    context: Context,
    private var statusUpdate: StatusUpdate?,
    private var scope: FrameInfoProvider?
) : SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val locationPoints = mutableListOf<LocationPoint>()
    private var registered = false

    /**
     * Read once at construction; startUpdating checks again.
     */
    val locationServicesOn: Boolean = locationManager.isLocationEnabled

    /**
     * Stays 0 until a location is known, and the azimuth is then magnetic.
     */
    private var declination = 0f
    private var gravity: FloatArray? = null
    private var geomagnetic: FloatArray? = null

    /**
     * Volatile as the sensor callbacks and saveNextValue may run on different threads.
     */
    @Volatile
    private var azimuth: Float? = null
    @Volatile
    private var accurate = false

    init {
        if (!locationServicesOn) statusUpdate?.sendStatusUpdate(StatusCode.LOCATION_SERVICES_OFF)
    }

    /**
     * Starts the sensors once the declination is known; without location services there is no
     * true north.
     */
    fun startUpdating(context: Context) {
        // Calling again while registered does nothing.
        if (registered) return
        if (!locationManager.isLocationEnabled) {
            statusUpdate?.sendStatusUpdate(StatusCode.LOCATION_SERVICES_STILL_OFF)
            return
        }
        // The newest last known fix of the enabled providers; with none, the declination is kept.
        lastKnownLocation()?.let {
            // Location time is in milliseconds since the epoch, as GeomagneticField takes it;
            // altitude is in meters.
            declination = GeomagneticField(
                it.latitude.toFloat(), it.longitude.toFloat(), it.altitude.toFloat(), it.time
            ).declination
        }
        val rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (rotationVector != null) {
            sensorManager.registerListener(this, rotationVector, SensorManager.SENSOR_DELAY_UI)
        } else {
            statusUpdate?.sendStatusUpdate(StatusCode.ROTATION_VECTOR_NOT_SUPPORTED)
            listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD).forEach { type ->
                sensorManager.getDefaultSensor(type)?.let {
                    // A missing sensor is skipped; with either one missing no azimuth is ever
                    // computed.
                    sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
                }
            }
        }
        // Set even if no sensor was registered, so a later call does not retry.
        registered = true
    }

    fun stop() {
        if (registered) {
            sensorManager.unregisterListener(this)
            registered = false
        }
    }

    fun cleanup() {
        stop()
        statusUpdate = null
        scope = null
    }

    /**
     * Saves the latest azimuth with the current frame number; one of low accuracy is reported
     * and left out.
     */
    fun saveNextValue() {
        // Nothing is saved before the first reading.
        val value = azimuth ?: return
        if (!accurate) {
            statusUpdate?.sendStatusUpdate(StatusCode.TRUE_NORTH_LOW_ACCURACY)
            return
        }
        // Without a frame number nothing is saved.
        val frameNumber = scope?.getCurrentFrameNumber() ?: return
        locationPoints.add(LocationPoint(frameNumber, value))
    }

    /**
     * The list itself, which later saves keep growing.
     */
    fun getLocationPoints(): List<LocationPoint> = locationPoints

    @SuppressLint("MissingPermission") // true north is only set up with the location permission
    private fun lastKnownLocation(): Location? =
        locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }

    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return
        val rotation = FloatArray(9)
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR -> SensorManager.getRotationMatrixFromVector(rotation, event.values)
            Sensor.TYPE_ACCELEROMETER -> {
                gravity = event.values.clone()
                // Only stored; the heading is computed on magnetometer readings.
                return
            }
            else -> {
                geomagnetic = event.values.clone()
                // Needs a gravity reading first; getRotationMatrix returns false when the readings
                // give no usable matrix.
                if (!SensorManager.getRotationMatrix(rotation, null, gravity ?: return, geomagnetic)) return
            }
        }
        // With the fallback sensors only the magnetometer reading's accuracy counts.
        accurate = event.accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
        // The device is held upright, so the heading is that of its back camera (the -z axis).
        val remapped = FloatArray(9)
        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped)
        val orientation = SensorManager.getOrientation(remapped, FloatArray(3))
        // getOrientation gives -180..180°; adding 360 and taking the remainder keeps 0..360: -170°
        // with 5° declination gives 195.
        azimuth = (Math.toDegrees(orientation[0].toDouble()).toFloat() + declination + 360f) % 360f
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
