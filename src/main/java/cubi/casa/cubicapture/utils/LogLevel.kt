package cubi.casa.cubicapture.utils

/**
 * Level of a status update and of the log entry written for it; stringValue is what the scan
 * log stores.
 */
enum class LogLevel(val stringValue: String) {
    /**
     * The log stores stringValue, so renaming a constant leaves the log unchanged.
     */
    INFO("info"),
    WARNING("warning"),
    ERROR("error")
}
