// Stand-in for the ARCore device (these machines have none): Robolectric shadows of the ARCore
// classes the capture calls. Session.update() returns the next frame of the scene (Scene.kt),
// and what each frame answers (tracking, camera pose, images, depth, light) follows from it.
// The session also feeds the phone's gyroscope and accelerometer, where the host has them,
// with the device's motion.
package cubi.casa.cubicapture.stubs

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.MediaFormat
import android.util.Size
import com.google.ar.core.Camera
import com.google.ar.core.CameraConfig
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.CameraIntrinsics
import com.google.ar.core.Config
import com.google.ar.core.Coordinates2d
import com.google.ar.core.Frame
import com.google.ar.core.LightEstimate
import com.google.ar.core.Pose
import com.google.ar.core.Session
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import java.nio.FloatBuffer
import java.util.EnumSet
import java.util.zip.Deflater
import kotlin.math.cos
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowSensor

@Implements(Session::class)
class ShadowSession {
    @RealObject
    private lateinit var realSession: Session
    private lateinit var context: Context
    private lateinit var scene: List<String>
    private var frameIndex = 0
    private var previousFrame: SceneFrame? = null
    private var config: Config? = null
    private var cameraConfig: CameraConfig? = null
    private var displayGeometryChanged = false

    /**
     * Instead of ARCore's native start: the scene is read and the camera registered. A device
     * that ARCore doesn't support (cubicapture.device=incompatible) refuses the session.
     */
    @Implementation
    protected fun __constructor__(context: Context) {
        if (System.getProperty("cubicapture.device") == "incompatible") throw UnavailableDeviceNotCompatibleException()
        this.context = context
        scene = SceneFrame.load()
        val cameraManager = context.getSystemService(CameraManager::class.java)!!
        if (CAMERA_ID !in cameraManager.cameraIdList) {
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            shadowOf(cameraManager).addCamera(CAMERA_ID, characteristics)
        }
    }

    @Implementation
    protected fun getSupportedCameraConfigs(filter: CameraConfigFilter): List<CameraConfig> =
        listOf(Shadow.newInstanceOf(CameraConfig::class.java))

    @Implementation
    protected fun setCameraConfig(cameraConfig: CameraConfig) {
        this.cameraConfig = cameraConfig
    }

    @Implementation
    protected fun getCameraConfig(): CameraConfig? = cameraConfig

    /**
     * Always true here, whereas ARCore answers per device and gives false where the mode is
     * unsupported.
     */
    @Implementation
    protected fun isDepthModeSupported(mode: Config.DepthMode): Boolean = true

    @Implementation
    protected fun configure(config: Config) {
        this.config = config
    }

    @Implementation
    protected fun getConfig(): Config = config ?: Config(realSession)

    /**
     * An empty body, whereas ARCore's resume opens the camera and can throw when it is
     * unavailable.
     */
    @Implementation
    protected fun resume() {}

    @Implementation
    protected fun pause() {}

    @Implementation
    protected fun close() {}

    @Implementation
    protected fun setCameraTextureName(textureId: Int) {}

    @Implementation
    protected fun setDisplayGeometry(rotation: Int, width: Int, height: Int) {
        displayGeometryChanged = true
    }

    @Implementation
    protected fun update(): Frame {
        val sceneFrame = SceneFrame.frame(scene, frameIndex++)
        feedMotionSensors(sceneFrame)
        val frame = Shadow.newInstanceOf(Frame::class.java)
        Shadow.extract<ShadowFrame>(frame).apply {
            this.scene = sceneFrame
            this.displayGeometryChanged = this@ShadowSession.displayGeometryChanged
        }
        displayGeometryChanged = false
        return frame
    }

    /**
     * Gravity in the phone's axes (m/s², up positive), its turn since the last frame (rad/s) and
     * its rotation from east-north-up axes, the scene's -z axis being north.
     */
    private fun feedMotionSensors(frame: SceneFrame) {
        val sensorManager = context.getSystemService(SensorManager::class.java)!!
        val toDevice = frame.devicePose.inverse()
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { sensor ->
            val up = toDevice.rotateVector(floatArrayOf(0f, 1f, 0f))
            send(sensorManager, sensor, FloatArray(3) { up[it] * SensorManager.GRAVITY_EARTH }, frame.timestamp)
        }
        sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.let { sensor ->
            val turn = previousFrame?.devicePose?.inverse()?.compose(frame.devicePose)?.rotationQuaternion
            val seconds = SceneFrame.FRAME_NANOS / 1e9f
            val sign = if ((turn?.get(3) ?: 1f) < 0) -1f else 1f
            send(sensorManager, sensor, FloatArray(3) { 2 * sign * (turn?.get(it) ?: 0f) / seconds }, frame.timestamp)
        }
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let { sensor ->
            val toEastNorthUp = Pose.makeRotation(sin(Math.PI / 4).toFloat(), 0f, 0f, cos(Math.PI / 4).toFloat())
            send(sensorManager, sensor, toEastNorthUp.compose(frame.devicePose).rotationQuaternion, frame.timestamp)
        }
        previousFrame = frame
    }

