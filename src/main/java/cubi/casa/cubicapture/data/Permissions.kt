package cubi.casa.cubicapture.data

import com.google.gson.annotations.SerializedName

/**
 * Model class used to indicate if the permissions have been granted or not.
 */
data class Permissions(
        /**
         * Value for if camera and video permission were granted or not
         */
        @SerializedName("cameraVideo")
        val cameraVideo: PermissionState,
        /**
         * Value for if location permission was granted or not
         */
        @SerializedName("location")
        val location: PermissionState
)
