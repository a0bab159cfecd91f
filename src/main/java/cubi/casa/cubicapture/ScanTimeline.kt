/*
 * Custom view that draws the scan timeline as a bar. A background line spans the full width, and
 * one colored segment per event is placed by scaling frames to pixels. drawChapters stores the
 * events and frame count, loads the colors and requests a redraw. Until it supplies a nonzero
 * count, nothing is drawn.
 */
package cubi.casa.cubicapture

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

class ScanTimeline : View {
    private val backgroundPaint = Paint()
    private val warningPaint = Paint()
    private val roomLabelPaint = Paint()
    private var events: List<ScanEvent> = emptyList()
    private var totalFrames: Int = 0
    /**
     * An 8 dp stroke converted to pixels with the system display density.
     */
    private val strokeWidth = 8f * Resources.getSystem().displayMetrics.density

    /**
     * Each constructor gives all three paints the same stroke width.
     */
    constructor(context: Context?) : super(context!!) {
        backgroundPaint.strokeWidth = strokeWidth
        warningPaint.strokeWidth = strokeWidth
        roomLabelPaint.strokeWidth = strokeWidth
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
        backgroundPaint.strokeWidth = strokeWidth
        warningPaint.strokeWidth = strokeWidth
        roomLabelPaint.strokeWidth = strokeWidth
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context!!,
        attrs,
        defStyle
    ) {
        backgroundPaint.strokeWidth = strokeWidth
        warningPaint.strokeWidth = strokeWidth
        roomLabelPaint.strokeWidth = strokeWidth
    }

    fun drawChapters(events: List<ScanEvent>, totalFrames: Int, appContext: Context) {
        this.events = events
        this.totalFrames = totalFrames
        backgroundPaint.color = appContext.getColor(R.color.ccTimelineBackgroundColor)
        warningPaint.color = appContext.getColor(R.color.ccTimelineWarningColor)
        roomLabelPaint.color = appContext.getColor(R.color.ccTimelineSpaceLabelColor)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Skips drawing until the frame count is known, which also avoids dividing by zero below.
        if (totalFrames == 0) return

        // Drawing at half the stroke width keeps the stroke's top edge at y zero.
        val half = strokeWidth / 2

        // Pixels per frame: for example, a 500 px view over 250 frames gives 2, so frame 100 lands
        // at x 200.
        val multiplier = width.toFloat() / totalFrames

        canvas.drawLine(0f, half, width.toFloat(), half, backgroundPaint)

        // Sorting by enum order draws warnings first, so room label segments paint over any
        // warnings they overlap.
        this.events = this.events.sortedBy { it.playbackEventType }

        for (event: ScanEvent in events) {
            val paint = if (event.playbackEventType == PlaybackEventType.WARNING) warningPaint else roomLabelPaint
            val startX = event.startFrame * multiplier
            val endX = event.endFrame * multiplier
            canvas.drawLine(startX, half, endX, half, paint)
        }
    }
}
