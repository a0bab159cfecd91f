/*
 * Maps each quarter-turn guide rotation to its angle in degrees, 0 through 270.
 */
package cubi.casa.cubicapture.ui.guides

enum class ScanGuideRotation(val rotation: Float) {
    ROTATION_0(0f),
    ROTATION_90(90f),
    ROTATION_180(180f),
    ROTATION_270(270f),
}
