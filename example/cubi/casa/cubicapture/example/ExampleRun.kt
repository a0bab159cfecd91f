package cubi.casa.cubicapture.example

import android.Manifest
import android.os.Looper
import cubi.casa.cubicapture.stubs.ShadowSession
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the example host under Robolectric for cubicapture.seconds (default 5) with the camera
 * permission granted and the ARCore scene of cubicapture.scene. A run, not a test: it asserts
 * nothing and is only started by name (README).
 */
@RunWith(org.robolectric.RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        // Granted before the activity is built, so the capture starts with camera access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        ShadowSession.installDevice(RuntimeEnvironment.getApplication())
        val controller = Robolectric.buildActivity(ExampleHost::class.java).setup()
        // Focus is passed by hand so the host forwards it to the capture.
        controller.get().onWindowFocusChanged(true)
        // Seconds may be fractional, e.g. "2.5".
        idle(System.getProperty("cubicapture.seconds", "5").toDouble())
        // playback is only set in playback mode; reading the lateinit otherwise would throw.
        controller.get().takeIf { System.getProperty("cubicapture.playback") != null }?.playback?.let {
            println("playback: ${it.totalFrames} frames, events ${it.scanEvents.map { event -> "${event.name} ${event.startFrame}-${event.endFrame}" }}")
        }
        controller.pause().stop().destroy()
    }

    companion object {
        /**
         * Idles the main looper, its clock following real time, while the GL stand-in renders on
         * its own thread; stops early once [until] holds.
         */
        fun idle(seconds: Double, until: () -> Boolean = { false }) {
            // 5 seconds gives an end 5_000_000_000 ns from now.
            val end = System.nanoTime() + (seconds * 1e9).toLong()
            while (System.nanoTime() < end && !until()) {
                // Each 10 ms of looper time matches about 10 ms of real sleep, so posted delays
                // fire near real time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(10)
            }
            // Runs whatever is already due once time is up or until holds.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
