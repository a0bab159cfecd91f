package cubi.casa.cubicapture.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.google.ar.core.Camera
import kotlin.math.asin
import kotlin.math.atan2

/**
 * Angles of a rotation quaternion (x, y, z, w) in a y-up world, in radians: the bank, the turn
 * about the camera's x axis (within ±90° while the camera's y axis points up), then the attitude,
 * the elevation of the camera's x axis (-90° when it points down, as on a phone upright in
 * portrait whose sensor is mounted landscape).
 */
fun getAngles(quaternion: FloatArray): FloatArray {
    // Destructuring reads elements 0 to 3 only: a shorter array throws, and anything past w is
    // ignored.
    val (x, y, z, w) = quaternion
    val bank = atan2(2 * (x * w - y * z), 1 - 2 * (x * x + z * z))
    // Rounding can push the product just past ±1, where asin would return NaN.
    val attitude = asin((2 * (x * y + z * w)).coerceIn(-1f, 1f))
    return floatArrayOf(bank, attitude)
}

/**
 * Elevation of the direction the camera looks in, in radians: negative when it points down.
 */
fun getPitch(camera: Camera): Float {
    val zAxis = camera.pose.zAxis
    // The camera looks along its -z axis.
    return asin((-zAxis[1]).coerceIn(-1f, 1f))
}

/**
 * Turn of the camera about the world's vertical axis, in radians: 0 while it looks along the
 * world's -z axis, negative as it turns right.
 */
fun getCameraRoll(camera: Camera): Float {
    val zAxis = camera.pose.zAxis
    // Looking along world +x, zAxis is (-1, y, 0) and the result is -π/2.
    return atan2(zAxis[0], zAxis[2])
}

fun Context.locationPermissionGranted(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
