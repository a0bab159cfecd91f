package cubi.casa.cubicapture.utils

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.google.ar.core.CameraConfig
import com.google.ar.core.CameraConfigFilter
import com.google.ar.core.Config
import com.google.ar.core.Session
import com.google.ar.core.exceptions.FatalException
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException
import java.util.EnumSet

/**
 * Helper object for setting up and configuring ARCore sessions
 */
object SessionSetupHelper {

    /**
     * Creates and configures an ARCore session
     *
     * @param context Android context for session creation and camera service
     * @param safeMode Whether to enable safe mode, which disables raw depth
     * @param onFatalException Callback for fatal exceptions during session creation
     * @param onDeviceNotCompatibleException Callback for device compatibility issues
     * @return SessionResult containing session and configuration details, or null if creation failed
     */
    fun createAndConfigureSession(
        context: Context,
        safeMode: Boolean,
        onFatalException: (FatalException) -> Unit,
        onDeviceNotCompatibleException: (UnavailableDeviceNotCompatibleException) -> Unit
    ): SessionResult? {
        // Only FatalException and UnavailableDeviceNotCompatibleException are caught and turned
        // into a null result after the matching callback; any other exception from session
        // creation or configuration propagates to the caller.
        return try {
            // Create ARCore session
            val session = Session(context)

            // Configure camera settings
            val cameraConfig = configureCamera(session)
            // The camera config must be set before configure() so the depth support check and
            // torch lookup below refer to the camera that will actually run.
            session.cameraConfig = cameraConfig

            // Determine depth mode support and availability
            val rawDepthSupported = session.isDepthModeSupported(Config.DepthMode.RAW_DEPTH_ONLY)
            // Safe mode overrides device support: rawDepthSupported still reports the hardware
            // capability, while isRawDepthAvailable is what the session is configured with.
            val isRawDepthAvailable = !safeMode && rawDepthSupported

            // Check torch (flashlight) availability
            val isTorchAvailable = checkTorchAvailability(context, cameraConfig)

            // Configure session with all settings
            val config = configureSession(session, isRawDepthAvailable, isTorchAvailable)
            // If the config is rejected by ARCore, the exception escapes unless it is one of the
            // two types caught below.
            session.configure(config)

            SessionResult(
                session = session,
                imageWidth = cameraConfig.imageSize.width,
                imageHeight = cameraConfig.imageSize.height,
                isDepthApiSupported = rawDepthSupported,
                isRawDepthEnabled = isRawDepthAvailable,
                isTorchAvailable = isTorchAvailable
            )
        } catch (e: FatalException) {
            // Returning null means no session exists; the callback is the only place the cause is
            // reported.
            onFatalException(e)
            null
        } catch (e: UnavailableDeviceNotCompatibleException) {
            onDeviceNotCompatibleException(e)
            null
        }
    }

    /**
     * Configures the camera settings for the session
     */
    private fun configureCamera(session: Session): CameraConfig {
        val cameraFilter = CameraConfigFilter(session).apply {
            // Only 30 fps configurations are considered, so the first match determines the image
            // size reported in SessionResult.
            targetFps = EnumSet.of(CameraConfig.TargetFps.TARGET_FPS_30)
        }

        val supportedCameraConfigs = session.getSupportedCameraConfigs(cameraFilter)
        // first() throws NoSuchElementException when no config matches the filter, and that
        // exception is not caught by createAndConfigureSession.
        return supportedCameraConfigs.first()
    }

    /**
     * Configures the ARCore session with all necessary settings
     */
    private fun configureSession(
        session: Session,
        isRawDepthAvailable: Boolean,
        isTorchAvailable: Boolean
    ): Config {
        return Config(session).apply {
            // Basic configuration
            focusMode = Config.FocusMode.FIXED
            // LATEST_CAMERA_IMAGE makes update() return immediately with the newest frame instead
            // of blocking for a new one.
            updateMode = Config.UpdateMode.LATEST_CAMERA_IMAGE

            // Depth configuration
            depthMode = if (isRawDepthAvailable) {
                Config.DepthMode.RAW_DEPTH_ONLY
            } else {
                Config.DepthMode.DISABLED
            }

            // Light estimation configuration
            lightEstimationMode = if (isTorchAvailable) {
                // Ambient light estimation is tied to torch availability rather than to any
                // lighting setting.
                Config.LightEstimationMode.AMBIENT_INTENSITY
            } else {
                Config.LightEstimationMode.DISABLED
            }

            // Disable all additional features
            augmentedFaceMode = Config.AugmentedFaceMode.DISABLED
            cloudAnchorMode = Config.CloudAnchorMode.DISABLED
            geospatialMode = Config.GeospatialMode.DISABLED
            imageStabilizationMode = Config.ImageStabilizationMode.OFF
            instantPlacementMode = Config.InstantPlacementMode.DISABLED
            // Every optional feature is set explicitly so the session does not depend on the
            // defaults of Config.
            planeFindingMode = Config.PlaneFindingMode.DISABLED
            semanticMode = Config.SemanticMode.DISABLED
            streetscapeGeometryMode = Config.StreetscapeGeometryMode.DISABLED
        }
    }

    /**
     * Checks if the flashlight (torch) is available for the selected camera
     */
    private fun checkTorchAvailability(context: Context, cameraConfig: CameraConfig): Boolean {
        return try {
            val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraConfig.cameraId)
            // Comparing to true also treats a null characteristic as no torch.
            cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        } catch (t: Throwable) {
            // Any failure, including a missing camera id or a failed cast, is reported as no torch
            // instead of failing session setup.
            false
        }
    }
}
