package cubi.casa.cubicapture.utils

import kotlin.math.abs

class SystemMonitor {
    /**
     * -1 marks that nothing has been reported yet, so the first call always reports.
     */
    private var previouslyReportedMinutes = -1
    /**
     * Not read here; minutes under this value are handled with finer thresholds below.
     */
    val lowStorageMinutesInfoThreshold = 10

    fun shouldReportAvailableStorage(currentMinutes: Int): Boolean {
        // The stored value only moves when a report is made, so small drifts accumulate until they
        // cross the threshold.
        return shouldUpdateStorageMinutes(currentMinutes, previouslyReportedMinutes).also { shouldReport ->
            if (shouldReport) previouslyReportedMinutes = currentMinutes
        }
    }

    /**
     * Takes two storage minute measures and returns
     * whether enough change has happened between them to
     * consider updating the information.
     *
     * This avoids the storage minutes flickering between values.
     */
    private fun shouldUpdateStorageMinutes(current: Int, previous: Int): Boolean {
        // If the previous value is uninitialized (-1)
        // we definitely want to update the information.
        if (previous == -1) return true

        // If they are the same we should never update.
        if (current == previous)  return false

        // The size of the change either way, e.g. previous 12, current 15 gives 3; negative
        // current values never report.
        val difference = abs(previous - current)

        // When there isn't enough storage for the higher minutes,
        // we don't need that same level of granularity for the lower ones.
        // Because the lower minutes values concern warnings and errors,
        // we set the updating thresholds lower to give the user information
        // as faster as possible.
        return when (current) {
            // 0..4 -> we want any change = update threshold of 1
            in 0..4 -> difference >= 1
            // 5..9 -> we want change of more than 1 = update threshold of 2
            in 5..9 -> difference >= 2
            // 10..19 -> we want change of more than 2 = update threshold of 3
            in 10..19 -> difference >= 3
            // 20+ minutes -> we want change of at least 5 = update threshold of 5
            in 20..Int.MAX_VALUE -> difference >= 5
            // Unexpected values do not trigger an update
            else -> false
        }
    }
}
