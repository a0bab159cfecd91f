package cubi.casa.cubicapture.data

import com.google.gson.annotations.SerializedName

/**
 * Model class used to record the location heading data throughout the scan.
 */
data class LocationPoint(
        /**
         * Frame number for this heading value
         */
        @SerializedName("frameNumber")
        val frameNumber: Int,
        /**
         * Heading value
         */
        @SerializedName("azimuth")
        val azimuth: Float
)
