/*
 * Runs whole recordings through the capture host from CaptureHostTest and checks the status codes
 * it is told and the files it is handed. A long enough walk must give codes 1, 2, 4, 7 and 5, and
 * files under codes 1 and 2. A short one must give 1, 3, 15 and 5, and no scan directory is left
 * behind.
 */
package cubi.casa.cubicapture

import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class RecordJobsTest : CaptureHostTest() {
    @Test
    fun recordAndSaveWritesTheScanAndItsZip() {
        start(walk(14))
        record(8.0)
        waitFor(5, 40.0)
        assertTrue(host.statusCodes.toString(), toldInOrder(1, 2, 4, 7, 5))
        assertEquals(listOf(1, 2), host.files.map { it.first })
        // The file handed with code 2 is the zip, and each of its entries is read fully into
        // memory, keyed by name.
        val zip = host.files.single { it.first == 2 }.second
        val entries = ZipFile(zip).use { file -> file.entries().toList().associate { it.name to file.getInputStream(it).readBytes() } }
        assertTrue(entries.keys.toString(), entries.keys.containsAll(listOf("arkitData.json", "config.json", "video.mp4", "feedback.json", "scanLog.json")))
        val arData = JsonParser.parseString(String(entries.getValue("arkitData.json"))).asJsonObject
        // The recording must have kept at least 60 frames of AR data.
        assertTrue(arData.getAsJsonArray("frames").size() >= 60)
        assertTrue(arData.has("gyroData") && arData.has("accelerometerData"))
        // No location permission: no true north.
        assertFalse(arData.has("locationPoints"))
        assertTrue(entries.getValue("video.mp4").isNotEmpty())
    }

    @Test
    fun tooShortAScanIsDiscarded() {
        start(walk(8))
        record(3.0)
        waitFor(5)
        assertTrue(host.statusCodes.toString(), toldInOrder(1, 3, 15, 5))
        // No file ever reaches the host under code 2.
        assertFalse(2 in host.statusCodes)
        assertFalse(scanDirectory.exists())
    }
}