    private fun send(sensorManager: SensorManager, sensor: Sensor, values: FloatArray, timestamp: Long) {
        val event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values)
            .setTimestamp(timestamp).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build()
        shadowOf(sensorManager).sendSensorEventToListeners(event, sensor)
    }

    companion object {
        const val CAMERA_ID = "0"

        /**
         * The rest of a capable phone, for the host to install first: its gyroscope,
         * accelerometer and rotation vector sensor, and a video encoder. No H.264 encoder runs here: the stand-in deflates
         * each frame it is given into one sample.
         */
        fun installDevice(context: Context) {
            val sensorManager = context.getSystemService(SensorManager::class.java)!!
            listOf(Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_ROTATION_VECTOR).forEach {
                if (sensorManager.getDefaultSensor(it) == null) shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(it))
            }
            val frameSize = SceneImage.CAMERA_WIDTH * SceneImage.CAMERA_HEIGHT * 3 / 2
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frameSize, frameSize + 1024) { input, output ->
                val deflater = Deflater(Deflater.BEST_SPEED)
                deflater.setInput(input)
                deflater.finish()
                deflater.deflate(output)
                deflater.end()
            })
        }
    }
}

/** ARCore's Config keeps no value of its own off the device; the flash mode is read back. */
@Implements(Config::class)
class ShadowConfig {
    @RealObject
    private lateinit var realConfig: Config
    private var flashMode = Config.FlashMode.OFF

    @Implementation
    protected fun setFlashMode(flashMode: Config.FlashMode): Config {
        this.flashMode = flashMode
        return realConfig
    }

    @Implementation
    protected fun getFlashMode(): Config.FlashMode = flashMode
}

@Implements(Frame::class)
class ShadowFrame {
    lateinit var scene: SceneFrame
    var displayGeometryChanged = false

    @Implementation
    protected fun getTimestamp(): Long = scene.timestamp

    @Implementation
    protected fun getCamera(): Camera =
        Shadow.newInstanceOf(Camera::class.java).also { Shadow.extract<ShadowCamera>(it).scene = scene }

    @Implementation
    protected fun getLightEstimate(): LightEstimate =
        Shadow.newInstanceOf(LightEstimate::class.java).also { Shadow.extract<ShadowLightEstimate>(it).scene = scene }

    @Implementation
    protected fun acquireCameraImage(): Image = SceneImage.camera(scene)

    @Implementation
    protected fun acquireRawDepthImage16Bits(): Image = SceneImage.depth(scene)

    @Implementation
    protected fun acquireRawDepthConfidenceImage(): Image = SceneImage.confidence(scene)

    @Implementation
    protected fun hasDisplayGeometryChanged(): Boolean = displayGeometryChanged

    /**
     * Maps screen corners to camera texture coordinates for a portrait display: the landscape
     * camera image's left edge is the screen's top, its top edge the screen's right.
     */
    @Implementation
    protected fun transformCoordinates2d(
        inputType: Coordinates2d, input: FloatBuffer, outputType: Coordinates2d, output: FloatBuffer
    ) {
        // The input and output types are ignored, whereas ARCore converts between the two
        // coordinate systems it is given.
        for (i in 0 until input.limit() / 2) {
            output.put(2 * i, (1 - input.get(2 * i + 1)) / 2)
            output.put(2 * i + 1, (1 - input.get(2 * i)) / 2)
        }
    }
}

@Implements(Camera::class)
class ShadowCamera {
    lateinit var scene: SceneFrame

    @Implementation
    protected fun getTrackingState(): TrackingState = scene.trackingState

    @Implementation
    protected fun getTrackingFailureReason(): TrackingFailureReason = scene.failureReason

    @Implementation
    protected fun getPose(): Pose = scene.cameraPose

    @Implementation
    protected fun getImageIntrinsics(): CameraIntrinsics = Shadow.newInstanceOf(CameraIntrinsics::class.java)
}

/** Intrinsics of a 640x480 image seen through a phone's wide lens. */
@Implements(CameraIntrinsics::class)
class ShadowCameraIntrinsics {
    @Implementation
    protected fun getFocalLength(): FloatArray = floatArrayOf(500f, 500f)

    @Implementation
    protected fun getPrincipalPoint(): FloatArray = floatArrayOf(320f, 240f)
}

@Implements(LightEstimate::class)
class ShadowLightEstimate {
    lateinit var scene: SceneFrame

    /**
     * Always VALID, whereas ARCore reports NOT_VALID when it has no estimate.
     */
    @Implementation
    protected fun getState(): LightEstimate.State = LightEstimate.State.VALID

    @Implementation
    protected fun getPixelIntensity(): Float = scene.light
}

/** The one camera config of the device: 640x480 images from camera "0". */
@Implements(CameraConfig::class)
class ShadowCameraConfig {
    @Implementation
    protected fun getImageSize(): Size = Size(SceneImage.CAMERA_WIDTH, SceneImage.CAMERA_HEIGHT)

    @Implementation
    protected fun getCameraId(): String = ShadowSession.CAMERA_ID
}

@Implements(CameraConfigFilter::class)
class ShadowCameraConfigFilter {
    @RealObject
    private lateinit var realFilter: CameraConfigFilter

    @Implementation
    protected fun __constructor__(session: Session) {}

    /**
     * The given rates are ignored and the filter is returned unchanged, whereas ARCore's filter
     * keeps them.
     */
    @Implementation
    protected fun setTargetFps(targetFps: EnumSet<CameraConfig.TargetFps>): CameraConfigFilter = realFilter
}
