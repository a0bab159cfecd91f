/*
 * Counts elapsed seconds on a background timer and hands each count, formatted as MM:SS or
 * HH:MM:SS, to the callback once per second until destroy cancels it.
 */
package cubi.casa.cubicapture.utils

import java.util.Timer
import java.util.TimerTask

class ScanTimer {

    private var timer: Timer? = null

    fun startScanTimer(callback: (String) -> Unit) {
        var time = 0
        // Start the timer
        timer = Timer()
        timer?.schedule(object : TimerTask() {
            override fun run() {
                // Incremented before formatting, so the first call, which fires at delay 0,
                // reports 00:01.
                time++
                val timeString = toTimeString(time)
                callback(timeString)
            }
        }, 0, 1000)
    }

    fun destroy() {
        timer?.cancel()
        timer?.purge()
        timer = null
    }

    internal fun toTimeString(totalSeconds: Int): String {
        val hours = totalSeconds / 3600
        val minutes = (totalSeconds % 3600) / 60
        val seconds = totalSeconds % 60
        // Hours appear only when nonzero: 59 gives 00:59, 3725 gives 01:02:05.
        return if (hours != 0) {
            String.format("%02d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format("%02d:%02d", minutes, seconds)
        }
    }
}
