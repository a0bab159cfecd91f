package cubi.casa.cubicapture.processing

import com.google.ar.core.Frame
import com.google.ar.core.TrackingState
import com.google.ar.core.exceptions.DeadlineExceededException
import com.google.ar.core.exceptions.NotTrackingException
import com.google.ar.core.exceptions.NotYetAvailableException
import com.google.ar.core.exceptions.ResourceExhaustedException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Caches the last result so callers still get data when a frame fails or has no new depth.
 */
class DepthDataProcessor {

    private var lastDepthSampleData: DepthSampleData? = null

    init {
        // Loads the native library holding the external depth function; failure to load throws on
        // construction.
        System.loadLibrary("depth-data-processor")
    }

    /**
     * Calls native function to perform depth calculations
     * @param depthBuffer ByteBuffer of depth data
     * @param confidenceBuffer ByteBuffer of confidence data
     * @param depthWidth Width of depth and confidence images, which should be the same
     * @param depthHeight Height of depth and confidence images, which should be the same
     * @param depthPixelStride Difference in index between depth information of consecutive pixels
     * @param depthRowStride Difference in index between depth information of consecutive rows
     * @param confidencePixelStride Difference in index between confidence info of consecutive pixels
     * @param confidenceRowStride Difference in index between confidence info of consecutive rows
     * @param areaColumns Number of area columns to divide the image into.
     * @param areaRows Number of area rows to divide the image into.
     * @return FloatArray with the total averages followed by the area averages
     */
    private external fun calculateDepthAndConfidenceSampleData(
        depthBuffer: ByteBuffer,
        confidenceBuffer: ByteBuffer,
        depthWidth: Int,
        depthHeight: Int,
        depthPixelStride: Int,
        depthRowStride: Int,
        confidencePixelStride: Int,
        confidenceRowStride: Int,
        areaColumns: Int = DEPTH_IMAGE_GRID_COLUMNS,
        areaRows: Int = DEPTH_IMAGE_GRID_ROWS
    ): FloatArray

    /**
     * Sends raw depth and confidence on-device images to a native function to perform depth calculations.
     * Handles ARCore errors
     * @param frame ARCore Frame to get depth images from
     * @param onError Error callback
     * @return DepthSampleData generated from current frame, last frame if current frame is errored
     */
    fun getDepthSampleData(
        frame: Frame,
        onError: (e: Exception) -> Unit
    ): DepthSampleData? {
        try {
            val camera = frame.camera
            // If we don't have enough tracking detail, return the last DepthSampleData
            if (camera.trackingState != TrackingState.TRACKING) {
                // Stale data is returned rather than null while tracking is lost; null only before
                // any sample exists.
                return lastDepthSampleData
            }

            // Acquire the depth image and return the last DepthSampleData if it hasn't changed
            val depthImage = frame.acquireRawDepthImage16Bits()
            // use closes the image on every path, including the early return.
            depthImage.use { image ->
                if (lastDepthSampleData?.timestamp == image.timestamp) {
                    // Same depth timestamp means the frame brings no new depth image, so the
                    // native work is skipped.
                    return lastDepthSampleData
                }

                // Acquire confidence image and our plane references
                val confidenceImage = frame.acquireRawDepthConfidenceImage()
                confidenceImage.use { confidence ->
                    val width = image.width
                    val height = image.height

                    val depthPlane = image.planes[0]
                    val confidencePlane = confidence.planes[0]

                    // Run depth calculations in native code
                    val depthBuffer = depthPlane.buffer.order(ByteOrder.nativeOrder())
                    // Native code reads the buffers directly, so byte order is set to the
                    // platform's native order.
                    val confidenceBuffer = confidencePlane.buffer.order(ByteOrder.nativeOrder())
                    // Layout: 3 totals, then 3 values per cell; a 4x3 grid gives 3 + 12*3 = 39
                    // floats.
                    val areaAveragesFlat =
                        calculateDepthAndConfidenceSampleData(
                            depthBuffer,
                            confidenceBuffer,
                            width,
                            height,
                            depthPlane.pixelStride,
                            depthPlane.rowStride,
                            confidencePlane.pixelStride,
                            confidencePlane.rowStride
                        )
                    // First 3 values represent totalAverages
                    val totalAverageDepth = areaAveragesFlat[0]
                    val totalAverageConfidence = areaAveragesFlat[1]
                    val totalAverageCoverage = areaAveragesFlat[2]

                    // chunked(3) turns the 36 trailing values into 12 AreaAverage cells in
                    // row-major order.
                    val areaAverages = areaAveragesFlat.drop(3).chunked(3) {
                        // map 3 values to the respective variables
                        AreaAverage(
                            it[0],
                            it[1],
                            it[2]
                        )
                    }

                    // Rotate the areaAverages to portrait orientation
                    val rotatedAreaAverages = rotateAreaAveragesToPortrait(areaAverages)

                    // Only updated on full success, so errors leave the previous sample in place.
                    lastDepthSampleData =
                        DepthSampleData(
                            totalAverageDepth,
                            totalAverageConfidence,
                            totalAverageCoverage,
                            rotatedAreaAverages,
                            image.timestamp
                        )
                }
            }
        } catch (e: NotYetAvailableException) {
            // This normally means that depth data is not available yet.
        } catch (e: NotTrackingException) {
            // If we are not tracking, we can't get depth images.
        } catch (e: IllegalStateException) {
            // Ignored; the last DepthSampleData is returned below.
        } catch (e: ResourceExhaustedException) {
            // Ignored; the last DepthSampleData is returned below.
        } catch (e: DeadlineExceededException) {
            // Ignored; the last DepthSampleData is returned below.
        } catch (e: Exception) {
            // Exceptions not listed above are reported but still fall through to returning the
            // cached sample.
            onError(e)
        }
        // Return previous DepthSampleData if latest was invalid (error encountered, etc.)
        return lastDepthSampleData
    }

    /**
     * Rotates 3 rows of 4 columns list before being stored into DepthSampleData
     * @param areaAverages Original list of areaAverages
     * @return Rotated areaAverages to portrait mode
     */
    private fun rotateAreaAveragesToPortrait(areaAverages: List<AreaAverage>): List<AreaAverage> {
        // Needs exactly 12 entries; fewer would throw IndexOutOfBoundsException.
        val rotatedList: MutableList<AreaAverage> = mutableListOf()

        // Iterate through the original list in a rotated order
        for (col in 0 until DEPTH_IMAGE_GRID_COLUMNS) {
            // Rows walk bottom to top for each column, giving a 3-wide, 4-tall portrait grid.
            for (row in DEPTH_IMAGE_GRID_ROWS - 1 downTo 0) {
                // Example: col 0 yields indices 8, 4, 0; col 1 yields 9, 5, 1.
                val index = row * DEPTH_IMAGE_GRID_COLUMNS + col
                rotatedList.add(areaAverages[index])
            }
        }

        return rotatedList
    }

    private companion object {
        /**
         * The grid size must match both the native call arguments and the rotation loop.
         */
        private const val DEPTH_IMAGE_GRID_COLUMNS = 4
        private const val DEPTH_IMAGE_GRID_ROWS = 3
    }

}
