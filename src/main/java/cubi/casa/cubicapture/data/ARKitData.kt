/*
 * Holds one capture session's device, app and sensor records as a Gson-serializable record whose
 * JSON keys come from the SerializedName annotations. Setup fields are fixed at construction, the
 * nullable lists default to null and can be assigned afterwards, and frames starts empty and grows
 * in place.
 */
package cubi.casa.cubicapture.data

import com.google.gson.annotations.SerializedName
import cubi.casa.cubicapture.utils.CapturedPhotoData
import cubi.casa.cubicapture.utils.FeedbackEvent
import cubi.casa.cubicapture.utils.LogEntry

/**
 * Each JSON key is pinned by its annotation, so renaming a property keeps the output unchanged
 * while editing an annotation string changes the format; frames is a val, so its list reference
 * stays fixed while its contents grow.
 */
data class ARKitData(
    @SerializedName("phoneModel") val phoneModel: String,
    @SerializedName("phoneMarketName") val phoneMarketName: String,
    @SerializedName("sdkVersion") val sdkVersion: String,
    @SerializedName("appName") val appName: String,
    @SerializedName("osVersion") val osVersion: String,
    @SerializedName("platform") val platform: String,
    @SerializedName("dataVersion") val dataVersion: Int,
    @SerializedName("appVersion") val appVersion: String?,
    @SerializedName("appBuild") val appBuild: Int?,
    @SerializedName("propertyType") val propertyType: PropertyType,
    @SerializedName("scanDate") val scanDate: String,
    @SerializedName("orientation") val orientation: String,
    @SerializedName("captureTech") val captureTech: String,
    @SerializedName("captureOptions") val captureOptions: List<CaptureOption>,
    @SerializedName("permissions") val permissions: Permissions,
    @SerializedName("locationServices") val locationServices: LocationServicesState,
    @SerializedName("feedbackItems") var feedbackItems: List<FeedbackEvent>? = null,
    @SerializedName("logEntries") var logEntries: List<LogEntry>? = null,
    @SerializedName("locationPoints") var locationPoints: List<LocationPoint>? = null,
    @SerializedName("gyroData") var gyroData: List<MotionData>? = null,
    @SerializedName("accelerometerData") var accelerometerData: List<MotionData>? = null,
    @SerializedName("capturedPhotos") var capturedPhotos: List<CapturedPhotoData>? = null,
    // Frame-by-frame data
    @SerializedName("frames") val frames: MutableList<FrameData> = mutableListOf()
)
