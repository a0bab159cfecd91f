/*
 * Gathers device, app, permission and sensor details plus per-frame camera data in memory during a
 * capture, then streams them into one pretty-printed JSON file in the output directory. The
 * constructor builds a single ARKitData record; the setters fill its optional lists, and
 * getFrameData turns an ARCore Camera into a FrameData that addFrameData appends. writeJsonFile
 * should run once gathering is done. It writes metadata fields one by one, then each list in
 * batches of 100, then frames with percentage progress, and reports the outcome through callbacks.
 */
package cubi.casa.cubicapture.processing

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.ar.core.Camera
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.stream.JsonWriter
import com.jaredrummler.android.device.DeviceName
import cubi.casa.cubicapture.CubiConfig
import cubi.casa.cubicapture.data.ARKitData
import cubi.casa.cubicapture.data.CaptureOption
import cubi.casa.cubicapture.data.FrameData
import cubi.casa.cubicapture.data.LocationPoint
import cubi.casa.cubicapture.data.LocationServicesState
import cubi.casa.cubicapture.data.MotionData
import cubi.casa.cubicapture.data.PermissionState
import cubi.casa.cubicapture.data.Permissions
import cubi.casa.cubicapture.data.PropertyType
import cubi.casa.cubicapture.data.TrackingStateEnum
import cubi.casa.cubicapture.detection.Orientation
import cubi.casa.cubicapture.utils.CapturedPhotoData
import cubi.casa.cubicapture.utils.FeedbackEvent
import cubi.casa.cubicapture.utils.LogEntry
import cubi.casa.cubicapture.utils.TrueNorth
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Constructor arguments are used only while building arKitData and the output file; none is kept
 * as a property.
 */
