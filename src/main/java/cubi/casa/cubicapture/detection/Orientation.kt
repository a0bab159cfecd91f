/*
 * Enumerates the device orientations, with the string names Gson uses for serialization, and maps
 * each one to the rotation guide to show, if any.
 */
package cubi.casa.cubicapture.detection

import com.google.gson.annotations.SerializedName
import cubi.casa.cubicapture.ui.guides.ScanGuide

/**
 * Describes the scanner device's orientation.
 */
enum class Orientation {
    @SerializedName("landscape")
    LANDSCAPE, // 90°

    @SerializedName("reverse-landscape")
    REVERSE_LANDSCAPE, // 270°

    @SerializedName("portrait")
    PORTRAIT, // 0°

    @SerializedName("upside-down")
    UPSIDE_DOWN, // 180°

    @SerializedName("unknown")
    UNKNOWN;

    fun getScanGuide(): ScanGuide? {
        return when (this) {
            LANDSCAPE -> ScanGuide.ROTATE_YOUR_DEVICE_90
            REVERSE_LANDSCAPE -> ScanGuide.ROTATE_YOUR_DEVICE_270
            PORTRAIT -> null
            UPSIDE_DOWN -> ScanGuide.ROTATE_YOUR_DEVICE_180
            UNKNOWN -> null
        }
    }

    fun isValidOrientation(): Boolean {
        // UNKNOWN counts as valid, so an untracked frame resets OrientationDetection's
        // wrong-orientation count instead of adding to it.
        return this == PORTRAIT || this == UNKNOWN
    }
}
