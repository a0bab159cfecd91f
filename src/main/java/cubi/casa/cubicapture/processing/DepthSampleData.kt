/*
 * Whole-frame depth averages plus the portrait-rotated grid areas, tagged with the depth image
 * timestamp that lets repeated frames be skipped.
 */
package cubi.casa.cubicapture.processing

data class DepthSampleData(
    val totalAverageDepth: Float,
    val totalAverageConfidence: Float,
    val totalAverageCoverage: Float,
    val areaAverages: List<AreaAverage>,
    val timestamp: Long
)
