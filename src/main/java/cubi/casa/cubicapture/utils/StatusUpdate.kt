/*
 * Sends each status event to two optional sinks: the event listener gets the code and message, and
 * the scan log gets an entry stamped with time and frame number from the FrameInfoProvider. Every
 * overload funnels into the five-argument sendStatusUpdate; after cleanup no call reaches either
 * sink.
 */
package cubi.casa.cubicapture.utils

import android.util.Log
import java.io.File

class StatusUpdate(
    private var eventListener: CubiEventListener?,
    private var callback: FrameInfoProvider?,
    private var scanLog: ScanLog?
) {

    private companion object {
        /**
         * Passed to onFile so the listener can tell the scan directory (1) from the zip archive
         * (2); these numbers are separate from StatusCode codes.
         */
        private const val SCAN_DIRECTORY_CODE = 1
        private const val ZIP_FILE_CODE = 2
    }

    fun sendScanDirectory(scanDirectory: File) {
        sendStatusUpdate(StatusCode.SCAN_DIRECTORY_PATH, scanDirectory.absolutePath)
        eventListener?.onFile(SCAN_DIRECTORY_CODE, scanDirectory)
    }

    fun sendZipFile(zipFile: File) {
        sendStatusUpdate(StatusCode.ZIP_COMPLETED_WITH_FILE_PATH, zipFile.absolutePath)
        eventListener?.onFile(ZIP_FILE_CODE, zipFile)
    }

    fun sendStatusUpdate(statusCode: StatusCode, exception: Exception? = null) {
        sendStatusUpdate(statusCode.code, statusCode.message, statusCode.level, exception)
    }

    // Additional info can be provided to give more details of the status. It will be appended to the regular status message.
    fun sendStatusUpdate(statusCode: StatusCode, additionalInfo: String) {
        sendStatusUpdate(statusCode.code, statusCode.message, statusCode.level, additionalInfo = additionalInfo)
    }

    fun sendStatusUpdate(
        code: Int,
        description: String,
        level: LogLevel,
        exception: Exception? = null,
        additionalInfo: String? = null
    ) {
        // An exception takes precedence: if both are given, additionalInfo is dropped.
        val message = when {
            exception != null -> "$description: ${Log.getStackTraceString(exception)}"
            additionalInfo != null -> "$description: $additionalInfo"
            else -> description
        }

        eventListener?.onStatus(code, message)

        // The return inside the elvis exits sendStatusUpdate, so a null provider, time or frame
        // number skips the log entry after the listener was already notified.
        scanLog?.run {
            addLogEntry(
                LogEntry(
                    "messaged delegate: $code, $message",
                    level.stringValue,
                    callback?.getTime() ?: return,
                    callback?.getCurrentFrameNumber() ?: return
                )
            )
        }
    }

    fun cleanup() {
        eventListener = null
        callback = null
        scanLog = null
    }
}
