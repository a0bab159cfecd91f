/*
 * Gson-serialized pair of press events and text log lines.
 */
package cubi.casa.cubicapture.utils

import com.google.gson.annotations.SerializedName

data class CCPhotoCaptureLog(
    @SerializedName("events")
    val events: List<CCPressEvent>,
    @SerializedName("log")
    val log: List<String>
)
