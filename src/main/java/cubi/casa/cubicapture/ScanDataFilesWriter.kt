/*
 * Waits for up to three optional background jobs and then has the capture write its AR data into
 * the scan directory.
 */
package cubi.casa.cubicapture

import java.io.File

import kotlinx.coroutines.Deferred

class ScanDataFilesWriter(
    private val feedbackItemsDeferred: Deferred<Unit>?,
    private val logEntriesDeferred: Deferred<Unit>?,
    private val capturedPhotosDeferred: Deferred<Unit>?,
    private val capture: CubiCapture,
    private val scanDirectory: File,
) {
    suspend fun run() {
        feedbackItemsDeferred?.await()
        logEntriesDeferred?.await()
        capturedPhotosDeferred?.await()
        // This is reached only after each non-null job completes, and a failed job throws from
        // await first.
        capture.writeArData(scanDirectory)
    }
}
