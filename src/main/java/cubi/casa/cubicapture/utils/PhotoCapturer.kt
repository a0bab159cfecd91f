/*
 * Captures the current GL surface as a JPEG photo in a scan directory and keeps a log of each
 * capture press. A press runs prepare, then capture or cancel: prepare records the start frame and
 * opens a CCPressEvent, and each outcome closes that event into eventLog. capture checks its
 * preconditions, then photoCapture reads the pixels on the calling thread and hands them to
 * writeSurface on the IO dispatcher, and both success and failure are handled back on Main.
 * writePhotoLogsJson dumps the event log and the text log as JSON.
 */
package cubi.casa.cubicapture.utils

import android.graphics.Bitmap
import android.opengl.GLES30
import com.google.gson.GsonBuilder
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.IntBuffer
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared state is touched from the main thread; photoCapture writes the file on the IO dispatcher
 * and returns to the main thread for both its outcomes.
 */
class PhotoCapturer {

    /**
     * Grows by one entry for each successful capture, in saveData, and is never cleared here.
     */
    private val capturedPhotos = mutableListOf<CapturedPhotoData>()

    /**
     * -1 means not prepared: capture refuses to run until prepare sets this, and cancel resets it.
     */
    private var startFrameNumber = -1

    // writeSurface adds to it on the IO dispatcher.
    internal val log: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /**
     * Closed press events in the order they ended. currentEvent is the one open press, or null
     * before any prepare and after that press has been closed.
     */
    private val eventLog = mutableListOf<CCPressEvent>()
    private var currentEvent: CCPressEvent? = null
    /**
     * Clears the prepared state, so a later capture fails until prepare runs again. The cancel is
     * recorded only if a press is still open.
     */
    fun cancel() {
        startTimestamp = -1
        startFrameNumber = -1

        eventCancelled(System.currentTimeMillis(), "press cancelled")
    }

    /**
     * Must run before capture. The frame number becomes the start frame of the next saved photo,
     * and the new event replaces any open one without logging it.
     */
    fun prepare(frameNumber: Int) {
        startFrameNumber = frameNumber
        startTimestamp = System.currentTimeMillis()
        currentEvent = CCPressEvent(startTimestamp)
    }

    /**
     * Calls back with nulls straight away when unprepared or when the directory path is empty;
     * otherwise the result arrives later from photoCapture. startFrameNumber is not reset after a
     * capture, so further captures reuse the same start frame until prepare or cancel runs.
     */
    fun capture(
        frameNumber: Int,
        scanDirectory: File,
        callback: (Bitmap?, Bitmap?) -> Unit) {
        if (startFrameNumber == -1) {
            log.add("not yet prepared for capturing")
            eventFailed(System.currentTimeMillis(), "not prepared for capture")
            return callback(null, null)
        }
        val path = scanDirectory.absolutePath
        if (path.isEmpty()) {
            log.add("folder missing for photo capturing")
            eventFailed(System.currentTimeMillis(), "folder missing for photo capturing")
            return callback(null, null)
        }
        photoCapture(frameNumber, scanDirectory, callback)
    }

    private var startTimestamp: Long = -1

    /**
     * Set by onSurfaceChanged; photoCapture reads a region of exactly this size, so the real size
     * must be set before any capture.
     */
    private var surfaceWidth = -1
    private var surfaceHeight = -1

    fun onSurfaceChanged(width: Int, height: Int) {
        surfaceWidth = width
        surfaceHeight = height
    }

    /**
     * Returns the internal list itself rather than a copy, so it also shows captures added later.
     */
    fun getCapturesPhotos(): List<CapturedPhotoData> {
        return this.capturedPhotos
    }


    fun getCapturesPhotosCount(): Int {
        return this.capturedPhotos.size
    }

    /**
     * With a null directory, the file name resolves relative to the working directory. Only an
     * IOException goes to onWriteError; any other exception propagates to the caller.
     */
    fun writePhotoLogsJson(
        scanDirectory: File?,
        onWriteError: (Exception) -> Unit) {
        val outputFile = File(scanDirectory, JSON_FILE_NAME)
        val photoLog = CCPhotoCaptureLog(
            eventLog,
            this.log
        )
        try {

            // createNewFile does nothing if the file already exists; writeText then overwrites its
            // content.
            outputFile.createNewFile()
            val gson = GsonBuilder().setPrettyPrinting().create()
            val jsonString = gson.toJson(photoLog)
            outputFile.writeText(jsonString)

        } catch(io: IOException) {
            onWriteError(io)
        }
    }

