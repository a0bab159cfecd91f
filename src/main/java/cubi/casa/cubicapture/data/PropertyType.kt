package cubi.casa.cubicapture.data

import com.google.gson.annotations.SerializedName

/**
 * Property type options.
 * Property type to be able to categorize the scan
 */
enum class PropertyType(val serializedName: String) {
    /**
     * The annotation drives Gson output while serializedName serves code reading the string
     * directly; change both together or they disagree.
     */
    @SerializedName("single_unit_residential")
    SINGLE_UNIT_RESIDENTIAL("single_unit_residential"),
    @SerializedName("townhouse")
    TOWNHOUSE("townhouse"),
    @SerializedName("apartment")
    APARTMENT("apartment"),
    @SerializedName("other")
    OTHER("other")}
