/*
 * Estimates how many whole minutes of scanning fit in the usable space of the scans directory,
 * using fixed per-frame byte estimates and the capture frame rate.
 */
package cubi.casa.cubicapture.utils

import cubi.casa.cubicapture.CubiCapture
import java.io.File

object ScanStorageEstimator {
    private const val BYTES_PER_FRAME_VIDEO = 12000L // Estimated frame size in bytes
    private const val BYTES_PER_FRAME_JSON_ZIP = 12500L // Estimated JSON size in bytes
    private const val TOTAL_BYTES_PER_FRAME = BYTES_PER_FRAME_VIDEO + BYTES_PER_FRAME_JSON_ZIP

    fun getAvailableStorageMinutes(allScansDirectory: File, framesCaptured: Int): Int {
        // JSON zip data for frames already captured is still to be written, so its space is set
        // aside first: 1,000,000 frames reserve 12,500,000,000 bytes. Integer divisions round
        // down, and a negative result is clamped to 0.
        val pendingJsonZipSize = framesCaptured * BYTES_PER_FRAME_JSON_ZIP
        val adjustedAvailableSpace = allScansDirectory.usableSpace - pendingJsonZipSize
        val remainingFrames = (adjustedAvailableSpace / TOTAL_BYTES_PER_FRAME).toInt() // Total frames left
        val framesPerMinute = 60 * CubiCapture.FRAME_RATE
        val availableMinutes = remainingFrames / framesPerMinute
        return availableMinutes.coerceAtLeast(0)
    }
}
