/*
 * Lists capture options, which Gson writes by their annotated lowercase names.
 */
package cubi.casa.cubicapture.data

import com.google.gson.annotations.SerializedName

enum class CaptureOption {
    @SerializedName("storageWarnings")
    STORAGE_WARNINGS,
    @SerializedName("azimuth")
    AZIMUTH
}
