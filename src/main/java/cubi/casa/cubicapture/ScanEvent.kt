package cubi.casa.cubicapture

/**
 *  An event marked on the scan playback timeline between its start and end frames.
 */
data class ScanEvent(
    val name: CharSequence,
    val startFrame: Int,
    val endFrame: Int,
    val playbackEventType: PlaybackEventType,
)
