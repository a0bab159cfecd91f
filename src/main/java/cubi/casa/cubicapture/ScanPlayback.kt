/*
 * Plays a recorded scan's video with ExoPlayer and keeps a frame counter, time label, seek bar and
 * two event lists in step with it. openScan reads the events from the feedback JSON in the scan
 * directory, sorts them and remembers the video. The player is built either in openScan, when a
 * view already exists, or later in onViewCreated. Every way of moving position ends in showFrame,
 * which sets currentFrameNumber and redraws the labels and active events: the polling runnable
 * while playing, the player listener after seeks and readiness, and the buttons and event taps.
 * Frames and milliseconds convert through oneFrameMillis, and the player is released together with
 * the view.
 */
package cubi.casa.cubicapture

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.fragment.app.Fragment
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import cubi.casa.cubicapture.databinding.ScanPlaybackLayoutBinding
import cubi.casa.cubicapture.processing.VideoEncoder
import cubi.casa.cubicapture.utils.EventType
import cubi.casa.cubicapture.utils.FeedbackEvent
import cubi.casa.cubicapture.utils.FeedbackGatherer
import java.io.File

/**
 * ScanPlayback is a Fragment which plays back a scan made with [CubiCapture]: its video with the
 * feedback events on a timeline and in a list. The host activity implements
 * [ScanPlaybackListener] and opens a scan directory with [openScan].
 */
class ScanPlayback : Fragment(), ScanEventListener {

    private var _binding: ScanPlaybackLayoutBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView and throws outside that span. Code that
     * may run without a view, such as openScan and showFrame, checks _binding instead.
     */
    internal val binding get() = _binding!!

    /**
     * Set by casting the host context in onAttach; a host that doesn't implement
     * ScanPlaybackListener fails there with ClassCastException.
     */
    internal lateinit var mCallback: ScanPlaybackListener
    internal lateinit var appContext: Context
    /**
     * Null before startPlayer and after onDestroyView, which is why every use goes through ?.
     */
    internal var exoPlayer: ExoPlayer? = null

    // One frame of the video, which CubiCapture encodes at FRAME_RATE.
    internal val oneFrameMillis = 1000L / CubiCapture.FRAME_RATE
    /**
     * Zero means the count is unknown. showFrame then leaves the seek bar alone, and the forward
     * button clamps to frame 0.
     */
    internal var totalFrames = 0
    /**
     * Written only by showFrame; the previous, next, rewind and forward buttons all step from it.
     */
    internal var currentFrameNumber = 0
    /**
     * Start frames in scanEvents order. The previous and next buttons assume it ascends when they
     * take the last start below or the first start above the current frame.
     */
    internal val eventStartFramesList = mutableListOf<Int>()
    internal var scanEvents: List<ScanEvent> = emptyList()

    /**
     * Kept so onViewCreated can start the player when openScan ran before the view existed; null
     * when the scan has no video.
     */
    private var videoFile: File? = null
    private var onBackButtonClick: (() -> Unit)? = null
    /**
     * Built with the fragment rather than the view, so openScan can submit events before any view
     * exists.
     */
    private val eventAdapter = ScanEventAdapter(this) { toTimeString(it) }
    private val activeEventAdapter = ActiveEventAdapter()

    // Follows the player's position while the view is shown.
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every oneFrameMillis from onResume until onPause removes it.
     */
    private val positionUpdater = object : Runnable {
        override fun run() {
            // Reads the position only while playing, so a paused position reached by seeking isn't
            // overwritten.
            exoPlayer?.let { if (it.isPlaying) showFrame(frameAt(it.currentPosition)) }
            handler.postDelayed(this, oneFrameMillis)
        }
    }

    // Shows the player's frame after each seek, the seek bar's too, and once the frame count is known.
    private val seekFollower = object : Player.Listener {
        // After a seek, whether from this class or from ScanPlaybackSeekListener, the new position
        // decides the frame shown.
        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) =
            showFrame(frameAt(newPosition.positionMs))

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Redraws on reaching READY, so labels catch up once the player has prepared.
            if (playbackState == Player.STATE_READY) exoPlayer?.let { showFrame(frameAt(it.currentPosition)) }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mCallback = context as ScanPlaybackListener
        // openScan reads event names through this, so the fragment must be attached before
        // openScan finds a feedback file.
        appContext = context.applicationContext
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = ScanPlaybackLayoutBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.eventsRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        binding.eventsRecyclerView.adapter = eventAdapter
        binding.activeEventsRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        binding.activeEventsRecyclerView.adapter = activeEventAdapter

