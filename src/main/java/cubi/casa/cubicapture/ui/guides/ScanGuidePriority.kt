/*
 * Declared from PRIORITY_7 down to PRIORITY_1, so ordinal rises as the number falls.
 */
package cubi.casa.cubicapture.ui.guides

enum class ScanGuidePriority {
    PRIORITY_7,
    PRIORITY_6,
    PRIORITY_5,
    PRIORITY_4,
    PRIORITY_3,
    PRIORITY_2,
    PRIORITY_1,
}
