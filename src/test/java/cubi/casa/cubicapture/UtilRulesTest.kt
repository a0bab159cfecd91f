/*
 * Drives small utility rules through their public calls. StatusUpdate formats what the listener
 * hears and what it logs, FeedbackGatherer turns starts and ends into spans, SystemMonitor decides
 * when storage is reported, the storage estimates handle a missing folder, and ScanGuideHelper
 * picks the guide to show. Only the guide test needs the capture host, started without the camera,
 * and an inflated capture layout, and it lets time pass with idle between steps.
 */
package cubi.casa.cubicapture

import android.view.View
import android.widget.TextView
import cubi.casa.cubicapture.databinding.CaptureLayoutBinding
import cubi.casa.cubicapture.ui.guides.ScanGuide
import cubi.casa.cubicapture.ui.helpers.ScanGuideHelper
import cubi.casa.cubicapture.utils.CubiEventListener
import cubi.casa.cubicapture.utils.EventType
import cubi.casa.cubicapture.utils.FeedbackEvent
import cubi.casa.cubicapture.utils.FeedbackGatherer
import cubi.casa.cubicapture.utils.FrameInfoProvider
import cubi.casa.cubicapture.utils.ScanLog
import cubi.casa.cubicapture.utils.StatusCode
import cubi.casa.cubicapture.utils.StatusUpdate
import cubi.casa.cubicapture.utils.SystemMonitor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The status messages, feedback spans, storage reporting and guide priorities. */
@RunWith(RobolectricTestRunner::class)
class UtilRulesTest : CaptureHostTest() {
    @Test
    fun statusMessagesCarryTheirDetailsAndAreLoggedWithTheFrame() {
        val told = mutableListOf<String>()
        val listener = object : CubiEventListener {
            override fun onStatus(code: Int, description: String) { told.add("$code $description") }
            override fun onFile(code: Int, file: File) {}
        }
        val frameInfo = object : FrameInfoProvider {
            override fun getTime() = 1.5f
            override fun getCurrentFrameNumber() = 15
        }
        val log = ScanLog().apply { recording = true }
        val update = StatusUpdate(listener, frameInfo, log)
        update.sendStatusUpdate(StatusCode.TOO_CLOSE)
        update.sendStatusUpdate(StatusCode.ERROR_SHUTDOWN, "Deleted scan directory x")
        update.sendStatusUpdate(StatusCode.ZIPPING_ERROR, IllegalStateException("broken"))
        // A bare code is told as "code description", and a string detail is added after ": ".
        assertEquals("85 Scanning too close. Showing proximity warning.", told[0])
        assertEquals("15 Error shutdown.: Deleted scan directory x", told[1])
        // An exception is added as its toString, and only the start is compared, since more may
        // follow.
        assertTrue(told[2].startsWith("51 Zipping failed due to an error: java.lang.IllegalStateException: broken"))
        assertEquals("messaged delegate: 85, Scanning too close. Showing proximity warning.", log.scanLogs[0].message)
        // The entry for the exception is logged at error level, the others at info.
        assertEquals(listOf("info", "info", "error"), log.scanLogs.map { it.level })
        assertEquals(15, log.scanLogs[0].frameNumber)
        StatusUpdate(listener, null, log).sendStatusUpdate(StatusCode.TOO_CLOSE)
        // Without a frame info provider the listener is still told, but no log entry is added: 4
        // messages, 3 entries.
        assertEquals(4 to 3, told.size to log.scanLogs.size)
    }