        binding.playButton.setOnClickListener {
            exoPlayer?.let {
                if (it.isPlaying) it.pause() else {
                    // Calling play at the end would stay at the end, so the video first goes back
                    // to frame 0.
                    if (it.playbackState == Player.STATE_ENDED) seekToFrame(0)
                    it.play()
                }
            }
        }
        binding.seekBar.setOnSeekBarChangeListener(ScanPlaybackSeekListener(this))
        binding.previousButton.setOnClickListener {
            // This takes the last start strictly before the current frame, or 0. With starts [10,
            // 40], frame 40 goes to 10 and frame 5 goes to 0.
            seekToFrame(eventStartFramesList.lastOrNull { it < currentFrameNumber } ?: 0)
        }
        binding.nextButton.setOnClickListener {
            // This takes the first start strictly after the current frame; past the last event it
            // does nothing.
            eventStartFramesList.firstOrNull { it > currentFrameNumber }?.let { seekToFrame(it) }
        }
        binding.rewindButton.setOnClickListener { seekToFrame((currentFrameNumber - 1).coerceAtLeast(0)) }
        // One frame forward, capped at totalFrames; while totalFrames is still 0 this always lands
        // on frame 0.
        binding.forwardButton.setOnClickListener { seekToFrame((currentFrameNumber + 1).coerceAtMost(totalFrames)) }
        binding.backButton.setOnClickListener { onBackButtonClick?.invoke() }
        binding.speedSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Only changes an existing player; startPlayer reads the same selection for a new
                // one.
                exoPlayer?.setPlaybackSpeed(selectedSpeed())
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
        // The speed list starts at its normal speed.
        binding.speedSpinner.setSelection(resources.getStringArray(R.array.cc_playback_speeds).indexOf("1x"))
        // Starts the video remembered by an earlier openScan, now that the surface view exists.
        videoFile?.let { startPlayer(it) }
        // Draws the labels for frame 0 before any player position is known.
        showFrame(0)
    }

    override fun onResume() {
        super.onResume()
        handler.post(positionUpdater)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(positionUpdater)
        // Pausing here keeps the video from playing on while nothing polls its position.
        exoPlayer?.pause()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The player is released before the view goes, since it draws into the binding's surface
        // view; the binding is cleared last.
        exoPlayer?.release()
        exoPlayer = null
        _binding = null
    }

    /**
     * Opens a scan directory: plays its video and lists the events of its feedback file.
     * Returns whether the directory holds the video.
     */
    fun openScan(scanDirectory: File): Boolean {
        val feedbackFile = File(scanDirectory, FeedbackGatherer.FILE_NAME)
        // Without a feedback file the scan has no events, but its video still plays.
        val events = if (feedbackFile.exists()) {
            // Expects a top-level object with an "events" array; malformed JSON makes JsonParser
            // throw.
            val json = JsonParser.parseString(feedbackFile.readText()).asJsonObject.getAsJsonArray("events")
            Gson().fromJson(json, Array<FeedbackEvent>::class.java).map {
                // An event with no end frame covers only its start frame. Every event is shown as
                // a WARNING, named from its EventType.
                ScanEvent(appContext.getString(eventNameResId(it.type)), it.startFrame, it.endFrame ?: it.startFrame, PlaybackEventType.WARNING)
            }
        } else emptyList()
        // Sorted with ScanEventStartFrameComparator; eventStartFramesList below copies this order.
        scanEvents = events.sortedWith(ScanEventStartFrameComparator())
        // Cleared first, so opening another scan replaces the previous one's events instead of
        // adding to them.
        eventStartFramesList.clear()
        eventStartFramesList.addAll(scanEvents.map { it.startFrame })
        // The new video's length is unknown until something sets it again.
        totalFrames = 0
        eventAdapter.submit(scanEvents)

        val video = File(scanDirectory, VideoEncoder.FILE_NAME)
        videoFile = video.takeIf { it.exists() }
        // Without a view the player can't get its surface, so onViewCreated starts it later from
        // videoFile.
        if (_binding != null) videoFile?.let { startPlayer(it) }
        showFrame(0)
        return videoFile != null
    }

    /**
     * Sets what the top bar's back button does.
     */
    fun setOnBackButtonClickListener(listener: () -> Unit) {
        onBackButtonClick = listener
    }

    internal fun animateAlpha(view: View, visible: Boolean) {
        view.animate().alpha(if (visible) 1f else 0f).setDuration(ALPHA_ANIMATION_MILLIS).start()
    }

    internal fun toTimeString(frame: Int): String {
        // Integer arithmetic truncates to whole seconds, and minutes aren't capped at 59. For
        // example, 3725 s formats as "62:05".
        val seconds = frame * oneFrameMillis / 1000
        // String.format uses the default locale for the digits.
        return String.format("%02d:%02d", seconds / 60, seconds % 60)
    }

    override fun onScanEventClick(event: ScanEvent, position: Int) {
        seekToFrame(event.startFrame)
        // Scrolls the events list so the tapped row comes into view, using the position the
        // adapter reported.
        binding.eventsRecyclerView.layoutManager?.startSmoothScroll(
            ScanPlaybackSmoothScroller(requireContext()).apply { targetPosition = position }
        )
    }

    private fun startPlayer(video: File) {
        // A previous player is released first, so only one player holds the surface and the
        // listeners.
        exoPlayer?.release()
        exoPlayer = ExoPlayer.Builder(requireContext()).build().apply {
            setVideoSurfaceView(binding.surfaceView)
            addListener(ScanPlaybackPlayerListener(this@ScanPlayback))
            addListener(seekFollower)
            // Speed is set before prepare, so a scan opened after a speed change starts at that
            // speed.
            setPlaybackSpeed(selectedSpeed())
            setMediaItem(MediaItem.fromUri(Uri.fromFile(video)))
            prepare()
        }
    }

    // The speed list's choices read like "0.5x".
    private fun selectedSpeed() = binding.speedSpinner.selectedItem.toString().removeSuffix("x").toFloat()

    /**
     * Integer division truncates: 100 ms with a 33 ms frame is frame 3.
     */
    private fun frameAt(positionMillis: Long) = (positionMillis / oneFrameMillis).toInt()

    private fun seekToFrame(frame: Int) {
        // Int times Long gives the Long milliseconds ExoPlayer expects.
        exoPlayer?.seekTo(frame * oneFrameMillis)
        // The labels update at once rather than waiting for the position-discontinuity callback.
        showFrame(frame)
    }

    private fun showFrame(frame: Int) {
        // Without a view nothing changes, not even currentFrameNumber.
        val binding = _binding ?: return
        currentFrameNumber = frame
        binding.frameNumberText.text = getString(R.string.cc_playback_frame_text, "$frame/$totalFrames")
        binding.timeText.text = getString(R.string.cc_playback_time_text, toTimeString(frame))
        // Scales frame to the bar's range: frame 150 of 300 on a bar with max 1000 gives progress
        // 500.
        if (totalFrames > 0) binding.seekBar.progress = frame * binding.seekBar.max / totalFrames
        // Both ends are inclusive, so an event is active on its start and end frames.
        activeEventAdapter.submit(scanEvents.filter { frame in it.startFrame..it.endFrame })
    }

    /**
     * As an expression over an enum this when must be exhaustive, so a new EventType fails to
     * compile until it gets a name here.
     */
    private fun eventNameResId(type: EventType): Int = when (type) {
        EventType.EXCESS_MOTION -> R.string.cc_event_excess_motion
        EventType.INSUFFICIENT_LIGHTING_OR_FEATURES -> R.string.cc_event_insufficient_lighting_or_features
        EventType.SIDEWAYS_WALK -> R.string.cc_event_sideways_walk
        EventType.FLOOR_SCANNING -> R.string.cc_event_floor_scanning
        EventType.CEILING_SCANNING -> R.string.cc_event_ceiling_scanning
        EventType.HORIZONTAL_SCANNING -> R.string.cc_event_horizontal_scanning
        EventType.WRONG_ORIENTATION -> R.string.cc_event_wrong_orientation
        EventType.FAST_ROTATION -> R.string.cc_event_fast_rotation
        EventType.PROXIMITY_CLOSE -> R.string.cc_event_proximity_close
        EventType.PROXIMITY_FAR -> R.string.cc_event_proximity_far
    }

    private companion object {
        private const val ALPHA_ANIMATION_MILLIS = 300L
    }
}
