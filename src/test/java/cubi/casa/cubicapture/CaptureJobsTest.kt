package cubi.casa.cubicapture

import android.Manifest
import android.content.pm.PackageManager
import android.hardware.GeomagneticField
import android.location.Location
import android.location.LocationManager
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.constraintlayout.widget.ConstraintLayout
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsetsController
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CaptureJobsTest : CaptureHostTest() {
    /**
     * Parses a file the scan left in the scan directory; the test fails if the file is missing or
     * its top level is not a JSON object.
     */
    private fun json(name: String): JsonObject = JsonParser.parseString(File(scanDirectory, name).readText()).asJsonObject

    /**
     * The !! fails the test when the id is not in the host's current view tree.
     */
    private fun text(id: Int) = host.findViewById<TextView>(id)!!.text.toString()

    @Test
    fun startUpChecksNameWhatIsUnset() {
        // An empty value is given for propertyType, and the run must end with exactly 103, 15, 5
        // and no other code before or between them.
        start(null, true, "propertyType" to "")
        waitFor(5)
        assertEquals(listOf(103, 15, 5), host.statusCodes)
        // told pairs each code with its message; the first message names the setting that was left
        // empty.
        assertEquals("Not initialized: propertyType", host.told.first().second)
    }

    @Test
    fun aDeviceTooHotDoesNotStart() {
        // The thermal status is set on the application's PowerManager before start, so the run is
        // already critical when it starts and ends with exactly 107, 15, 5.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager::class.java))
            .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL)
        start()
        waitFor(5)
        assertEquals(listOf(107, 15, 5), host.statusCodes)
    }

    @Test
    fun withoutCameraAccessTheGuideRequestsIt() {
        // camera = false skips the grant that start otherwise makes, so the full-screen guide is
        // shown and code 120 is told.
        start(camera = false)
        waitFor(120)
        assertTrue(host.findViewById<View>(R.id.guideFullscreenLayout)!!.isShown)
        assertEquals("No camera access", text(R.id.guideFullscreenTitle))
        press(R.id.guideFullscreenButton)
        waitFor(122)
        // Robolectric keeps the last permission request; answering it by hand with GRANTED stands
        // in for the system dialog, and 123 must follow.
        val request = shadowOf(host).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        host.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor(123)
    }

    @Test
    fun thePreviewInitializesAndShowsTheStartGuide() {
        start()
        waitFor(101)
        assertTrue(toldInOrder(78, 100, 101))
        // Gives the guide time to show its text after 101 before the title is read.
        idle(0.2)
        assertEquals("Ready to scan", text(R.id.guideTitle))
        press(R.id.recordButton)
        // One press must tell code 1 once and only once.
        assertEquals(1, host.statusCodes.count { it == 1 })
    }

    @Test
    fun thePreviewGoesOnAfterAPauseWithoutAStop() {
        // 60 upright lines, then 60 lines rolled 90 degrees. After a pause without a stop the
        // frames must keep coming, or the rolled lines would never lead to 17.
        start(List(60) { line() } + List(60) { line(roll = 90f) })
        waitFor(101)
        pauseAndResume()
        waitFor(17)
    }

    @Test
    fun aDeviceWithoutArCoreEndsTheCapture() {
        start(null, true, "device" to "incompatible")
        waitFor(5)
        assertEquals(listOf(78, 106, 15, 5), host.statusCodes)
    }

    @Test
    fun recordingWaitsForTrackingAndPortrait() {
        // Record is pressed before waiting for 101: the host answers 102, and nothing records. The
        // 300 rolled lines then give 17, and a second press gives 16, still without code 1.
        start(List(60) { line() } + List(300) { line(roll = 90f) })
        press(R.id.recordButton)
        waitFor(102)
        waitFor(17)
        press(R.id.recordButton)
        waitFor(16)
        assertFalse(1 in host.statusCodes)
    }

    @Test
    fun thermalStatesAreReportedWhileRecording() {
        start()
        waitFor(101)
        press(R.id.recordButton)
        waitFor(1)
        // The status is raised on the host's PowerManager only after code 1, so 73 is told while
        // recording.
        shadowOf(host.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        waitFor(73)
    }

    @Test
    fun withoutZippingTheScanDirectoryIsTheResult() {
        // walk(12) gives 360 lines, 12 seconds, enough for the wait for 101 plus 8 seconds of
        // recording.
        start(walk(12), true, "autoZippingEnabled" to "false")
        record(8.0)
        // Saving takes longer than the default 20 seconds, hence the longer wait.
        waitFor(5, 30.0)
        assertTrue(toldInOrder(1, 2, 4, 5))
        assertTrue(host.told.any { it == 4 to "Saving of scan files finished." })
        // With zipping off, code 7 never comes, the host is handed the scan directory itself under
        // code 1, and no .zip file is written.
        assertFalse(7 in host.statusCodes)
        assertEquals(listOf(1 to scanDirectory), host.files.toList())
        assertTrue(scanDirectory.listFiles()!!.none { it.name.endsWith(".zip") })
    }

    @Test
    fun lostTrackingIsGuidedAndGatheredAsFeedback() {
        // 45 lines, a second and a half, that are PAUSED for too little light, after 60 tracked
        // lines and before 10 seconds of walking.
        val lost = List(45) { line(state = "PAUSED", reason = "INSUFFICIENT_LIGHT", light = 0.05f) }
        start(List(60) { line() } + lost + walk(10), true, "autoZippingEnabled" to "false")
        waitFor(101)
        press(R.id.recordButton)
        waitFor(8)
        idle(0.3)
        // Read after a short idle, so the guide has switched to its lost-tracking text.
        assertEquals("Too dark", text(R.id.guideTitle))
        waitFor(11)
        assertTrue(toldInOrder(1, 24, 8, 11) && 18 in host.statusCodes)
        idle(6.0)
        press(R.id.recordButton)
        confirmDialog()
        waitFor(5, 30.0)
        // single() fails unless feedback.json holds exactly one event, so the lost stretch must be
        // gathered as one event and not as several.
        val event = json("feedback.json").getAsJsonArray("events").single().asJsonObject
        assertEquals("INSUFFICIENT_LIGHTING_OR_FEATURES", event["type"].asString)
        assertTrue(event["endFrame"].asInt > event["startFrame"].asInt)
    }

    @Test
    fun aWrongOrientationIsGuided() {
        // Upright, rolled 90 degrees, then upright again, 60 lines each.
        start(List(60) { line() } + List(60) { line(roll = 90f) } + List(60) { line() })
        waitFor(17)
        idle(0.3)
        assertEquals("Wrong orientation", text(R.id.guideTitle))
        // A roll of 90 degrees turns the guide layout to 270 degrees.
        assertEquals(270f, host.findViewById<View>(R.id.guideLayout)!!.rotation)
        // Code 0 comes only after the last upright lines.
        waitFor(0)
    }

    @Test
    fun turningFastComingCloseAndWalkingSidewaysAreGuided() {
        // The heading grows 4 degrees a line, so 120 degrees in one second. The 60 close lines
        // follow at 0.5 m, after 45 lines held still at that heading.
        val turn = List(30) { line(heading = it * 4f) }
        val close = List(60) { line(heading = 120f, distance = 0.5f) }
        start(List(60) { line() } + turn + List(45) { line(heading = 120f) } + close + sidewaysWalk(), true)
        waitFor(101)
        press(R.id.recordButton)
        // Each wait starts only after the one before it has passed. The last check confirms that
        // the whole chain, starting from 1, came in this order.
        waitFor(87)
        waitFor(89)
        waitFor(85)
        idle(0.3)
        assertEquals("Too close", text(R.id.guideTitle))
        waitFor(88)
        waitFor(26)
        assertTrue(host.statusCodes.toString(), toldInOrder(1, 87, 89, 85, 88, 26))
    }

    /** Walking to the camera's right, the camera facing ahead (heading 120 degrees). */
    private fun sidewaysWalk() = List(210) { line(x = -it * 0.01f, z = it * 0.01732f, heading = 120f) }

    @Test
    fun slidingAbortsTheScan() {
        // 90 still lines, then 90 lines moving 0.1 m each, 3 m a second at 30 lines a second.
        val glide = List(90) { line(z = -it * 0.1f) }
        start(List(90) { line() } + glide)
        waitFor(101)
        press(R.id.recordButton)
        waitFor(5)
        assertTrue(toldInOrder(1, 13, 15, 5))
        // An aborted scan leaves no scan directory behind.
        assertFalse(scanDirectory.exists())
    }

    @Test
    fun leavingTheScreenMidScanDiscardsIt() {
        start(walk(10))
        waitFor(101)
        press(R.id.recordButton)
        waitFor(1)
        idle(1.0)
        // One second into recording the scan directory exists; leaving the screen must tell 15 and
        // 5 after 1 and delete it.
        assertTrue(scanDirectory.exists())
        leave()
        assertTrue(toldInOrder(1, 15, 5))
        assertFalse(scanDirectory.exists())
    }

    @Test
    fun photosAreTakenWhileRecording() {
        // walk(14) lasts through the three photos, 4.5 seconds, and the 4 seconds after them.
        start(walk(14), true, "photoCapturingEnabled" to "true", "autoZippingEnabled" to "false")
        waitFor(101)
        press(R.id.recordButton)
        waitFor(1)
        val button = host.findViewById<View>(R.id.capturePhotoButton)!!
        repeat(3) {
            val now = SystemClock.uptimeMillis()
            // The photo button gets raw down and up touches rather than performClick, one photo
            // every 1.5 seconds.
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
            idle(1.5)
        }
        assertEquals("3", text(R.id.photoCountTextView))
        idle(4.0)
        press(R.id.recordButton)
        confirmDialog()
        waitFor(5, 30.0)
        val photos = scanDirectory.listFiles()!!.filter { it.name.endsWith(".jpg") }
        assertEquals(3, photos.size)
        assertEquals(3, json("photo_capturer.json").getAsJsonArray("events").size())
        // The paths in arkitData.json are bare file names, and they must match the .jpg files one
        // to one.
        assertEquals(photos.map { it.name }.toSet(), json("arkitData.json").getAsJsonArray("capturedPhotos").map { it.asJsonObject["filePath"].asString }.toSet())
    }

    @Test
    fun theCloseButtonCancelsAfterConfirming() {
        // With both settings off, the record button is disabled and the timer is invisible, while
        // the close button still works.
        start(null, true, "timerEnabled" to "false", "recordButtonEnabled" to "false")
        waitFor(101)
        assertFalse(host.findViewById<View>(R.id.recordButton)!!.isEnabled)
        assertEquals(View.INVISIBLE, host.findViewById<View>(R.id.textTimer)!!.visibility)
        press(R.id.closeButton)
        // The screen goes while its dialog is up; the next screen's close button asks again.
        stop()
        // stop() cleared every property, so this start sets them again and leaves timerEnabled at
        // its default.
        start(null, true, "recordButtonEnabled" to "false")
        waitFor(101)
        press(R.id.closeButton)
        confirmDialog()
        waitFor(19)
    }

    @Test
    fun trueNorthSamplesTheAzimuth() {
        val application = RuntimeEnvironment.getApplication()
        // The grant and the location switch are set on the application before start, so the run
        // finds location usable.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(application.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        // 450 lines, 15 seconds, all at heading 30 degrees.
        start(List(450) { line(heading = 30f) }, true, "autoZippingEnabled" to "false")
        // The activity's own location manager knows where the device is.
        val locationManager = shadowOf(host.getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val location = Location(LocationManager.GPS_PROVIDER).apply { latitude = 60.17; longitude = 24.94; time = 1_700_000_000_000 }
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location)
        record(8.0)
        waitFor(5, 30.0)
        // The expected declination is computed for the same place and fix time at altitude 0.
        val declination = GeomagneticField(60.17f, 24.94f, 0f, location.time).declination
        val points = json("arkitData.json").getAsJsonArray("locationPoints").map { it.asJsonObject }
        assertTrue(points.isNotEmpty())
        // Each sampled azimuth must be the heading plus that declination, within half a degree.
        points.forEach { assertEquals(30 + declination, it["azimuth"].asFloat, 0.5f) }
        assertEquals("on", json("arkitData.json")["locationServices"].asString)
    }

    @Test
    fun theTorchFollowsTheLight() {
        // 150 dark lines, then 150 bright lines, 5 seconds each, then 6 seconds of walking.
        val dark = List(150) { line(light = 0.05f) }
        val bright = List(150) { line(light = 0.9f, distance = 4f) }
        start(List(60) { line() } + dark + bright + walk(6), true, "autoZippingEnabled" to "false")
        record(9.0)
        waitFor(5, 30.0)
        val log = json("scanLog.json").getAsJsonArray("logEntries").map { it.asJsonObject["message"].asString }
        // indexOf gives -1 for a missing message, so the range check fails if either message is
        // missing or if off comes before on.
        assertTrue(log.toString(), log.indexOf("Torch switched on") in 0 until log.indexOf("Torch switched off"))
    }

    @Test
    fun focusGivesFullScreen() {
        start()
        // Focus is handed to the host directly, without idling.
        host.onWindowFocusChanged(true)
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, host.window.insetsController!!.systemBarsBehavior)
    }

    @Test
    fun afterARefusalTheGuideOpensTheAppSettings() {
        start(camera = false)
        waitFor(120)
        // Once this flag is set, the guide button opens the app's settings (121) instead of asking
        // for the permission again.
        shadowOf(host.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
        press(R.id.guideFullscreenButton)
        waitFor(121)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host).nextStartedActivity.action)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // Leaving and coming back stands in for returning from the settings with the permission
        // now granted; 123 and then 101 must follow.
        leave()
        controllerResume()
        waitFor(123)
        waitFor(101)
    }

    @Test
    fun withLocationServicesOffThereIsNoTrueNorth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The permission is granted but location is off, so 67 and 68 must come before recording
        // starts.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        start()
        waitFor(101)
        press(R.id.recordButton)
        waitFor(1)
        assertTrue(host.statusCodes.toString(), toldInOrder(67, 68, 1))
    }

    @Test
    fun thePhotoButtonCanStandLeftOfTheRecordButton() {
        start(null, true, "photoCapturingEnabled" to "true", "isCapturePhotoButtonOnRight" to "false")
        // The layout params are read right after start, with no idling.
        val params = host.findViewById<View>(R.id.capturePhotoButton)!!.layoutParams as ConstraintLayout.LayoutParams
        // On the left, the photo button's end is tied to the record button's start and its
        // startToEnd is left unset; the thumbnail moves to the record button's right.
        assertEquals(R.id.recordButton, params.endToStart)
        assertEquals(ConstraintLayout.LayoutParams.UNSET, params.startToEnd)
        assertEquals(R.id.recordButton, (host.findViewById<View>(R.id.photoThumbnail)!!.layoutParams as ConstraintLayout.LayoutParams).startToEnd)
    }
}
