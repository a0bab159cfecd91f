package cubi.casa.cubicapture.data

import com.google.gson.annotations.SerializedName

/**
 * Enum values to indicate if a permission has been granted or not
 */
enum class PermissionState {
    /**
     * Gson writes "granted" and "denied", not the constant names, into the permissions JSON.
     */
    @SerializedName("granted")
    GRANTED,
    @SerializedName("denied")
    DENIED
}
