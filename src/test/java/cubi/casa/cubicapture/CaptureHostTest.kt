package cubi.casa.cubicapture

import android.Manifest
import android.view.View
import cubi.casa.cubicapture.example.ExampleHost
import cubi.casa.cubicapture.example.ExampleRun
import cubi.casa.cubicapture.stubs.SceneFrame
import cubi.casa.cubicapture.stubs.ShadowSession
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Runs CubiCapture in the example host as a host app does: settings as the host's system
 * properties, a scene for the ARCore stand-in, and the user's presses on the views.
 */
abstract class CaptureHostTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * System properties outlive a test, so every key set here is listed for stop to clear.
     */
    private val properties = mutableListOf<String>()
    private var controller: ActivityController<ExampleHost>? = null
    val host: ExampleHost get() = controller!!.get()
    val scanDirectory: File get() = File(folder.root, "scan")

    fun start(scene: List<String>? = null, camera: Boolean = true, vararg settings: Pair<String, String>): ExampleHost {
        val application = RuntimeEnvironment.getApplication()
        if (camera) shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
        ShadowSession.installDevice(application)
        set("allScansDirectory", folder.root.path)
        // One scene line per frame; only the temporary file's path goes into the property.
        scene?.let { set("scene", folder.newFile().apply { writeText(it.joinToString("\n")) }.path) }
        settings.forEach { set(it.first, it.second) }
        // Every setting is already a property here, so the activity finds it while being set up.
        controller = Robolectric.buildActivity(ExampleHost::class.java).setup()
        return host
    }

    private fun set(name: String, value: String) {
        // The scene key comes from SceneFrame and has no cubicapture prefix.
        val key = if (name == "scene") SceneFrame.PROPERTY else "cubicapture.$name"
        System.setProperty(key, value)
        properties.add(key)
    }

    /** The user leaves the screen. */
    fun leave() {
        controller?.pause()?.stop()
        idle(0.5)
    }

    /** A system dialog takes the focus for a moment: the screen pauses without stopping. */
    fun pauseAndResume() {
        controller?.pause()?.resume()
    }

    /** The user comes back to the screen. */
    fun controllerResume() {
        controller?.restart()?.resume()
    }

    @After
    fun stop() {
        // A test may already have stopped the screen itself, as the close-button test does.
        if (controller?.get()?.isDestroyed == false) controller?.pause()?.stop()?.destroy()
        properties.forEach { System.clearProperty(it) }
    }

    /** Idles until the host is told [code], for at most [seconds]. */
    fun waitFor(code: Int, seconds: Double = 20.0) {
        ExampleRun.idle(seconds) { code in host.statusCodes }
        // The idle can end at its time limit, so the code is checked again here.
        assertTrue("status $code in ${host.statusCodes}", code in host.statusCodes)
    }

    fun idle(seconds: Double) = ExampleRun.idle(seconds)

    fun idleUntil(seconds: Double, until: () -> Boolean) = ExampleRun.idle(seconds, until)

    fun press(id: Int) = host.findViewById<View>(id)!!.performClick()

    fun confirmDialog() = ShadowDialog.getLatestDialog().findViewById<View>(R.id.positiveButton)!!.performClick()

    /** Starts recording once tracking, records for [seconds] and confirms the finish. */
    fun record(seconds: Double) {
        // Presses before status 101 do not start recording.
        waitFor(101)
        press(R.id.recordButton)
        waitFor(1)
        idle(seconds)
        press(R.id.recordButton)
        confirmDialog()
    }

    /** Whether the codes the host was told hold [codes] in this order. */
    fun toldInOrder(vararg codes: Int): Boolean {
        val told = host.statusCodes.toList().iterator()
        // One shared iterator means each code is sought after the previous match. With told [1, 4,
        // 2], (1, 2) holds but (2, 4) does not.
        return codes.all { code -> told.asSequence().any { it == code } }
    }

    companion object {
        /**
         * Thirty lines make a second of scene, so walk moves speed/30 metres along -z per line.
         */
        fun line(
            count: Int = 1, state: String = "TRACKING", reason: String = "NONE",
            x: Float = 0f, y: Float = 1.5f, z: Float = 0f,
            heading: Float = 0f, tilt: Float = -20f, roll: Float = 0f, light: Float = 0.8f, distance: Float = 3f,
        ) = "$count $state $reason $x $y $z $heading $tilt $roll $light $distance"

        /** Walking ahead (along -z) at [speed] metres a second, a line per frame. */
        fun walk(seconds: Int, speed: Float = 0.5f) = List(seconds * 30) { line(z = -it * speed / 30) }
    }
}
