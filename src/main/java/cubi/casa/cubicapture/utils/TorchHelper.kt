package cubi.casa.cubicapture.utils

import com.google.ar.core.Config
import com.google.ar.core.Frame
import com.google.ar.core.LightEstimate
import com.google.ar.core.Session
import cubi.casa.cubicapture.processing.DepthSampleData
import kotlin.math.abs

/**
 * TorchHelper handles the flash state by watching the pixel data.
 * @property session: The session of the device running the capture.
 * @property callback: A listener used to indicate state change to the caller.
 */
class TorchHelper(
    private var session: Session?,
    private var callback: TorchStateListener? = null
) {
    private var lastTorchChangeTime: Long = 0
    private val pixelIntensitySamples = mutableListOf<Float>()

    /**
     * Updates the torch state from the frame's light estimate and the latest depth data.
     * @param frame: The current ARCore frame.
     * @param depthSampleData: The latest depth sample, if any.
     */
    fun updateTorchState(frame: Frame, depthSampleData: DepthSampleData?) {
        val lightEstimate = frame.lightEstimate
        if (lightEstimate.state != LightEstimate.State.VALID) {
            return
        }

        // Averaged over the last five valid estimates, so one bright or dark frame cannot flip the
        // torch.
        val pixelIntensity = updatePixelIntensitySamples(lightEstimate.pixelIntensity)

        val currentTime = System.currentTimeMillis()
        // Measured from the last toggle, so both directions wait at least a second after any
        // change.
        if ((currentTime - lastTorchChangeTime) > EXPOSURE_DELAY_MILLIS) { // Delay adjustments to allow camera exposure to adjust.
            // The gap between the 0.20 on and 0.45 off thresholds keeps the torch from flickering
            // when intensity hovers near one value.
            if (!isTorchCurrentlyOn() && pixelIntensity < TURN_ON_THRESHOLD) {
                toggleTorch(true)
                lastTorchChangeTime = currentTime
            } else if (isTorchCurrentlyOn() && pixelIntensity > TURN_OFF_THRESHOLD) {
                // Turning off needs both brightness and a recent, confident depth sample beyond
                // the minimum; without depth data the torch stays on.
                if (canTurnOffTorchBasedOnDepth(depthSampleData, frame.timestamp)) {
                    toggleTorch(false)
                    lastTorchChangeTime = currentTime
                }
            }
        }
    }

    /**
     * Updates the pixel intensity samples and returns the average.
     */
    private fun updatePixelIntensitySamples(pixelIntensity: Float): Float {
        pixelIntensitySamples.add(pixelIntensity)
        if (pixelIntensitySamples.size > MAX_SAMPLES) {
            // Drops the oldest sample, keeping the window at five values.
            pixelIntensitySamples.removeAt(0)
        }
        return pixelIntensitySamples.average().toFloat()
    }

    /**
     * Checks if the depth data is sufficient to turn off the torch.
     */
    private fun canTurnOffTorchBasedOnDepth(depthSampleData: DepthSampleData?, frameTimestamp: Long): Boolean {
        if (depthSampleData == null) {
            return false
        }

        // Both timestamps are in nanoseconds; abs allows depth samples slightly newer than the
        // frame.
        val timeDifference = abs(frameTimestamp - depthSampleData.timestamp)
        val isDepthDataRecent = timeDifference < DEPTH_DATA_RECENCY_THRESHOLD
        val isDepthSufficient = depthSampleData.totalAverageDepth > DEPTH_THRESHOLD
        val isDepthConfident = depthSampleData.totalAverageConfidence > DEPTH_CONFIDENCE_THRESHOLD

        return isDepthDataRecent && isDepthSufficient && isDepthConfident
    }

    /**
     * Turn the torch on/off
     * @param enable: If true, enable the torch, else turn it off.
     */
    private fun toggleTorch(enable: Boolean) {
        session?.let {
            val flashMode = if (enable) Config.FlashMode.TORCH else Config.FlashMode.OFF
            // The session config is read, changed and reapplied rather than building a fresh
            // config, so other settings are kept.
            val config = it.config
            config.flashMode = flashMode
            it.configure(config)
            // Called only when a session is present; after cleanup neither the torch nor the
            // listener is touched.
            callback?.onTorchStateChanged(enable)
        }
    }

    /**
     * isTorchCurrentlyOn returns the torch's current state.
     */
    private fun isTorchCurrentlyOn(): Boolean {
        // Reads the session's configured mode, so the state follows changes made elsewhere; a null
        // session reads as off.
        return session?.config?.flashMode == Config.FlashMode.TORCH
    }

    /**
     * torchOff turns off the torch and notifies the callback.
     */
    fun torchOff() {
        toggleTorch(false)
    }

    /**
     * Call this when done.
     */
    fun cleanup() {
        // Later updates become no-ops because toggling and state checks go through the nullable
        // session.
        session = null
        callback = null
    }

    interface TorchStateListener {
        fun onTorchStateChanged(enabled: Boolean)
    }

    companion object {
        /// Turn the flash on when it is darker than the threshold.
        private const val TURN_ON_THRESHOLD = 0.20f
        /// Turn the flash off when it is brighter than the threshold.
        private const val TURN_OFF_THRESHOLD = 0.45f
        /// Minimum time between torch changes, letting the camera exposure adjust.
        private const val EXPOSURE_DELAY_MILLIS = 1000L
        /// Depth data older than this, relative to the frame, is not used.
        private const val DEPTH_DATA_RECENCY_THRESHOLD = 500000000L // 0.5 seconds in nanoseconds
        /// The minimum depth for the torch to turn off.
        private const val DEPTH_THRESHOLD = 2.0f
        /// The minimum confidence level for the depth to allow the torch to turn off.
        private const val DEPTH_CONFIDENCE_THRESHOLD = 0.25f
        /// A sliding window of samples to help reduce fluctuations.
        private const val MAX_SAMPLES = 5
    }
}
