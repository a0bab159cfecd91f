/*
 * Checks the camera permission, asks a Fragment whether to show a rationale, and opens the app's
 * system settings page while recording that it did. wasGrantedViaSettingsLaunch reports whether a
 * grant followed that launch and then clears the flag, so it returns true at most once per launch.
 */
package cubi.casa.cubicapture.utils

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

object CameraPermissionHelper {
    private const val CAMERA_PERMISSION = Manifest.permission.CAMERA

    // Indicates whether we've launched the permission settings screen.
    private var permissionSettingsLaunched = false

    fun hasCameraPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, CAMERA_PERMISSION) ==
                PackageManager.PERMISSION_GRANTED

    fun shouldShowRequestPermissionRationale(fragment: Fragment) =
        fragment.shouldShowRequestPermissionRationale(CAMERA_PERMISSION)

    fun launchPermissionSettings(context: Context) {
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).also { intent ->
            intent.data = Uri.fromParts("package", context.packageName, null)
            context.startActivity(intent)
        }
        permissionSettingsLaunched = true
    }

    /**
     * For example, after launchPermissionSettings, a call with granted=true returns true, while
     * any later call returns false until settings are launched again.
     */
    fun wasGrantedViaSettingsLaunch(granted: Boolean): Boolean {
        val wasGrantedViaSettings = permissionSettingsLaunched && granted
        permissionSettingsLaunched = false
        return wasGrantedViaSettings
    }
}
