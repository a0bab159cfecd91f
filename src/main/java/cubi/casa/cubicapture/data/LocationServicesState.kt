package cubi.casa.cubicapture.data

import com.google.gson.annotations.SerializedName

/**
 * Enum with value to indicate if location data is on or off
 */
enum class LocationServicesState {
    /**
     * Gson writes this constant as "on"; renaming the constant leaves the JSON value unchanged.
     */
    @SerializedName("on")
    ON,
    @SerializedName("off")
    OFF
}
