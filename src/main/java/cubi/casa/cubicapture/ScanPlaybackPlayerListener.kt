/*
 * Relays player events to the scan playback screen. Play and pause swap the button icon, toggle
 * the controls and notify the screen's callback. The first ready state counts the frames and draws
 * the timeline, and the end state pins the frame and time labels to the last frame. It reads and
 * writes the playback's shared totalFrames, currentFrameNumber and event start frame list.
 */
package cubi.casa.cubicapture

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

class ScanPlaybackPlayerListener(
    private val playback: ScanPlayback,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        val playPauseButtonIconId = if (isPlaying) {
            android.R.drawable.ic_media_pause
        } else {
            android.R.drawable.ic_media_play
        }
        playback.binding.playButton.setImageResource(playPauseButtonIconId)
        // While playing, the top bar fades out and the speed and back controls are disabled;
        // pausing reverses this.
        playback.animateAlpha(playback.binding.topBarLayout, !isPlaying)
        playback.binding.speedSpinner.isEnabled = !isPlaying
        playback.binding.backButton.isEnabled = !isPlaying
        playback.mCallback.onIsPlayingChanged(isPlaying)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // A totalFrames of 0 means no frame count yet, so this runs only on the first ready state
        // and not after later seeks.
        if (playbackState == Player.STATE_READY && playback.totalFrames == 0) {
            // For example, a 10000 ms duration with 40 ms frames gives 250 frames; with no player
            // it returns and totalFrames stays 0.
            playback.totalFrames = playback.exoPlayer?.let { (it.duration / playback.oneFrameMillis).toInt() } ?: return
            // The total is appended as the closing marker after the event start frames.
            playback.eventStartFramesList.add(playback.totalFrames)
            playback.binding.scanTimeline.drawChapters(
                playback.scanEvents,
                playback.totalFrames,
                playback.appContext,
            )
        } else if (playbackState == Player.STATE_ENDED) {
            // An end state reached before any frame count was computed leaves the labels
            // unchanged.
            if (playback.totalFrames == 0) {
                return
            }
            playback.currentFrameNumber = playback.totalFrames
            playback.binding.frameNumberText.text =
                playback.getString(
                    R.string.cc_playback_frame_text,
                    "${playback.currentFrameNumber}/${playback.totalFrames}"
                )
            playback.binding.timeText.text =
                playback.getString(
                    R.string.cc_playback_time_text,
                    playback.toTimeString(playback.currentFrameNumber)
                )
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        super.onVideoSizeChanged(videoSize)
        val constraintLayoutParams =
            playback.binding.surfaceView.layoutParams as ConstraintLayout.LayoutParams

        // A ratio such as 1920:1080 lets ConstraintLayout size the surface to the video's shape.
        constraintLayoutParams.dimensionRatio =
            "${videoSize.width}:${videoSize.height}"

        // Reassign LayoutParams
        playback.binding.surfaceView.layoutParams = constraintLayoutParams
    }
}
