/*
 * Holds one log record with a message, a level string, a time and a frame number, serialized by
 * Gson.
 */
package cubi.casa.cubicapture.utils

import com.google.gson.annotations.SerializedName

data class LogEntry(
    @SerializedName("message")
    val message: String,
    @SerializedName("level")
    val level: String,
    @SerializedName("time")
    val time: Float,
    @SerializedName("frameNumber")
    val frameNumber: Int
){
    /**
     * These factories set time and frame number to zero, so entries built by them carry no frame
     * position.
     */
    companion object {
        fun warning(message: String) = LogEntry(message, LogLevel.WARNING.stringValue, 0f, 0)
        fun info(message: String) = LogEntry(message, LogLevel.INFO.stringValue, 0f, 0)
    }
}
