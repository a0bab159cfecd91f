package cubi.casa.cubicapture.utils

/**
 * Whether true north is used when calculating the orientation.
 */
enum class TrueNorth {
    /// True north is not being used in calculations.
    DISABLED,

    /// True north is being used in calculations.
    ENABLED
}
