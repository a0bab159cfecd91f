package cubi.casa.cubicapture.ui.helpers

import android.content.Context
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.hardware.display.DisplayManager.DisplayListener
import android.os.Build
import android.view.Display
import android.view.WindowManager
import com.google.ar.core.Session

/** Helper to track the display rotations. */
class DisplayRotationHelper(context: Context) : DisplayListener {
    private val displayManager: DisplayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    private val cameraManager: CameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Fixed at construction; a later change of the activity's display is not picked up.
     */
    private val display: Display
    /**
     * Set by surface or display changes and cleared once the session geometry is updated.
     */
    private var viewportChanged = false
    private var viewportWidth = 0
    private var viewportHeight = 0

    /**
     * Registers the display listener. Should be called from [Activity.onResume].
     */
    fun onResume() {
        displayManager.registerDisplayListener(this, null)
    }

    /**
     * Unregisters the display listener. Should be called from [Activity.onPause].
     */
    fun onPause() {
        displayManager.unregisterDisplayListener(this)
    }

    /**
     * Records a change in surface dimensions. This will be later used by [updateSessionIfNeeded].
     *
     * @param width the updated width of the surface.
     * @param height the updated height of the surface.
     */
    fun onSurfaceChanged(width: Int, height: Int) {
        viewportWidth = width
        viewportHeight = height
        viewportChanged = true
    }

    /**
     * Updates the session display geometry if a change was posted either by an [onSurfaceChanged]
     * call or by the [onDisplayChanged] system callback. This function should be called explicitly
     * before each call to [Session.update]. This function will also clear the 'pending update'
     * (`viewportChanged`) flag.
     *
     * @param session the [Session] object to update if display geometry changed.
     */
    fun updateSessionIfNeeded(session: Session) {
        // Skipping unchanged frames avoids resetting the session geometry on every update.
        if (viewportChanged) {
            val displayRotation = display.rotation
            session.setDisplayGeometry(displayRotation, viewportWidth, viewportHeight)
            // Cleared only after applying, so a change posted before this call is not lost.
            viewportChanged = false
        }
    }

    override fun onDisplayAdded(displayId: Int) {}

    override fun onDisplayRemoved(displayId: Int) {}

    override fun onDisplayChanged(displayId: Int) {
        // Any display change, whatever the id, forces a geometry refresh with the stored viewport
        // size.
        viewportChanged = true
    }

    /**
     * Constructs the DisplayRotationHelper but does not register the listener yet.
     *
     * @param context the Android [Context].
     */
    init {
        // Only API 29 uses the deprecated WindowManager display; other versions use
        // Context.display, which throws here if it is null.
        display = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay else context.display!!
    }
}
