/*
 * Checks the scan processing pieces one by one against results worked out by hand: the clockwise
 * rotation of YUV camera images into padded NV12, depth and confidence averaging over a grid of
 * areas, the video encoder's completion and timeout paths, the AR data JSON with its progress
 * reports, and the zipping of a scan folder. The inputs are built by hand in each test, or come
 * from ARCore frames whose ShadowFrame.scene is set directly. A fresh temporary folder receives
 * every file written. The encoder test installs the shadowed device first. The zip test idles the
 * main looper while it waits, so callbacks posted there can run.
 */
package cubi.casa.cubicapture

import android.graphics.ImageFormat
import android.media.Image
import android.os.Looper
import com.google.ar.core.Frame
import com.google.gson.JsonParser
import cubi.casa.cubicapture.data.PropertyType
import cubi.casa.cubicapture.detection.Orientation
import cubi.casa.cubicapture.processing.ARDataWriter
import cubi.casa.cubicapture.processing.DepthDataProcessor
import cubi.casa.cubicapture.processing.MissingRequiredFilesException
import cubi.casa.cubicapture.processing.NV12Converter
import cubi.casa.cubicapture.processing.ScanZipper
import cubi.casa.cubicapture.processing.VideoEncoder
import cubi.casa.cubicapture.stubs.SceneFrame
import cubi.casa.cubicapture.stubs.SceneImage
import cubi.casa.cubicapture.stubs.ShadowFrame
import cubi.casa.cubicapture.stubs.ShadowSession
import cubi.casa.cubicapture.utils.CapturedPhotoData
import cubi.casa.cubicapture.utils.TrueNorth
import android.media.MediaFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaCodec
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import java.util.zip.ZipFile

/** The native conversions, the video encoder and the files a scan is saved in. */
@RunWith(RobolectricTestRunner::class)
class ProcessingRulesTest {
    /**
     * A new folder is made for each test and removed after it, so files never carry over from one
     * test to the next.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Each Int is cut to its low byte, and the direct buffer is rewound so readers start at its
     * first byte.
     */
    private fun buffer(vararg bytes: Int): ByteBuffer =
        ByteBuffer.allocateDirect(bytes.size).apply { bytes.forEach { put(it.toByte()) }; rewind() }

    /** A 4x2 image, luma 0..7 row by row, chroma U 10, 11 and V 20, 21. */
    private fun image(interleaved: Boolean): SceneImage {
        val y: Image.Plane = SceneImage.ScenePlane(buffer(0, 1, 2, 3, 4, 5, 6, 7), 4, 1)
        // In the interleaved case the two chroma buffers are copies of one U/V run, the V one
        // starting a byte later, read every second byte: U gives 10, 11 and V gives 20, 21. The
        // planar case gives each plane its own two bytes.
        val planes: Array<Image.Plane> = if (interleaved) arrayOf(y, SceneImage.ScenePlane(buffer(10, 20, 11), 4, 2), SceneImage.ScenePlane(buffer(20, 11, 21), 4, 2))
        else arrayOf(y, SceneImage.ScenePlane(buffer(10, 11), 2, 1), SceneImage.ScenePlane(buffer(20, 21), 2, 1))
        return SceneImage(ImageFormat.YUV_420_888, 4, 2, 0, planes)
    }

    @Test
    fun nv12IsRotatedClockwiseWithInterleavedChroma() {
        // Both chroma layouts must give exactly the same bytes.
        for (interleaved in listOf(true, false)) {
            val converter = NV12Converter()
            // Rows 3 bytes apart and a 5-row luma plane, as a codec may ask for.
            converter.setup(image(interleaved), strideForCodec = 3, yPlaneHeightForCodec = 5)
            val nv12 = converter.convert(image(interleaved)).map { it.toInt() }
            // Turned clockwise, the 4x2 luma becomes 2 wide and 4 tall, new row r holding old (1,
            // r) then (0, r): 4,0 / 5,1 / 6,2 / 7,3. Each row is padded to 3 bytes and a fifth row
            // of zeros follows. The 2x1 chroma becomes 1x2, each row one U,V pair plus a pad byte:
            // 10,20,0 and 11,21,0. That is 15 luma bytes and 6 chroma bytes, 21 in all.
            assertEquals(listOf(4, 0, 0, 5, 1, 0, 6, 2, 0, 7, 3, 0, 0, 0, 0, 10, 20, 0, 11, 21, 0), nv12)
            converter.cleanup()
        }
    }

