package cubi.casa.cubicapture.detection

/**
 * Describes the current state of the proximity to objects.
 */
enum class ProximityState {
    /**
     * Default state, and the state used whenever data is missing.
     */
    NORMAL,
    TOO_CLOSE
}