    private fun photoCapture(
        frameNumber: Int,
        scanDirectory: File,
        callback: (Bitmap?, Bitmap?) -> Unit
    ) {
        // glReadPixels needs the current GL context, so the read happens here on the calling
        // thread. The filled array then belongs to the coroutine, and no GL call runs off this
        // thread.
        val pixelData = IntArray(surfaceWidth * surfaceHeight)
        val buffer = IntBuffer.wrap(pixelData)
        buffer.position(0)
        GLES30.glReadPixels(
            0,
            0,
            surfaceWidth,
            surfaceHeight,
            GLES30.GL_RGBA,
            GLES30.GL_UNSIGNED_BYTE,
            buffer
        )
        // A fresh scope is created for each capture and nothing here cancels it, so the write runs
        // to completion on its own.
        CoroutineScope(Dispatchers.IO).launch {
            val uuid = UUID.randomUUID().toString()
            // A random UUID name keeps photos from overwriting each other; saveData stores only
            // this relative name.
            val filePath = "${uuid}${IMAGE_FORMAT}"
            val out = File(scanDirectory, filePath)
            val (_, photoCapture) =
                out.writeSurface(surfaceWidth, surfaceHeight, pixelData = pixelData, log = log)
            // writeSurface returns a null bitmap on any failure, which takes the elvis branch
            // below. The 96 by 96 thumbnail is scaled without filtering.
            photoCapture?.let { pictureCapture ->
                val thumbImage = Bitmap.createScaledBitmap(pictureCapture, 96, 96, false)
                // Both outcomes switch to Main, where the lists and the callback are used.
                withContext(Dispatchers.Main) {
                    saveData(frameNumber, filePath)
                    callback(pictureCapture, thumbImage)
                }
            } ?: withContext(Dispatchers.Main) {
                log.add("couldn't create a photoCapture")
                eventFailed(System.currentTimeMillis(), "couldn't create a photoCapture")
                callback(null, null)
            }
        }
    }

    internal fun saveData(
        frameNumber: Int,
        filePath: String,
    ) {
        // Records the start frame from prepare and the capture frame number twice. The event is
        // closed as succeeded only if one is still open.
        val capturedPhotoData = CapturedPhotoData(startFrameNumber, frameNumber, frameNumber, filePath)
        capturedPhotos.add(capturedPhotoData)
        log.add("added photo - $filePath")
        eventSucceeded(System.currentTimeMillis())
    }

    private fun eventCancelled(timeStamp: Long, message: String) {
        val event =
            currentEvent ?: return
        event.cancelled = true
        updateLog(event, timeStamp, message)
    }

    /**
     * Shared by all three outcomes: it stamps the end time and reason, appends the event and
     * clears currentEvent. A press is therefore logged at most once, and later outcomes for it are
     * ignored.
     */
    private fun updateLog(
        event: CCPressEvent,
        timeStamp: Long,
        message: String,
    ) {
        event.end = timeStamp
        event.reason = message
        eventLog.add(event)
        currentEvent = null
    }

    internal fun eventFailed(timeStamp: Long, message: String) {
        val event =
            currentEvent ?: return
        event.failed = true
        updateLog(event, timeStamp, message)
    }

    private fun eventSucceeded(timeStamp: Long) {
        currentEvent?.let { pressEvent ->
            updateLog(pressEvent, timeStamp, "succeeded")
        }
    }

    companion object {
        const val PHOTOS_DIRECTORY = ""
        const val JSON_FILE_NAME = "photo_capturer.json"
        private const val IMAGE_FORMAT = ".jpg"

        /**
         * listFiles returns null when the directory is missing or unreadable, which yields an
         * empty list. Only regular files ending in .jpg are counted.
         */
        fun getCapturedPhotos(scanDirectory: File): List<File> {
            return scanDirectory.listFiles()?.filter { it.isFile && it.name.endsWith(IMAGE_FORMAT) } ?: emptyList()
        }
    }

}

/**
 * Turns pixels read by glReadPixels into an ARGB bitmap, writes it compressed to this file and
 * returns the file with the bitmap. After any exception it returns the file with null instead, and
 * the exception is logged rather than thrown. The default output is JPEG at quality 50.
 */
fun File.writeSurface(
    surfaceWidth: Int,
    surfaceHeight: Int,
    format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
    quality: Int = 50,
    pixelData: IntArray,
    log: MutableList<String>
): Pair<File, Bitmap?> {
    try {
        val writeStartTimeStamp = System.currentTimeMillis()
        log.add("started writing")
        val bitmapData = IntArray(pixelData.size)
        // Swap red and blue channels and flip the image vertically
        for (y in 0 until surfaceHeight) {
            for (x in 0 until surfaceWidth) {
                val p = pixelData[y * surfaceWidth + x]
                val b = p and 0x00ff0000 shr 16
                val r = p and 0x000000ff shl 16
                // Green and alpha keep their bits; only the red and blue bytes trade places.
                val ga = p and 0xff00ff00.toInt()
                val bitInt = ga or r or b
                // GL rows start at the bottom, so source row y lands at row height - 1 - y: with a
                // height of 4, row 0 becomes row 3.
                bitmapData[(surfaceHeight - y - 1) * surfaceWidth + x] = bitInt
            }
        }
        val bitmap = Bitmap.createBitmap(bitmapData,
            surfaceWidth,
            surfaceHeight,
            Bitmap.Config.ARGB_8888)

        parentFile?.mkdirs() // make sure the directory exists
        createNewFile()
        FileOutputStream(this)
            .use { out ->
                bitmap.compress(format, quality, out)
                out.flush()
            }
        // The logged number is the elapsed milliseconds for both conversion and write.
        log.add(
            "wrote file to $absolutePath ${
                System.currentTimeMillis() - writeStartTimeStamp
            }"
        )
        return Pair(this, bitmap)
    } catch (e: Exception) {
        log.add("write failed with $e")
        return Pair(this, null)
    }
}
