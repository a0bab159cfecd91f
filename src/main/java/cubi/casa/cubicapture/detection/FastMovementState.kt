package cubi.casa.cubicapture.detection

/**
 * Describes how fast the scanner device turns.
 */
enum class FastMovementState {
    /**
     * The starting state, kept until a tracked reading exceeds 1.5 rad/s.
     */
    NORMAL,
    FAST_TURNING,

    /**
     * The device has no gyroscope, so fast turning can't be detected.
     */
    FAILURE
}
