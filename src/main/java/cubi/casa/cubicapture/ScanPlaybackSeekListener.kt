/*
 * Seeks the player only when the user lets go of the seek bar.
 */
package cubi.casa.cubicapture

import android.widget.SeekBar

class ScanPlaybackSeekListener(private val playback: ScanPlayback) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // For example, 250 frames at progress 50 of 100 gives frame 125; multiplying before
        // dividing avoids early integer truncation.
        val currentFrame = playback.totalFrames * seekBar.progress / seekBar.max
        playback.exoPlayer?.seekTo(currentFrame * playback.oneFrameMillis)
    }

}
