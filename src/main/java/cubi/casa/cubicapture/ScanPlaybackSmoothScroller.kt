/*
 * Smooth scroller that snaps targets to the start edge at a density-scaled speed.
 */
package cubi.casa.cubicapture

import android.content.Context
import android.util.DisplayMetrics

import androidx.recyclerview.widget.LinearSmoothScroller

// Handles scrolling the recyclerview
internal class ScanPlaybackSmoothScroller(context: Context) :
    LinearSmoothScroller(context) {

    override fun getHorizontalSnapPreference(): Int {
        return SNAP_TO_START
    }

    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        // Milliseconds per pixel, so 400 dpi gives 0.5 ms and scrolling looks equally fast on any
        // density.
        return 200f / displayMetrics.densityDpi
    }
}
