/*
 * Converts camera frames from YUV_420_888 layout into NV12 byte arrays through a native library.
 * Call setup first: it stores the frame size and plane strides from a sample Image, plus the
 * codec's row stride and Y-plane height. Each later convert call passes those stored values, along
 * with copies of the three planes, to the native routine. cleanup asks the native side to free its
 * buffer memory.
 */
package cubi.casa.cubicapture.processing

import android.media.Image
import java.nio.ByteBuffer

class NV12Converter {
    private companion object {
        /**
         * Loads the native library when the class is initialised, so the external functions below
         * can resolve.
         */
        init {
            System.loadLibrary("nv12converter")
        }
    }

    private var inputWidth = 0
    private var inputHeight = 0
    private var yRowStride = 0
    private var uvRowStride = 0
    private var uvPixelStride = 0
    private var strideForCodec = 0

    private var yPlaneHeightForCodec = 0

    private external fun getNV12Rotated(
        inputWidth: Int,
        inputHeight: Int,
        inputRowStrideY: Int,
        inputRowStrideUV: Int,
        inputPixelStrideUV: Int,
        outputRowStride: Int,
        yPlaneHeightForCodec: Int,

        yByteBuffer: ByteBuffer,
        uByteBuffer: ByteBuffer,
        vByteBuffer: ByteBuffer,
    ): ByteArray

    private external fun cleanupNV12Buffer()

    /**
     * Setup before first conversion
     */
    fun setup(image: Image, strideForCodec: Int, yPlaneHeightForCodec: Int) {
        inputWidth = image.width
        inputHeight = image.height
        yRowStride = image.planes[0].rowStride
        // The U plane's strides are reused for V, so native code gets no separate V strides.
        uvRowStride = image.planes[1].rowStride
        uvPixelStride = image.planes[1].pixelStride
        this.strideForCodec = strideForCodec
        this.yPlaneHeightForCodec = yPlaneHeightForCodec
    }


    /**
     * Convert YUV_420_888 to NV12 format
     */
    fun convert(image: Image): ByteArray {
        // copy each yuv plane from the Image to ByteBuffers
        val yBuffer = image.planes[0].buffer
        val uBuffer = image.planes[1].buffer
        val vBuffer = image.planes[2].buffer

        // Copies each plane into a direct buffer that native code can address. put consumes the
        // source buffer, moving its position to its limit.
        val yByteBuffer = ByteBuffer.allocateDirect(yBuffer.remaining())
        yByteBuffer.put(yBuffer)
        val uByteBuffer = ByteBuffer.allocateDirect(uBuffer.remaining())
        uByteBuffer.put(uBuffer)
        val vByteBuffer = ByteBuffer.allocateDirect(vBuffer.remaining())
        vByteBuffer.put(vBuffer)

        return getNV12Rotated(
            inputWidth,
            inputHeight,
            yRowStride,
            uvRowStride,
            uvPixelStride,
            strideForCodec,
            yPlaneHeightForCodec,

            yByteBuffer,
            uByteBuffer,
            vByteBuffer
        )
    }

    /**
     * Delete buffer memory in native code
     */
    fun cleanup() {
        cleanupNV12Buffer()
    }
}