class ARDataWriter(
    context: Context,
    outputDirectory: File,
    appVersion: String?,
    appBuild: Int?,
    propertyType: PropertyType,
    isStorageWarningEnabled: Boolean,
    trueNorth: TrueNorth,
    isLocationServicesOn: Boolean
) {
    /**
     * The name is fixed, so a second writer on the same directory writes to the same file, and
     * FileOutputStream truncates whatever was there.
     */
    private val outputFile = File(outputDirectory, FILE_NAME)

    /**
     * scanDate is taken here, once, so it records when the writer was created rather than when the
     * file is written.
     */
    private val arKitData = ARKitData(
        phoneModel = "${Build.MANUFACTURER} ${Build.MODEL}",
        phoneMarketName = DeviceName.getDeviceName(),
        sdkVersion = CubiConfig.VERSION_NAME,
        appName = getApplicationName(context),
        osVersion = Build.VERSION.SDK_INT.toString(),
        platform = PLATFORM,
        dataVersion = DATA_VERSION,
        appVersion = appVersion,
        appBuild = appBuild,
        propertyType = propertyType,
        scanDate = getScanDate(),
        orientation = ORIENTATION,
        captureTech = CAPTURE_TECH,
        captureOptions = getCaptureOptions(isStorageWarningEnabled, trueNorth),
        permissions = getPermissions(context, trueNorth),
        locationServices = getLocationServicesState(isLocationServicesOn)
    )

    fun setFeedbackItems(feedbackItems: List<FeedbackEvent>) {
        // An empty list is stored as null so that writeArray leaves the key out of the file
        // entirely instead of writing an empty array.
        arKitData.feedbackItems = feedbackItems.ifEmpty { null }
    }

    fun setLogEntries(logEntries: List<LogEntry>) {
        arKitData.logEntries = logEntries.ifEmpty { null }
    }

    fun setLocationPoints(locationPoints: List<LocationPoint>?) {
        // orEmpty then ifEmpty folds both null and empty input into null, so either case omits the
        // key.
        arKitData.locationPoints = locationPoints.orEmpty().ifEmpty { null }
    }

    fun setGyroData(gyroData: List<MotionData>?) {
        arKitData.gyroData = gyroData.orEmpty().ifEmpty { null }
    }

    fun setAccelerometerData(accelerometerData: List<MotionData>?) {
        arKitData.accelerometerData = accelerometerData.orEmpty().ifEmpty { null }
    }

    fun setCapturedPhotos(capturedPhotos: List<CapturedPhotoData>?) {
        // Unlike the other setters, an empty list is kept as is and is written as an empty array;
        // only null omits the key.
        arKitData.capturedPhotos = capturedPhotos
    }

    fun getFrameData(
        camera: Camera,
        frameNumber: Int,
        uiInterfaceOrientation: Orientation,
        frameTimestamp: Long
    ): FrameData {
        // ARCore returns these as [x, y] pairs. The matrix below puts the y values in the first
        // row and the x values in the second, e.g. focal (500, 510) and principal (320, 240) give
        // rows [510, 0, 240], [0, 500, 320], [0, 0, 1].
        val focalLength = camera.getImageIntrinsics().focalLength
        val principalPoint = camera.getImageIntrinsics().principalPoint
        val cameraIntrinsics = listOf(
            floatArrayOf(focalLength[1], 0f, principalPoint[1]),
            floatArrayOf(0f, focalLength[0], principalPoint[0]),
            floatArrayOf(0f, 0f, 1f)
        )
        // Pose.toMatrix fills a column-major 4x4, so slices 0..3, 4..7, 8..11 and 12..15 are the x
        // axis, y axis, z axis and translation columns. The output lists the y column first and
        // the negated x column second, e.g. identity gives [0,1,0,0], [-1,0,0,0], [0,0,1,0],
        // [0,0,0,1].
        val cameraTransform = FloatArray(16).also { camera.pose.toMatrix(it, 0) }.let {
            listOf(
                it.sliceArray(4..7),
                it.sliceArray(0..3).map { value -> -value }.toFloatArray(),
                it.sliceArray(8..11),
                it.sliceArray(12..15)
            )
        }

        // Only TRACKING counts as tracking; PAUSED and STOPPED both map to NOT_TRACKING.
        val arKitTrackingState = camera.trackingState.let {
            if (it == TrackingState.TRACKING) TrackingStateEnum.TRACKING else TrackingStateEnum.NOT_TRACKING
        }
        val trackingState = arKitTrackingState.value
        // The reason is filled only when not tracking, so a tracking frame carries a null
        // trackingInfo.
        val trackingStateReason = arKitTrackingState.takeIf { it == TrackingStateEnum.NOT_TRACKING }?.let {
            when (camera.trackingFailureReason) {
                TrackingFailureReason.NONE -> "NONE"
                TrackingFailureReason.BAD_STATE -> "BAD_STATE"
                TrackingFailureReason.EXCESSIVE_MOTION -> "EXCESSIVE_MOTION"
                TrackingFailureReason.INSUFFICIENT_FEATURES -> "INSUFFICIENT_FEATURES"
                TrackingFailureReason.INSUFFICIENT_LIGHT -> "INSUFFICIENT_LIGHT"
                TrackingFailureReason.CAMERA_UNAVAILABLE -> "CAMERA_UNAVAILABLE"
            }
        }

        return FrameData(
            frameNumber = frameNumber,
            uiInterfaceOrientation = uiInterfaceOrientation,
            trackingState = trackingState,
            trackingInfo = trackingStateReason,
            frameTimestamp = frameTimestamp,
            cameraTransform = cameraTransform,
            cameraIntrinsics = cameraIntrinsics
        )
    }

    fun addFrameData(frameData: FrameData) {
        // Frames accumulate in call order and are all held in memory until writeJsonFile streams
        // them in that same order.
        arKitData.frames.add(frameData)
    }

    fun writeJsonFile(
        onWriteSuccess: () -> Unit,
        onWriteError: (Exception) -> Unit,
        onProgressUpdate: (Int) -> Unit
    ) {
        // This Gson serializes nested values to strings that are inserted raw; its pretty printing
        // shapes those fragments, while setIndent shapes the outer structure.
        val gson = GsonBuilder().setPrettyPrinting().create()
        try {
            // The nested use blocks close the JsonWriter, buffer and stream in turn, so all text
            // is flushed before onWriteSuccess runs. Only IOException reaches onWriteError; any
            // other exception propagates to the caller.
            FileOutputStream(outputFile).use { fos ->
                BufferedWriter(OutputStreamWriter(fos, "UTF-8")).use { bw ->
                    JsonWriter(bw).use { writer ->
                        writer.setIndent("  ")
                        // Keys appear in the file in the order of the calls below, and a list that
                        // is null leaves its key absent.
                        writer.beginObject()
                        // Write all top-level properties except 'frames'
                        writeMetadata(writer, gson)
                        writeArray(writer, "feedbackItems", arKitData.feedbackItems, gson)
                        writeArray(writer, "logEntries", arKitData.logEntries, gson)
                        writeArray(writer, "locationPoints", arKitData.locationPoints, gson)
                        writeArray(writer, "gyroData", arKitData.gyroData, gson)
                        writeArray(
                            writer,
                            "accelerometerData",
                            arKitData.accelerometerData,
                            gson
                        )
                        writeArray(writer, "capturedPhotos", arKitData.capturedPhotos, gson)

                        // Handle the 'frames' list separately
                        writeFramesWithProgress(writer, gson, onProgressUpdate)

                        writer.endObject()
                    }
                }
            }
            onWriteSuccess()
        } catch (e: IOException) {
            onWriteError(e)
        }
    }

    private fun writeMetadata(writer: JsonWriter, gson: Gson) {
        writer.name("phoneModel").value(arKitData.phoneModel)
        writer.name("phoneMarketName").value(arKitData.phoneMarketName)
        writer.name("sdkVersion").value(arKitData.sdkVersion)
        writer.name("appName").value(arKitData.appName)
        writer.name("osVersion").value(arKitData.osVersion)
        writer.name("platform").value(arKitData.platform)
        writer.name("dataVersion").value(arKitData.dataVersion)
        // appVersion and appBuild are left out when null rather than written as JSON null.
        arKitData.appVersion?.let { writer.name("appVersion").value(it) }
        arKitData.appBuild?.let { writer.name("appBuild").value(it) }
        // The enum is written by its serializedName, not by its Kotlin name.
        writer.name("propertyType").value(arKitData.propertyType.serializedName)
        writer.name("scanDate").value(arKitData.scanDate)
        writer.name("orientation").value(arKitData.orientation)
        writer.name("captureTech").value(arKitData.captureTech)
        // jsonValue writes Gson's output verbatim as the value, so these objects keep Gson's own
        // formatting inside the outer document.
        writer.name("captureOptions").jsonValue(gson.toJson(arKitData.captureOptions))
        writer.name("permissions").jsonValue(gson.toJson(arKitData.permissions))
        writer.name("locationServices").jsonValue(gson.toJson(arKitData.locationServices))
    }

    /**
     * Each batch of up to 100 items is serialized as a JSON array, its brackets are stripped, and
     * the remaining comma-separated items are written as one raw value. JsonWriter adds a comma
     * between consecutive raw values, so the batches join into one flat array. For example, 250
     * items go out as items 0 to 99, 100 to 199 and 200 to 249. An empty non-null list skips the
     * loop and yields an empty array.
     */
    private fun <T> writeArray(writer: JsonWriter, name: String, data: List<T>?, gson: Gson) {
        data?.let {
            writer.name(name).beginArray()
            val batchSize = 100
            for (startIndex in data.indices step batchSize) {
                val endIndex = minOf(startIndex + batchSize, data.size)
                val batch = data.subList(startIndex, endIndex)
                val jsonBatch =
                    gson.toJson(batch).removeSurrounding("[", "]").trim() // Remove enclosing brackets
                writer.jsonValue(jsonBatch)
            }
            writer.endArray()
        }
    }

    /**
     * Unlike writeArray, this always writes the frames key, even for an empty list, in which case
     * no progress is reported at all. Progress is endIndex * 100 / size in integer arithmetic, so
     * 250 frames report 40, 80, then 100, and the final batch always reports 100.
     */
    private fun writeFramesWithProgress(
        writer: JsonWriter,
        gson: Gson,
        onProgressUpdate: (Int) -> Unit
    ) {
        // Define the batch size for processing items
        val batchSize = 100

        // Initialize the last reported progress to an invalid value
        var lastProgress = -1

        // Retrieve the data to be written
        val data = arKitData.frames

        // Begin writing the JSON array
        writer.name("frames").beginArray()

        // Iterate over the data in batches
        for (startIndex in data.indices step batchSize) {
            // Calculate the current end index of the batch
            val endIndex = minOf(startIndex + batchSize, data.size)

            // Retrieve the sublist of data for the current batch
            val batch = data.subList(startIndex, endIndex)

            // Convert the batch to a JSON array string and clean it up for insertion
            val jsonBatch = gson.toJson(batch).removeSurrounding("[", "]").trim()

            // Write the batch JSON directly into the file
            writer.jsonValue(jsonBatch)

            // Calculate the current progress percentage as an integer
            val currentProgress = (endIndex * 100 / data.size).coerceIn(0, 100)

            // Update progress only if it has changed
            if (currentProgress != lastProgress) {
                // Repeated values are suppressed, which matters once there are more than 100
                // batches and several of them round to the same percent.
                lastProgress = currentProgress
                onProgressUpdate(currentProgress)
            }
        }

        // End the JSON array for 'frames'
        writer.endArray()
    }

    private fun getApplicationName(context: Context): String {
        // loadLabel gives the label the app declares, resolved through the package manager, as the
        // name seen by the user.
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }

    /**
     * ISO_INSTANT prints in UTC with a trailing Z; truncating to seconds drops the fractional
     * part, so the value has the shape yyyy-MM-ddTHH:mm:ssZ.
     */
    private fun getScanDate(): String {
        return Instant.now()
            .truncatedTo(ChronoUnit.SECONDS)
            .let { DateTimeFormatter.ISO_INSTANT.format(it) }
    }

    private fun getCaptureOptions(
        isStorageWarningEnabled: Boolean,
        trueNorth: TrueNorth
    ): List<CaptureOption> {
        // Disabled options become null and are dropped, so the list holds zero, one or two
        // entries, with storage warnings always before azimuth; with both off, an empty array is
        // written.
        return listOfNotNull(
            CaptureOption.STORAGE_WARNINGS.takeIf { isStorageWarningEnabled },
            CaptureOption.AZIMUTH.takeIf { trueNorth == TrueNorth.ENABLED }
        )
    }

    private fun getPermissions(context: Context, trueNorth: TrueNorth): Permissions {
        // Camera is always checked. Location is checked only when true north is enabled; otherwise
        // it is reported as DENIED.
        return Permissions(
            cameraVideo = getPermissionState(context, Manifest.permission.CAMERA, true),
            location = getPermissionState(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION,
                trueNorth == TrueNorth.ENABLED
            )
        )
    }

    private fun getPermissionState(
        context: Context,
        permission: String,
        isOptionEnabled: Boolean
    ): PermissionState {
        // A disabled option reports DENIED even if the permission is actually granted, so the
        // result reflects the option and the grant together.
        if (!isOptionEnabled) return PermissionState.DENIED
        val isPermissionGranted = isPermissionGranted(context, permission)
        return if (isPermissionGranted) PermissionState.GRANTED else PermissionState.DENIED
    }

    private fun isPermissionGranted(context: Context, permission: String): Boolean {
        // checkSelfPermission returns either PERMISSION_GRANTED or PERMISSION_DENIED; anything
        // else counts as not granted here.
        val permissionCheckResult = ContextCompat.checkSelfPermission(context, permission)
        return permissionCheckResult == PackageManager.PERMISSION_GRANTED
    }

    private fun getLocationServicesState(isLocationServicesOn: Boolean): LocationServicesState {
        return if (isLocationServicesOn) LocationServicesState.ON else LocationServicesState.OFF
    }

    companion object {
        /**
         * Public, so other code can locate the output file inside the same directory.
         */
        const val FILE_NAME = "arkitData.json"

        /**
         * These constants are written verbatim as the dataVersion, platform, captureTech and
         * orientation fields.
         */
        private const val DATA_VERSION = 2
        private const val PLATFORM = "Android"
        private const val CAPTURE_TECH = "Android"
        private const val ORIENTATION = "portrait"
    }
}
