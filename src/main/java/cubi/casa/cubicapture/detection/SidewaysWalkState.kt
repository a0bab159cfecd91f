package cubi.casa.cubicapture.detection

import cubi.casa.cubicapture.ui.guides.ScanGuide

/**
 * Describes the scanner's state regarding its sideways moving.
 */
enum class SidewaysWalkState(val scanGuide: ScanGuide? = null) {
    /**
     * NONE has no guide, so its scanGuide is null.
     */
    NONE,
    TURN_LEFT(ScanGuide.TURN_LEFT),
    TURN_RIGHT(ScanGuide.TURN_RIGHT)
}
