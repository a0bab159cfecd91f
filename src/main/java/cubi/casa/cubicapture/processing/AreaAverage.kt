/*
 * Holds one grid area's averaged depth, confidence and coverage, built from three consecutive
 * floats of the native result.
 */
package cubi.casa.cubicapture.processing

data class AreaAverage(val averageDepth: Float, val averageConfidence: Float, val coverage: Float)
