package cubi.casa.cubicapture.detection

/**
 * Tilt feedback for the device angle; only NORMAL means no correction is needed.
 */
enum class TiltState {
    /**
     * Device has an acceptable angle.
     */
    NORMAL,

    /**
     * Device is aimed too much down (angle is under the limit) and should tilt up.
     */
    TOO_MUCH_DOWN,

    /**
     * Device is aimed too much up (angle is above the limit) and should tilt down.
     */
    TOO_MUCH_UP
}
