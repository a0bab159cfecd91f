/*
 * Opens a prepared scan folder in the host's playback mode. It checks the player, the event lists
 * and the frame buttons against the folder's feedback.json. The folder's two events are listed
 * with the later one first, so the checks also show that events are sorted by start frame.
 */
package cubi.casa.cubicapture

import android.widget.TextView
import androidx.media3.common.Player
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PlaybackJobTest : CaptureHostTest() {
    /**
     * newFolder fails if the same name is made twice, so each test builds this folder once;
     * duration 40 becomes the total frame count.
     */
    private fun scan(withVideo: Boolean = true): File = folder.newFolder("played").apply {
        if (withVideo) PlaybackJobTest::class.java.getResourceAsStream("/scan-video.mp4")!!.use { File(this, "video.mp4").writeBytes(it.readBytes()) }
        File(this, "feedback.json").writeText(
            """{"duration": 40, "events": [{"type": "FAST_ROTATION", "startFrame": 25, "endFrame": 30},
               {"type": "SIDEWAYS_WALK", "startFrame": 5, "endFrame": 12}]}"""
        )
    }

    @Test
    fun playbackShowsTheScanWithItsEvents() {
        start(null, true, "playback" to scan().path)
        val playback = host.playback
        // The player reads the scan asynchronously, so the checks wait until it knows the total.
        idleUntil(10.0) { playback.totalFrames > 0 }
        assertEquals(40, playback.totalFrames)
        assertEquals(listOf(5, 25), playback.scanEvents.map { it.startFrame })
        assertEquals(listOf("Sideways walking", "Fast rotation"), playback.scanEvents.map { it.name })
        assertEquals(2, playback.binding.eventsRecyclerView.adapter!!.itemCount)
        // The event starts in order, followed by the last frame, 40.
        assertEquals(listOf(5, 25, 40), playback.eventStartFramesList)
        val frameText = { host.findViewById<TextView>(R.id.frameNumberText)!!.text.toString() }
        assertEquals("Frame 0/40", frameText())

        // Next jumps to the next event start: 0, then 5, then 25.
        press(R.id.nextButton)
        assertEquals("Frame 5/40", frameText())
        press(R.id.nextButton)
        assertEquals(25, playback.currentFrameNumber)
        assertEquals("Fast rotation", (playback.binding.activeEventsRecyclerView.adapter as ActiveEventAdapter).let {
            it.onCreateViewHolder(playback.binding.activeEventsRecyclerView, 0).also { holder -> it.onBindViewHolder(holder, 0) }.binding.nameText.text
        })

        // Rewind and forward move one frame: 25 to 24, then to 26. Previous goes back to the event
        // start at 25.
        press(R.id.rewindButton)
        assertEquals(24, playback.currentFrameNumber)
        press(R.id.forwardButton)
        press(R.id.forwardButton)
        assertEquals(26, playback.currentFrameNumber)
        press(R.id.previousButton)
        assertEquals(25, playback.currentFrameNumber)
        // Clicking the first event row seeks to its start, frame 5.
        playback.binding.eventsRecyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(5, playback.currentFrameNumber)
        // List position 3 is the 2x speed.
        playback.binding.speedSpinner.setSelection(3)
        idle(0.2)
        assertEquals(2f, playback.exoPlayer!!.playbackParameters.speed)

        // The seek bar moves the player, and the bar, the events and the buttons follow it.
        val seekBar = playback.binding.seekBar
        // Half of the bar is frame 20 of 40, placed at 20 frame lengths in milliseconds.
        seekBar.progress = seekBar.max / 2
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        assertEquals(20L * playback.oneFrameMillis, playback.exoPlayer!!.currentPosition)
        assertEquals("Frame 20/40", frameText())
        press(R.id.nextButton)
        assertEquals(25, playback.currentFrameNumber)

        // A scan opened again starts at its beginning, at the speed the list shows.
        assertTrue(playback.openScan(File(folder.root, "played")))
        idleUntil(10.0) { playback.totalFrames > 0 }
        assertEquals("Frame 0/40", frameText())
        assertEquals(2f, playback.exoPlayer!!.playbackParameters.speed)

        press(R.id.playButton)
        idle(1.0)
        assertEquals(Player.STATE_READY, playback.exoPlayer!!.playbackState)
        // The first change the host heard is to playing.
        assertTrue(host.playingChanges.first())
    }

    @Test
    fun aScanWithoutVideoIsReportedAsSuch() {
        start(null, true, "playback" to scan(withVideo = false).path)
        // Without video.mp4, openScan returns false, but the two events are still read.
        assertFalse(host.playback.openScan(File(folder.root, "played")))
        assertEquals(2, host.playback.scanEvents.size)
    }
}
