// Stand-in for the camera and depth images of an ARCore device (no such device here): the
// images a scene frame gives, as android.media.Image.
package cubi.casa.cubicapture.stubs

import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Serves an android.media.Image whose format, size, timestamp and planes are fixed when it is
 * built; the companion builds camera, depth and confidence images from a scene frame, each
 * carrying that frame's timestamp.
 */
class SceneImage(
    private val format: Int,
    private val width: Int,
    private val height: Int,
    private val timestamp: Long,
    private val planes: Array<Plane>,
) : Image() {
    override fun getFormat() = format
    override fun getWidth() = width
    override fun getHeight() = height
    override fun getTimestamp() = timestamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    /**
     * Does nothing here, unlike android.media.Image, whose close frees the image so that any later
     * call on it throws IllegalStateException; here the planes stay readable after close.
     */
    override fun close() {}

    class ScenePlane(private val buffer: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) : Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = buffer.duplicate().order(buffer.order())
    }

    companion object {
        const val CAMERA_WIDTH = 640
        const val CAMERA_HEIGHT = 480
        const val DEPTH_WIDTH = 160
        const val DEPTH_HEIGHT = 120

        /**
         * A 640x480 YUV_420_888 image, chroma interleaved as most phones give it: a gradient that
         * moves with the frame.
         */
        fun camera(frame: SceneFrame): SceneImage {
            val y = ByteBuffer.allocateDirect(CAMERA_WIDTH * CAMERA_HEIGHT)
            for (row in 0 until CAMERA_HEIGHT) for (col in 0 until CAMERA_WIDTH) {
                y.put((row + col + 4 * frame.index).toByte())
            }
            val uv = ByteBuffer.allocateDirect(CAMERA_WIDTH * CAMERA_HEIGHT / 2)
            for (row in 0 until CAMERA_HEIGHT / 2) for (col in 0 until CAMERA_WIDTH / 2) {
                uv.put((96 + col / 10).toByte()).put((160 - row / 10).toByte())
            }
            val u = uv.duplicate().position(0).limit(uv.capacity() - 1) as ByteBuffer
            val v = uv.duplicate().position(1) as ByteBuffer
            return SceneImage(
                ImageFormat.YUV_420_888, CAMERA_WIDTH, CAMERA_HEIGHT, frame.timestamp,
                arrayOf(
                    ScenePlane(y.rewind() as ByteBuffer, CAMERA_WIDTH, 1),
                    ScenePlane(u.slice(), CAMERA_WIDTH, 2),
                    ScenePlane(v.slice(), CAMERA_WIDTH, 2)
                )
            )
        }

        /** Raw DEPTH16 depth in millimetres: the frame's distance everywhere, none when it is 0. */
        fun depth(frame: SceneFrame): SceneImage {
            val depth = ByteBuffer.allocateDirect(DEPTH_WIDTH * DEPTH_HEIGHT * 2).order(ByteOrder.nativeOrder())
            val millimetres = (frame.distance * 1000).toInt().toShort()
            repeat(DEPTH_WIDTH * DEPTH_HEIGHT) { depth.putShort(millimetres) }
            return SceneImage(
                ImageFormat.DEPTH16, DEPTH_WIDTH, DEPTH_HEIGHT, frame.timestamp,
                arrayOf(ScenePlane(depth.rewind() as ByteBuffer, DEPTH_WIDTH * 2, 2))
            )
        }

        /** The confidence of the raw depth: full wherever there is depth. */
        fun confidence(frame: SceneFrame): SceneImage {
            val confidence = ByteBuffer.allocateDirect(DEPTH_WIDTH * DEPTH_HEIGHT)
            val value = (if (frame.distance > 0) 255 else 0).toByte()
            repeat(DEPTH_WIDTH * DEPTH_HEIGHT) { confidence.put(value) }
            return SceneImage(
                ImageFormat.Y8, DEPTH_WIDTH, DEPTH_HEIGHT, frame.timestamp,
                arrayOf(ScenePlane(confidence.rewind() as ByteBuffer, DEPTH_WIDTH, 1))
            )
        }
    }
}