    /**
     * Builds an 8x6 depth image of 16-bit millimetre samples in native byte order, every row alike
     * and each column's value given by the lambda. It adds a 48-byte confidence image of all 255
     * and hands both to the sampler by reflection, along with the sizes and grid numbers it takes.
     */
    private fun depthSamples(millimetres: (col: Int) -> Int): FloatArray {
        val depth = ByteBuffer.allocateDirect(8 * 6 * 2).order(ByteOrder.nativeOrder())
        repeat(6) { repeat(8) { col -> depth.putShort(millimetres(col).toShort()) } }
        val confidence = ByteBuffer.allocateDirect(8 * 6).apply { repeat(48) { put(255.toByte()) } }
        // The method is found by name alone and must be the only match, so an overload or a rename
        // fails here before any assertion.
        val calculate = DepthDataProcessor::class.java.declaredMethods.single { it.name == "calculateDepthAndConfidenceSampleData" }
        calculate.isAccessible = true
        return calculate.invoke(DepthDataProcessor(), depth.rewind(), confidence.rewind(), 8, 6, 2, 16, 1, 8, 4, 3) as FloatArray
    }

    @Test
    fun depthIsAveragedOverTheImageAndItsAreas() {
        val halves = depthSamples { col -> if (col < 4) 500 else 3000 }
        // The result starts with three numbers for the whole image, then three for each of 12
        // areas, 4 across and 3 down, row by row. Half the samples at 500 mm and half at 3000 mm
        // give 1.75, so depths come out in metres.
        assertArrayEquals(floatArrayOf(1.75f, 1f, 1f), halves.copyOfRange(0, 3), 1e-4f)
        for (row in 0 until 3) for (col in 0 until 4) {
            // Each area covers 2 columns and 2 rows of the 8x6 image, so in every row the two left
            // areas see only 500 mm and the two right ones only 3000 mm.
            val cell = halves.copyOfRange(3 + 3 * (row * 4 + col), 6 + 3 * (row * 4 + col))
            assertArrayEquals(floatArrayOf(if (col < 2) 0.5f else 3f, 1f, 1f), cell, 1e-4f)
        }
        val halfEmpty = depthSamples { col -> if (col < 4) 0 else 2000 }
        // With the left half at 0 the whole-image depth is 2 m, not 1 m, so zero samples are left
        // out of the average, and the third number drops from 1 to 0.5.
        assertArrayEquals(floatArrayOf(2f, 1f, 0.5f), halfEmpty.copyOfRange(0, 3), 1e-4f)
        // An area whose samples are all zero gives 0 in all three slots.
        assertArrayEquals(floatArrayOf(0f, 0f, 0f), halfEmpty.copyOfRange(3, 6), 1e-4f)

        val frame = Shadow.newInstanceOf(Frame::class.java).also {
            Shadow.extract<ShadowFrame>(it).scene = SceneFrame.frame(listOf(CaptureHostTest.line(distance = 0.8f)), 20)
        }
        // The error callback rethrows, so any failure inside the sampler fails the test.
        val sample = DepthDataProcessor().getDepthSampleData(frame) { throw it }!!
        assertEquals(0.8f, sample.totalAverageDepth, 1e-3f)
        // Sampling a real frame uses the same 12-area grid.
        assertEquals(12, sample.areaAverages.size)
    }

    /**
     * The listener records each state change and ignores errors. Output goes to the temporary
     * folder, and 480 and 640 are the frame size given.
     */
    private fun encoder(states: MutableList<VideoEncoder.State>) = VideoEncoder(object : VideoEncoder.Listener {
        override fun onEncodingStateChanged(state: VideoEncoder.State) { states.add(state) }
        override fun onEncodingError(message: String, exception: Exception) {}
    }, folder.root, 480, 640)

    @Test
    fun theEncoderCompletesOnceEveryFrameIsWrittenAndTimesOutOtherwise() {
        // Adds the motion sensors and an H.264 encoder to ShadowMediaCodec that deflates each
        // input into one output sample, so the video file gets real bytes.
        ShadowSession.installDevice(RuntimeEnvironment.getApplication())
        val states = Collections.synchronizedList(mutableListOf<VideoEncoder.State>())
        encoder(states).apply {
            startEncoder()
            // Each frame is 480*640*3/2 = 460800 bytes, the NV12 size, and each is filled with a
            // different byte pattern.
            repeat(5) { encodeNV12(ByteArray(480 * 640 * 3 / 2) { n -> (n + it).toByte() }) }
            markRecordingAsFinished()
        }
        val end = System.currentTimeMillis() + 5000
        // Waits up to 5 s, since COMPLETED is reported asynchronously.
        while (VideoEncoder.State.COMPLETED !in states && System.currentTimeMillis() < end) Thread.sleep(20)
        // Exactly two states, with no error or timeout between them.
        assertEquals(listOf(VideoEncoder.State.ENCODING, VideoEncoder.State.COMPLETED), states.toList())
        assertTrue(File(folder.root, VideoEncoder.FILE_NAME).length() > 0)

        // An encoder that gives only empty output leaves the frames pending until the 10 s
        // timeout, though it is given every frame; then the encoder's thread ends.
        val given = Collections.synchronizedList(mutableListOf<Thread>())
        // This encoder's callback writes no output, so every sample comes out empty while each
        // input is still taken. The callback records the thread it runs on.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(480 * 640 * 2, 1024) { _, _ -> given.add(Thread.currentThread()) })
        val stuck = Collections.synchronizedList(mutableListOf<VideoEncoder.State>())
        encoder(stuck).apply {
            startEncoder()
            repeat(12) { encodeNV12(ByteArray(480 * 640 * 3 / 2)) }
            markRecordingAsFinished()
        }
        // The 15 s wait leaves room beyond the encoder's 10 s timeout.
        val timeout = System.currentTimeMillis() + 15000
        while (VideoEncoder.State.TIMEOUT_ERROR !in stuck && System.currentTimeMillis() < timeout) Thread.sleep(50)
        assertEquals(VideoEncoder.State.TIMEOUT_ERROR, stuck.last())
        // All 12 frames reached the codec, so the timeout comes from the missing output, not from
        // lost input.
        assertEquals(12, given.size)
        given.first().join(1000)
        // The thread the codec ran on has ended within one second after the timeout.
        assertFalse(given.first().isAlive)
    }

