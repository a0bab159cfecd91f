package cubi.casa.cubicapture.data

/**
 * Enum with integer value to indicate Tracking State
 */
enum class TrackingStateEnum(val value : Int ) {
    /**
     * Tracking state is stored as this integer, so changing a number changes what earlier data
     * means.
     */
    TRACKING(0),
    NOT_TRACKING(1)
}
