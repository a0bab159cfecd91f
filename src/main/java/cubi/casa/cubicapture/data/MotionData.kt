package cubi.casa.cubicapture.data

import com.google.gson.annotations.SerializedName

/**
 * Model class used to store the motion sensor data throughout the scan.
 */
data class MotionData(
        /**
         * Timestamp for this data point
         */
        @SerializedName("frameTimestamp")
        val frameTimestamp: Long,
        /**
         * x data
         */
        @SerializedName("x")
        val x: Float,
        /**
         * Y data
         */
        @SerializedName("y")
        val y: Float,
        /**
         * Z data
         */
        @SerializedName("z")
        val z: Float
)
