/*
 * Callback told each time scan playback starts or stops playing.
 */
package cubi.casa.cubicapture

interface ScanPlaybackListener {
    fun onIsPlayingChanged(isPlaying: Boolean)
}
