package cubi.casa.cubicapture.detection

/**
 * Unnatural movement of the tracked position.
 */
enum class DriftState {
    /**
     * Also returned for untracked frames and the first after them.
     */
    NONE,

    /**
     * The position moved on at a speed nobody scanning on foot keeps up; the scan can't be used.
     */
    SLIDING,

    /**
     * The position jumped further in one step than a person moves; tracking goes on from there.
     */
    JUMPED
}
