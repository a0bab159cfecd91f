package cubi.casa.cubicapture.detection

/**
 * Result of one TrackingManager.getTrackingFailureState call; a failure value is returned on a
 * single frame only.
 */
enum class TrackingFailureState {
    /**
     * ARCore is tracking or no failure threshold has been reached
     */
    NONE,

    /**
     * ARCore has not started tracking within the start threshold at the beginning of scan
     */
    NOT_ABLE_TO_START_TRACKING,

    /**
     * ARCore is not able to recover to the TRACKING state within the failure threshold
     */
    NOT_TRACKING_FOR_TOO_LONG


}
