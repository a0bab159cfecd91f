/*
 * Sends a config write failure and its exception to any status listener, then shuts the capture
 * down.
 */
package cubi.casa.cubicapture

import cubi.casa.cubicapture.utils.StatusCode

class WriteConfigErrorReport(
    private val capture: CubiCapture,
    private val exception: Exception,
) {
    fun run() {
        capture.statusUpdate?.sendStatusUpdate(StatusCode.WRITE_CONFIG_ERROR, exception)
        capture.errorShutdown()
    }
}