    @Test
    fun feedbackEventsSpanFromTheirFirstStartToTheirEnd() {
        val gatherer = FeedbackGatherer()
        // This start comes before recording is set, so it is dropped, and its end at 9 records
        // nothing.
        gatherer.startEvent(EventType.FAST_ROTATION, 1)
        gatherer.recording = true
        gatherer.startEvent(EventType.SIDEWAYS_WALK, 5)
        // A second start of an event that is still open keeps the first start, 5.
        gatherer.startEvent(EventType.SIDEWAYS_WALK, 8)
        gatherer.endEvent(EventType.FAST_ROTATION, 9)
        gatherer.endEvent(EventType.SIDEWAYS_WALK, 12)
        gatherer.startEvent(EventType.PROXIMITY_CLOSE, 20)
        // endAllEvents closes the open proximity event at 30.
        gatherer.endAllEvents(30)
        assertEquals(listOf(FeedbackEvent(EventType.SIDEWAYS_WALK, 5, 12), FeedbackEvent(EventType.PROXIMITY_CLOSE, 20, 30)), gatherer.events)
    }

    @Test
    fun storageIsReportedWhenItDropsEnoughForItsRange() {
        val monitor = SystemMonitor()
        // The first value, 100, is reported. A drop of 3 is not reported from 100 to 97 but is
        // from 19 to 16. A drop of 1 is not reported from 9 to 8 but is from 4 to 3. The repeated
        // 3 is not reported, while the rise to 5 is.
        val reported = listOf(100, 97, 95, 30, 25, 21, 19, 17, 16, 9, 8, 7, 4, 3, 3, 5, 0).filter { monitor.shouldReportAvailableStorage(it) }
        assertEquals(listOf(100, 95, 30, 25, 19, 16, 9, 7, 4, 3, 5, 0), reported)
    }

    @Test
    fun storageEstimatesNeedADirectory() {
        assertTrue(CubiCapture.estimatePreScanStorageMinutes(folder.root) > 0)
        // A folder that doesn't exist gives 0 minutes.
        assertEquals(0, CubiCapture.estimatePreScanStorageMinutes(File(folder.root, "missing")))
        // A CubiCapture given no further setup throws IllegalStateException here.
        val thrown = runCatching { CubiCapture().estimateRemainingStorageMinutes() }.exceptionOrNull()
        assertTrue(thrown is IllegalStateException)
    }

    @Test
    fun theGuideOfTheHighestPriorityIsShown() {
        start(camera = false)
        val binding = CaptureLayoutBinding.inflate(host.layoutInflater)
        var sounds = 0
        val helper = ScanGuideHelper(object : ScanGuideHelper.Listener {
            override fun onPlayingWarningSound() { sounds++ }
        }, host.capture, host, binding)
        val title = { binding.guideTitle.text.toString() }
        helper.addScanGuide(ScanGuide.RAISE_THE_DEVICE)
        idle(0.1)
        assertEquals("Raise the device", title())
        helper.addScanGuide(ScanGuide.INSUFFICIENT_FEATURES)
        // infoNumber is set on the enum constant itself, so LOW_STORAGE still carries 7 when it is
        // added again below without apply.
        helper.addScanGuide(ScanGuide.LOW_STORAGE.apply { infoNumber = 7 })
        idle(0.1)
        // INSUFFICIENT_FEATURES wins over both RAISE_THE_DEVICE and LOW_STORAGE.
        assertEquals("Nothing to track", title())
        // Taking away a guide that is not on screen leaves the shown one as it is.
        helper.removeScanGuide(ScanGuide.LOW_STORAGE)
        helper.addScanGuide(ScanGuide.LOW_STORAGE)
        idle(0.1)
        // Only one warning sound plays across all these additions.
        assertEquals(1, sounds)
        helper.removeScanGuide(ScanGuide.INSUFFICIENT_FEATURES)
        idle(0.1)
        // With the top guide gone, the next one by priority is shown again.
        assertEquals("Raise the device", title())
        helper.removeScanGuide(ScanGuide.RAISE_THE_DEVICE)
        idle(0.1)
        // LOW_STORAGE, shown last, puts its number into the info text.
        assertEquals("Storage left for 7 minutes of scanning.", binding.guideInfo.text.toString())
        // The low storage info goes away by itself.
        idle(5.5)
        assertEquals(View.GONE, binding.guideLayout.visibility)
    }
}
