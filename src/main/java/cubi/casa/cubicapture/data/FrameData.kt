package cubi.casa.cubicapture.data

import com.google.gson.annotations.SerializedName

import cubi.casa.cubicapture.detection.Orientation

/**
 * Model class used to record the frame data throughout the scan.
 */
data class FrameData(
        @SerializedName("frameNumber")
        val frameNumber: Int,
        @SerializedName("uiInterfaceOrientation")
        val uiInterfaceOrientation: Orientation,
        @SerializedName("trackingState")
        val trackingState: Int,
        @SerializedName("trackingInfo")
        val trackingInfo: String?,
        @SerializedName("frameTimestamp")
        val frameTimestamp: Long,
        @SerializedName("cameraTransform")
        val cameraTransform: List<FloatArray>,
        @SerializedName("cameraIntrinsics")
        val cameraIntrinsics: List<FloatArray>
)
