package cubi.casa.cubicapture.detection

import cubi.casa.cubicapture.ui.guides.ScanGuide
import cubi.casa.cubicapture.utils.EventType
import cubi.casa.cubicapture.utils.StatusCode

/**
 * Tracking state as the capture shows it: NONE while tracking is fine, INITIALIZING before the
 * session first tracks, and one state for each reason tracking was lost while recording.
 */
enum class CCTrackingState(val scanGuide: ScanGuide? = null, val eventType: EventType? = null) {
    /**
     * Tracking is fine: no guide and no event.
     */
    NONE,
    /**
     * No event type: initializing is not recorded as a scan event.
     */
    INITIALIZING(ScanGuide.INITIALIZING),
    INSUFFICIENT_LIGHT(ScanGuide.INSUFFICIENT_LIGHT, EventType.INSUFFICIENT_LIGHTING_OR_FEATURES),
    INSUFFICIENT_FEATURES(ScanGuide.INSUFFICIENT_FEATURES, EventType.INSUFFICIENT_LIGHTING_OR_FEATURES),
    EXCESSIVE_MOTION(ScanGuide.EXCESSIVE_MOTION, EventType.EXCESS_MOTION);

    /**
     * The status code of a change from [previous] to this state.
     */
    fun getStatusCode(previous: CCTrackingState): StatusCode = when (this) {
        // Reaching NONE from INITIALIZING is the first tracking; from any other state, tracking
        // recovered.
        NONE -> if (previous == INITIALIZING) StatusCode.SESSION_INITIALIZED else StatusCode.TRACKING_AGAIN
        INITIALIZING -> StatusCode.SESSION_INITIALIZING
        INSUFFICIENT_LIGHT -> StatusCode.INSUFFICIENT_LIGHT
        INSUFFICIENT_FEATURES -> StatusCode.INSUFFICIENT_FEATURES
        EXCESSIVE_MOTION -> StatusCode.EXCESSIVE_MOTION
    }
}
