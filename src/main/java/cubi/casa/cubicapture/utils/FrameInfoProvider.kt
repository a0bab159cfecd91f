/*
 * Supplies the current time and frame number used to stamp entries.
 */
package cubi.casa.cubicapture.utils

interface FrameInfoProvider {
    fun getTime(): Float
    fun getCurrentFrameNumber(): Int
}
