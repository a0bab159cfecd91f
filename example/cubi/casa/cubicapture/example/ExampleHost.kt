/*
 * Hosts one of two fragments in a single FrameLayout container, chosen in onCreate from JVM system
 * properties named cubicapture.<name>. If cubicapture.playback is set, it hosts a ScanPlayback
 * opened on that directory; otherwise it hosts a CubiCapture configured from the other properties.
 * As both listener interfaces, it prints every callback and records it in told, files or
 * playingChanges, so a run can inspect them afterwards. Only one of capture and playback is ever
 * initialized, so code that touches either must know which branch ran.
 */
package cubi.casa.cubicapture.example

import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import cubi.casa.cubicapture.CubiCapture
import cubi.casa.cubicapture.ScanPlayback
import cubi.casa.cubicapture.ScanPlaybackListener
import cubi.casa.cubicapture.data.PropertyType
import cubi.casa.cubicapture.utils.CubiEventListener
import cubi.casa.cubicapture.utils.TrueNorth
import java.io.File
import java.util.Collections

/**
 * The host app's part: shows CubiCapture with its settings taken from system properties
 * (cubicapture.NAME), or, given cubicapture.playback, ScanPlayback on that scan directory, and
 * prints what it is told.
 */
class ExampleHost : FragmentActivity(), CubiEventListener, ScanPlaybackListener {
    /**
     * This is a synchronized list, so adds from onStatus and reads on another thread don't
     * interleave mid-operation.
     */
    val told: MutableList<Pair<Int, String>> = Collections.synchronizedList(mutableListOf())
    /**
     * The synchronized wrapper doesn't guard iteration, so map runs under the list's own lock to
     * take a consistent snapshot of the codes.
     */
    val statusCodes: List<Int> get() = synchronized(told) { told.map { it.first } }
    val files: MutableList<Pair<Int, File>> = Collections.synchronizedList(mutableListOf())
    val playingChanges = mutableListOf<Boolean>()
    /**
     * This is left uninitialized in playback mode; onWindowFocusChanged checks isInitialized
     * before forwarding to it.
     */
    lateinit var capture: CubiCapture
    lateinit var playback: ScanPlayback

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both fragment transactions add into CONTAINER_ID, so the container must carry that id
        // before either runs.
        setContentView(FrameLayout(this).apply { id = CONTAINER_ID })
        val scanDirectory = setting("playback")
        if (scanDirectory != null) {
            playback = ScanPlayback()
            // commitNow attaches the fragment before the next line runs, so openScan finds
            // appContext set by onAttach when it reads event names. If the view doesn't exist yet,
            // openScan keeps the video and onViewCreated starts the player.
            supportFragmentManager.beginTransaction().add(CONTAINER_ID, playback).commitNow()
            // Prints openScan's result: true only when the directory holds the video file.
            println("playback: video.mp4 there: ${playback.openScan(File(scanDirectory))}")
            playback.setOnBackButtonClickListener { finish() }
            // Returning here skips the capture setup, leaving capture uninitialized.
            return
        }
        capture = CubiCapture().apply {
            // An empty value leaves a required setting unset.
            setting("allScansDirectory", File(cacheDir, "scans").path).ifEmpty { null }?.let { allScansDirectory = File(it).apply { mkdirs() } }
            scanDirectoryName = setting("scanDirectoryName", "scan")
            // valueOf throws IllegalArgumentException for any name that isn't a PropertyType
            // constant.
            setting("propertyType", "SINGLE_UNIT_RESIDENTIAL").ifEmpty { null }?.let { propertyType = PropertyType.valueOf(it) }
            // This has no default: it is set only when the property exists, and an unknown name
            // throws from valueOf.
            setting("trueNorth")?.let { trueNorth = TrueNorth.valueOf(it) }
            // toBoolean is true only for "true" in any letter case; any other present value sets
            // false.
            setting("photoCapturingEnabled")?.let { photoCapturingEnabled = it.toBoolean() }
            setting("storageWarningsEnabled")?.let { storageWarningsEnabled = it.toBoolean() }
            setting("autoZippingEnabled")?.let { autoZippingEnabled = it.toBoolean() }
            setting("timerEnabled")?.let { timerEnabled = it.toBoolean() }
            setting("safeMode")?.let { safeMode = it.toBoolean() }
            setting("closeButtonEnabled")?.let { closeButtonEnabled = it.toBoolean() }
            setting("recordButtonEnabled")?.let { recordButtonEnabled = it.toBoolean() }
            setting("isCapturePhotoButtonOnRight")?.let { isCapturePhotoButtonOnRight = it.toBoolean() }
        }
        // Plain commit adds the capture asynchronously, unlike the commitNow used for playback.
        supportFragmentManager.beginTransaction().add(CONTAINER_ID, capture).commit()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (::capture.isInitialized) capture.onWindowFocusChanged(hasFocus, this)
    }

    override fun onStatus(code: Int, description: String) {
        println("onStatus $code: $description")
        told.add(code to description)
        // The capture is over: the host may finish its scanning activity.
        if (code == 5 || code == 19) runOnUiThread { finish() }
    }

    override fun onFile(code: Int, file: File) {
        println("onFile $code: $file")
        files.add(code to file)
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        println("onIsPlayingChanged $isPlaying")
        playingChanges.add(isPlaying)
    }

    /**
     * Returns null when the property is unset.
     */
    private fun setting(name: String): String? = System.getProperty("cubicapture.$name")

    /**
     * The default applies only to an absent property. An empty value passes through as "", which
     * the ifEmpty calls above turn into null.
     */
    private fun setting(name: String, default: String): String = setting(name) ?: default

    companion object {
        const val CONTAINER_ID = 0x7f0f0001
    }
}
