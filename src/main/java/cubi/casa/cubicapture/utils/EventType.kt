/*
 * Lists the kinds of capture feedback condition that can be tracked; each constant is serialized
 * by Gson under a name identical to its own.
 */
package cubi.casa.cubicapture.utils

import com.google.gson.annotations.SerializedName

enum class EventType {
    /**
     * The JSON names are fixed by these annotations, so renaming a constant alone does not change
     * the written output.
     */
    @SerializedName("EXCESS_MOTION")
    EXCESS_MOTION,

    @SerializedName("INSUFFICIENT_LIGHTING_OR_FEATURES")
    INSUFFICIENT_LIGHTING_OR_FEATURES,

    @SerializedName("SIDEWAYS_WALK")
    SIDEWAYS_WALK,

    @SerializedName("FLOOR_SCANNING")
    FLOOR_SCANNING,

    @SerializedName("CEILING_SCANNING")
    CEILING_SCANNING,

    @SerializedName("HORIZONTAL_SCANNING")
    HORIZONTAL_SCANNING,

    @SerializedName("WRONG_ORIENTATION")
    WRONG_ORIENTATION,

    @SerializedName("FAST_ROTATION")
    FAST_ROTATION,

    @SerializedName("PROXIMITY_CLOSE")
    PROXIMITY_CLOSE,

    @SerializedName("PROXIMITY_FAR")
    PROXIMITY_FAR
}
