/*
 * Callback for a click on a scan event at a given position.
 */
package cubi.casa.cubicapture

interface ScanEventListener {
    fun onScanEventClick(event: ScanEvent, position: Int)
}
