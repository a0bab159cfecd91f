package cubi.casa.cubicapture

/**
 * Type of a [ScanEvent] shown on the scan playback timeline.
 */
enum class PlaybackEventType {
    WARNING,
    ROOM_LABEL,
}