    @Test
    fun arDataLeavesOutEmptyListsAndReportsFrameProgress() {
        val context = RuntimeEnvironment.getApplication()
        val writer = ARDataWriter(context, folder.root, null, null, PropertyType.TOWNHOUSE, false, TrueNorth.DISABLED, false)
        val camera = Shadow.newInstanceOf(Frame::class.java).also {
            Shadow.extract<ShadowFrame>(it).scene = SceneFrame.frame(listOf(CaptureHostTest.line()), 20)
        }.camera
        // 250 frames, numbered 0 to 249, with timestamps 100 apart.
        repeat(250) { writer.addFrameData(writer.getFrameData(camera, it, Orientation.PORTRAIT, it * 100L)) }
        writer.setFeedbackItems(emptyList())
        writer.setGyroData(null)
        writer.setCapturedPhotos(emptyList<CapturedPhotoData>())
        val progress = mutableListOf<Int>()
        var written = false
        writer.writeJsonFile({ written = true }, { throw it }, { progress.add(it) })
        assertTrue(written)
        // The 40, 80, 100 for 250 frames fits one report per 100 frames written (100/250 = 40 %,
        // 200/250 = 80 %) and a final 100.
        assertEquals(listOf(40, 80, 100), progress)
        val json = JsonParser.parseString(File(folder.root, ARDataWriter.FILE_NAME).readText()).asJsonObject
        // Empty feedback and null gyro data leave their keys out, and so does appVersion in this
        // setup. The empty photo list is still written, as an empty array.
        assertFalse(json.has("feedbackItems") || json.has("gyroData") || json.has("appVersion"))
        assertEquals(0, json.getAsJsonArray("capturedPhotos").size())
        assertEquals(250, json.getAsJsonArray("frames").size())
        assertEquals("townhouse", json["propertyType"].asString)
        assertEquals(listOf<String>(), json.getAsJsonArray("captureOptions").map { it.asString })
        val frame = json.getAsJsonArray("frames")[7].asJsonObject
        assertEquals(7, frame["frameNumber"].asInt)
        assertEquals("portrait", frame["uiInterfaceOrientation"].asString)
        // The first intrinsics row starts with the 500 focal length from ShadowCameraIntrinsics.
        assertEquals(500f, frame.getAsJsonArray("cameraIntrinsics")[0].asJsonArray[0].asFloat)
    }

    @Test
    fun theZipperTakesTheRequiredAndPresentOptionalFiles() {
        val scan = folder.newFolder("scan")
        listOf("arkitData.json", "config.json", "video.mp4", "scanLog.json", "photo.jpg").forEach { File(scan, it).writeText(it) }
        var zip: File? = null
        ScanZipper.zip(scan, File(folder.root, "scan.zip"), { zip = it }, { throw it })
        val end = System.currentTimeMillis() + 5000
        // Idles the main looper so the callbacks posted there can run, until the zip arrives or 5
        // s pass.
        while (zip == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(setOf("arkitData.json", "config.json", "video.mp4", "scanLog.json", "photo.jpg"),
            ZipFile(zip!!).use { file -> file.entries().toList().map { it.name }.toSet() })

        // With video.mp4 gone the zip must fail and name only that file.
        File(scan, "video.mp4").delete()
        var error: Exception? = null
        ScanZipper.zip(scan, File(folder.root, "other.zip"), { }, { error = it })
        // This wait reuses the first deadline, so both waits share one 5 s budget.
        while (error == null && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        assertTrue(error is MissingRequiredFilesException)
        assertEquals("Missing required files: video.mp4", error!!.message)
        // The failed zip leaves no output file behind.
        assertFalse(File(folder.root, "other.zip").exists())
    }
}
