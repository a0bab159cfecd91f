package cubi.casa.cubicapture.utils

import com.google.gson.annotations.SerializedName

/**
 * Gson-serialized photo record: a frame-number range, the chosen photo frame and its file path;
 * only endFrameNumber can change after construction.
 */
data class CapturedPhotoData(
    @SerializedName("startFrameNumber")
    val startFrameNumber: Int,
    @SerializedName("endFrameNumber")
    var endFrameNumber: Int,
    @SerializedName("photoFrame")
    val photoFrame: Int,
    @SerializedName("filePath")
    val filePath: String
)
