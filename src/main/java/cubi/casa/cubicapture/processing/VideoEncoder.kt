/*
 * Encodes raw NV12 frames into an H.264 video track written to an MP4 file. The constructor
 * configures and starts a MediaCodec encoder and opens a MediaMuxer, then reports ENCODING or
 * ERROR_STARTING to the listener. Producers push frames with encodeNV12, while startEncoder runs a
 * loop on its own single-thread dispatcher; each pass feeds at most one queued frame into the
 * codec and drains at most one output event into the muxer. The muxer starts only when the codec
 * announces its output format. After markRecordingAsFinished, the loop ends once added and written
 * counts match or ten seconds pass, and stopEncoder releases codec, muxer and dispatcher and
 * detaches the listener.
 */
package cubi.casa.cubicapture.processing

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Suppress("TooManyFunctions")
class VideoEncoder(
    private var callback: Listener?,
    outputDirectory: File,
    width: Int,
    height: Int,
) {
    /**
     * Codec configuration
     */
    var strideForCodec = 480
        private set
    /**
     * Together with strideForCodec, this holds the input layout the codec expects, read from its
     * input format after start; callers lay out NV12 rows with these, and they stay 480 and 640 if
     * construction fails before they are read.
     */
    var yPlaneHeightForCodec = 640
        private set

    /**
     * States
     */
    private var state = State.NOT_STARTED

    /**
     * Encoder
     */
    private var encoder: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    /**
     * Reused on every dequeueOutputBuffer call; its offset and size describe the buffer just
     * dequeued and are consumed by processOutputBuffer in the same pass.
     */
    private val bufferInfo = MediaCodec.BufferInfo()
    private var encoderScope: CoroutineScope? = null

    /**
     * Frame processing
     */
    private var nv12Buffer: ConcurrentLinkedQueue<ByteArray> = ConcurrentLinkedQueue()
    /**
     * hasPendingFrames compares these two counts: frames handed in by encodeNV12 against samples
     * actually written to the muxer.
     */
    private val totalFramesAdded = AtomicInteger(0)
    private val totalFramesEncoded = AtomicInteger(0)

    /**
     * Muxer/Encoder state
     */
    private var muxerStarted = false
    private var videoTrackIndex = -1
    /**
     * Advances by 100000 µs per accepted frame, so timestamps assume a fixed 10 fps regardless of
     * arrival time; the third accepted frame gets 200000.
     */
    private var presentationTime = 0L

    /**
     * Recording state
     */
    private var isRecordingMarkedAsFinished = false
    /**
     * Start of the ten-second window in which the loop may still drain pending frames after
     * recording ends.
     */
    private var recordingMarkedAsFinishedMillis = 0L

    /**
     * The interface to communicate with the encoder
     */
    interface Listener {
        fun onEncodingStateChanged(state: State)

        fun onEncodingError(
            message: String,
            exception: Exception,
        )
    }

    /**
     * States used by the encoder
     */
    enum class State(val isFinalState: Boolean) {
        NOT_STARTED(false),
        ERROR_STARTING(true),
        ENCODING(false),
        COMPLETED(true),
        ABORTED(true),
        TIMEOUT_ERROR(true),
        ;

        var exception: Exception? = null
            private set

        /**
         * Stores the exception on the enum constant itself, which is one shared instance, and
         * returns that same constant.
         */
        fun withException(exception: Exception): State = apply { this.exception = exception }
    }

    companion object {
        const val FILE_NAME = "video.mp4"
        private const val RECORDING_FINISHED_TIMEOUT_THRESHOLD = 10000L
        private const val QUALITY_FACTOR = 0.3
        private const val I_FRAME_INTERVAL = 10
        private const val COLOR_FORMAT = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
        private const val FRAME_RATE = 10
        private const val FRAME_TIME_MILLIS = 100L
        private const val FRAME_TIME_MICROS = 100000L
    }

    init {
        // For 480x640 this gives 480*640*10*0.3 = 921600 bits per second; maxInputSize is 614400
        // bytes, above the 460800 bytes of one NV12 frame at 1.5 bytes per pixel.
        val bitRate = (width * height * FRAME_RATE * QUALITY_FACTOR).toInt()
        val maxInputSize = width * height * 2

        val mediaFormat =
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, COLOR_FORMAT)
                setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
                setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
                setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL)
            }

        try {
            encoder =
                MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
                    configure(
                        mediaFormat,
                        null,
                        null,
                        MediaCodec.CONFIGURE_FLAG_ENCODE,
                    )
                    start()
                }

            // Stride and slice height come from the started codec's input format; when it lacks
            // those keys the requested width and height are used.
            strideForCodec = encoder?.inputFormat?.let { getStride(it) } ?: width
            yPlaneHeightForCodec = encoder?.inputFormat?.let { getYPlaneHeight(it) } ?: height

            muxer = MediaMuxer(File(outputDirectory, FILE_NAME).absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)

            updateState(State.ENCODING)
        } catch (e: Exception) {
            // On any failure the listener hears the error first, then the final ERROR_STARTING
            // state, after which a later ENCODING cannot be set since shouldContinueEncoding also
            // needs ENCODING.
            callback?.onEncodingError("Failed to initialize the encoder", e)
            updateState(State.ERROR_STARTING.withException(e))
        }
    }

    fun startEncoder() {
        // Each call makes a fresh single-thread executor; stopEncoder closes it through the
        // scope's dispatcher.
        val encoderContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        val scope = CoroutineScope(encoderContext)

        encoderScope =
            scope.apply {
                launch {
                    while (shouldContinueEncoding()) {
                        try {
                            // A stop from the caller's thread waits for this pass, so the codec and
                            // muxer are never released while the loop uses them.
                            synchronized(this@VideoEncoder) {
                                processFrame()
                                handleOutputBuffer()
                            }
                        } catch (e: Exception) {
                            callback?.onEncodingError("Error in encoding loop", e)
                        }

                        // With frames still waiting, the next pass starts at once; otherwise the
                        // loop sleeps one frame time, and each codec dequeue already waits up to
                        // 100 ms.
                        if (!hasPendingFrames()) {
                            delay(FRAME_TIME_MILLIS)
                        }
                    }

                    // Handle encoding end condition
                    handleEncodingCompletion()
                }
            }
    }

    /**
     * Only sets the flags; the running loop notices them in shouldContinueEncoding and decides
     * between COMPLETED and TIMEOUT_ERROR.
     */
    fun markRecordingAsFinished() {
        isRecordingMarkedAsFinished = true
        recordingMarkedAsFinishedMillis = System.currentTimeMillis()
    }

    /**
     * The array is queued as-is, so the caller must not reuse it after handing it over.
     */
    fun encodeNV12(nv12: ByteArray) {
        nv12Buffer.add(nv12)
        totalFramesAdded.incrementAndGet()
    }

    /**
     * Ends as ABORTED unless a final state was already reached, in which case the state stays
     * unchanged.
     */
    fun stopEncoder() = stopEncoder(State.ABORTED)

    /**
     * Runs once the loop exits; if recording was never marked finished, the loop ended because the
     * state left ENCODING, and nothing more is done.
     */
    private fun handleEncodingCompletion() {
        if (isRecordingMarkedAsFinished) {
            if (hasPendingFrames()) {
                val exception = createTimeoutException()
                callback?.onEncodingError(
                    "Encoding timed out due to frame mismatch",
                    exception,
                )
                stopEncoder(
                    State.TIMEOUT_ERROR.withException(exception),
                )
            } else {
                stopEncoder(State.COMPLETED)
            }
        }
    }

    /**
     * Holds the same lock as a loop pass, so release never overlaps codec or muxer use. The codec
     * is released even when stop throws, and the listener hears the new state before it is
     * cleared, so later calls only find null fields.
     */
    @Synchronized
    private fun stopEncoder(state: State) {
        encoder?.let {
            try {
                it.stop()
            } catch (e: IllegalStateException) {
                callback?.onEncodingError("Failed to stop the encoder", e)
            } finally {
                it.release()
                encoder = null
            }
        }

        muxer?.let {
            // A muxer that was never started is only released, not stopped, since stopping an
            // unstarted MediaMuxer throws IllegalStateException.
            if (muxerStarted) {
                try {
                    it.stop()
                } catch (e: IllegalStateException) {
                    callback?.onEncodingError("Failed to stop the muxer", e)
                }
            }
            it.release()
            muxer = null
        }

        muxerStarted = false
        updateState(state)
        encoderScope?.cancel()
        (encoderScope?.coroutineContext?.get(ContinuationInterceptor) as? ExecutorCoroutineDispatcher)?.close()
        encoderScope = null
        callback = null
    }

    // State management
    private fun updateState(newState: State) {
        // A change is ignored only when both states are final, so COMPLETED then ABORTED leaves
        // COMPLETED; repeating the current state sends no callback.
        if (!newState.isFinalState || !state.isFinalState) {
            if (state != newState) {
                state = newState
                callback?.onEncodingStateChanged(state)
            }
        }
    }

    /**
     * Stops on any non-ENCODING state; before the finish mark it always continues, after it only
     * while frames are pending and under ten seconds have passed, e.g. 10001 ms elapsed ends it.
     */
    private fun shouldContinueEncoding(): Boolean {
        if (state != State.ENCODING) return false
        if (!isRecordingMarkedAsFinished) return true
        if (!hasPendingFrames()) return false

        val elapsedTime = System.currentTimeMillis() - recordingMarkedAsFinishedMillis
        return elapsedTime < RECORDING_FINISHED_TIMEOUT_THRESHOLD
    }

    private fun hasPendingFrames(): Boolean = totalFramesAdded.get() > totalFramesEncoded.get()

    private fun processFrame() {
        // Peeks instead of polling so the frame stays queued until the codec accepts it; a failed
        // dequeue retries the same frame next pass.
        val input = nv12Buffer.peek() ?: return
        queueInputBuffer(input)
    }

    private fun queueInputBuffer(input: ByteArray) {
        try {
            // Waits up to 100 ms for a free input buffer; a missing encoder maps to -1, and any
            // negative index skips this pass.
            val inputBufferIndex =
                encoder?.dequeueInputBuffer(FRAME_TIME_MICROS)
                    ?: -1

            if (inputBufferIndex >= 0) {
                try {
                    encoder?.getInputBuffer(inputBufferIndex)?.let { inputBuffer ->
                        inputBuffer.clear()
                        inputBuffer.put(input)

                        encoder?.queueInputBuffer(
                            inputBufferIndex,
                            0,
                            input.size,
                            presentationTime,
                            0,
                        )

                        // The timestamp advances and the frame leaves the queue only after
                        // queueInputBuffer succeeded.
                        presentationTime += FRAME_TIME_MICROS
                        nv12Buffer.poll()
                    }
                } catch (e: IllegalStateException) {
                    callback?.onEncodingError("Failed to queue input buffer", e)
                } catch (e: Exception) {
                    callback?.onEncodingError("Unexpected error when queuing input buffer", e)
                }
            }
        } catch (e: Exception) {
            callback?.onEncodingError("Error during input buffer queueing", e)
        }
    }

    private fun handleOutputBuffer() {
        try {
            // One output event is handled per pass: either a format change, a data buffer, or
            // nothing within the timeout.
            val outputBufferIndex =
                encoder?.dequeueOutputBuffer(bufferInfo, FRAME_TIME_MICROS)
                    ?: -1

            // The muxer can only take a track once the codec reports its real output format, which
            // carries the codec config data. Output buffers that arrive earlier are released
            // unwritten.
            if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (!muxerStarted) startMediaMuxer()
            }

            if (outputBufferIndex >= 0) {
                processOutputBuffer(outputBufferIndex)
            }
        } catch (e: Exception) {
            callback?.onEncodingError("Error during output buffer handling", e)
        }
    }

    private fun startMediaMuxer() {
        // Uses the codec's output format, available once INFO_OUTPUT_FORMAT_CHANGED was seen; a
        // null codec or muxer throws here and is reported by handleOutputBuffer.
        videoTrackIndex = muxer!!.addTrack(encoder!!.outputFormat)
        muxer!!.start()
        muxerStarted = true
    }

    private fun processOutputBuffer(outputBufferIndex: Int) {
        try {
            encoder?.getOutputBuffer(outputBufferIndex)?.let { buffer ->
                // The muxer must be started before writeSampleData, so a buffer is not written until
                // the format-change event has started it.
                if (muxerStarted && bufferInfo.size != 0) {
                    // Narrows the buffer to the valid region the codec reported, since
                    // writeSampleData reads from position to limit.
                    buffer.position(bufferInfo.offset)
                    buffer.limit(bufferInfo.offset + bufferInfo.size)

                    try {
                        muxer?.writeSampleData(videoTrackIndex, buffer, bufferInfo)
                        // Counts only samples the muxer accepted, which is what hasPendingFrames
                        // measures completion against.
                        totalFramesEncoded.incrementAndGet()
                    } catch (e: Exception) {
                        callback?.onEncodingError("Failed to write sample data", e)
                    }
                }

                // Empty and unwritten buffers go back to the codec too, or it runs out of them.
                try {
                    encoder?.releaseOutputBuffer(outputBufferIndex, false)
                } catch (e: IllegalStateException) {
                    callback?.onEncodingError("Failed to release output buffer", e)
                }
            }
        } catch (e: Exception) {
            callback?.onEncodingError("Error processing output buffer", e)
        }
    }

    private fun createTimeoutException() =
        EncodingTimeoutException(
            "Mismatch between total frames added (${totalFramesAdded.get()}) and " +
                "total frames encoded (${totalFramesEncoded.get()})",
        )

    /**
     * Returns null when the key is absent so the constructor can fall back to the requested width.
     */
    private fun getStride(mFormat: MediaFormat): Int? {
        if (!mFormat.containsKey(MediaFormat.KEY_STRIDE)) {
            return null
        }
        return mFormat.getInteger(MediaFormat.KEY_STRIDE)
    }

    /**
     * Returns null when the key is absent so the constructor can fall back to the requested
     * height.
     */
    private fun getYPlaneHeight(mFormat: MediaFormat): Int? {
        if (!mFormat.containsKey(MediaFormat.KEY_SLICE_HEIGHT)) {
            return null
        }
        return mFormat.getInteger(MediaFormat.KEY_SLICE_HEIGHT)
    }
}
