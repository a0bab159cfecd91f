package cubi.casa.cubicapture.utils

import com.google.gson.annotations.SerializedName

/**
 * Gson-serialized record of one press: start and end stay -1 until set, alongside cancelled and
 * failed flags and a reason string.
 */
data class CCPressEvent (
    @SerializedName("start")
    var start: Long = -1,
    @SerializedName("end")
    var end: Long = -1,
    @SerializedName("cancelled")
    var cancelled: Boolean = false,
    @SerializedName("failed")
    var failed: Boolean = false,
    @SerializedName("reason")
    var reason: String = ""
)
