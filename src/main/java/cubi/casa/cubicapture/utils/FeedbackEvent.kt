/*
 * Records one feedback condition's type and start frame; endFrame stays null until the event is
 * closed.
 */
package cubi.casa.cubicapture.utils

import com.google.gson.annotations.SerializedName

data class FeedbackEvent(
    @SerializedName("type")
    val type: EventType,

    @SerializedName("startFrame")
    val startFrame: Int,

    @SerializedName("endFrame")
    var endFrame: Int? = null
)
