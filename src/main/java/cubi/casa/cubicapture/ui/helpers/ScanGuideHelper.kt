package cubi.casa.cubicapture.ui.helpers

import android.content.Context
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import cubi.casa.cubicapture.CubiCapture
import cubi.casa.cubicapture.R
import cubi.casa.cubicapture.databinding.CaptureLayoutBinding
import cubi.casa.cubicapture.ui.guides.ScanGuide
import cubi.casa.cubicapture.ui.guides.ScanGuideRotation
import cubi.casa.cubicapture.ui.guides.ScanGuideType

/**
 * Helper to set scan guides in the UI for the [CubiCapture]
 * Prioritization of the scan guides is done within this class.
 */
class ScanGuideHelper(
    private var callback: Listener?,
    private var fragment: CubiCapture?,
    private var context: Context?,
    private var _binding: CaptureLayoutBinding?
) {

    /**
     * Valid only between construction and cleanup. Guarded by the fragment check in runOnUiThread.
     */
    private val binding: CaptureLayoutBinding get() = _binding!!

    private val activeScanGuides: MutableList<ScanGuide> = mutableListOf()

    private val scanGuideDelayHandler: Handler = Handler(Looper.getMainLooper())

    private var soundPool: SoundPool? = SoundPool.Builder()
        .setMaxStreams(1) // Number of streams that can be played at the same time: 1
        .build()

    /**
     * Stays 0 until setTrackingWarningSound loads a sample.
     */
    private var trackingWarningSound: Int = 0

    interface Listener {
        fun onPlayingWarningSound()
    }

    /**
     * Load is asynchronous, so a warning played right after this may be silent. Calling it again
     * replaces the sample id.
     */
    fun setTrackingWarningSound(resId: Int) {
        context?.let { ctx ->
            soundPool?.let { trackingWarningSound = it.load(ctx, resId, 1) }
        }
    }

    /**
     * Add the scan guide to the list of active scan guides if it is not already added.
     * Show the scan guide if it has the highest priority among all other active scan guides.
     */
    fun addScanGuide(scanGuide: ScanGuide) {
        runOnUiThread {

            // Guides are matched by ordinal, so a second instance of the same guide is ignored
            // even if its other fields differ.
            val alreadyAdded = activeScanGuides.any { it.ordinal == scanGuide.ordinal }
            if(alreadyAdded) {
                // not adding scan guide if already added
                return@runOnUiThread
            }

            activeScanGuides.add(scanGuide)

            // Ties count as highest, so a newly added guide with the same priority as the one on
            // screen replaces it. A lower-priority guide is stored but not shown until higher ones
            // are removed.
            val highestPrioScanGuidePriority = activeScanGuides.maxOf { it.priority }
            if (scanGuide.priority == highestPrioScanGuidePriority) {
                showScanGuide(scanGuide = scanGuide)
            }
        }
    }

    /**
     * Remove the scan guide from the list of active scan guides.
     * Show the scan guide with the highest priority among all other active scan guides.
     * If it was the last active scan guide, reset the scan guide to default.
     */
    fun removeScanGuide(scanGuide: ScanGuide) {
        runOnUiThread {
            val removed = activeScanGuides.removeIf { it.ordinal == scanGuide.ordinal }

            if(!removed) {
                // not removing scan guide if not added
                return@runOnUiThread
            }

            // Removing the last guide restores the default overlay instead of leaving the last
            // guide's views showing.
            if (activeScanGuides.isEmpty()) {
                resetToDefault()
            } else {
                // maxBy returns the first element with the highest priority, so among equal
                // priorities the earliest added wins.
                val highestPrioScanGuide = activeScanGuides.maxBy { it.priority }
                // A guide below the remaining highest priority was not on screen, so the shown
                // guide stays as it is.
                if (scanGuide.priority >= highestPrioScanGuide.priority) {
                    showScanGuide(scanGuide = highestPrioScanGuide)
                }
            }
        }
    }

    /**
     * After this, binding throws on access, but runOnUiThread drops new actions because fragment
     * is null. Pending delayed removals are cancelled first so none can fire against released
     * state.
     */
    fun cleanup() {
        callback = null
        scanGuideDelayHandler.removeCallbacksAndMessages(null)
        soundPool?.release()
        soundPool = null
        _binding = null
        fragment = null
        context = null
    }

    private fun showScanGuide(scanGuide: ScanGuide) {
        // The overlay is cleared when the guide has none, so the previous guide's overlay never
        // lingers.
        updateOverlay(scanOverlayResId = scanGuide.scanOverlayResId)
        when(scanGuide.type) {
            // Only one guide style is visible at a time, so the other style is reset first.
            ScanGuideType.WARNING, ScanGuideType.INFO -> {
                resetFullscreenGuide()
                updateRegularGuide(scanGuide = scanGuide)
            }
            ScanGuideType.FULLSCREEN_WARNING -> {
                resetRegularGuide()
                updateFullscreenGuide(scanGuide = scanGuide)
            }
        }
        // Plays on every show, including when the guide is reshown after a higher one is removed.
        if (scanGuide.playWarningSound) {
            playTrackingWarningSound()
        }
        handleScanGuideRemovalAfterDelay(scanGuide = scanGuide)
    }

    private fun updateRegularGuide(scanGuide: ScanGuide) {
        binding.guideTextContents.setBackgroundResource(scanGuide.type.backgroundResId)
        binding.guideTitle.text = context?.getString(scanGuide.titleResId)

        // infoNumber is passed as a format argument. Without it the string is read unformatted.
        val info = scanGuide.infoNumber?.let { number ->
            context?.getString(scanGuide.infoResId, number)
        } ?: context?.getString(scanGuide.infoResId)

        binding.guideInfo.text = info

        scanGuide.iconResId?.let {
            binding.guideIcon.setImageResource(it)
        } ?: binding.guideIcon.setImageDrawable(null)

        scanGuide.iconBackgroundResId?.let {
            binding.guideIcon.setBackgroundResource(it)
        } ?: run {
            binding.guideIcon.background = null
        }

        rotateRegularGuide(scanGuideRotation = scanGuide.scanGuideRotation)

        // The icon stays visible if only a background is set, for example a tinted circle with no
        // image.
        binding.guideIcon.isVisible =
            scanGuide.iconResId != null || scanGuide.iconBackgroundResId != null
        binding.guideLayout.isVisible = true
    }

    private fun rotateRegularGuide(scanGuideRotation: ScanGuideRotation) {
        // Skips the layout pass when the rotation is unchanged. This is an exact float comparison
        // against the enum's value.
        if (binding.guideLayout.rotation == scanGuideRotation.rotation) {
            return
        }

        // we need to readjust the layout position
        // it shouldn't be anchored to the bottom if
        // it is rotating 90 or 270 degrees
        val params = binding.guideLayout.layoutParams as ConstraintLayout.LayoutParams
        when (scanGuideRotation) {
            ScanGuideRotation.ROTATION_0 -> {
                // UNSET clears the constraint, so at 0 degrees the guide is pinned only to the
                // overlay bottom. At 180 degrees it is pinned to the top, and at 90 or 270 degrees
                // to both, which centres it.
                params.topToTop = ConstraintLayout.LayoutParams.UNSET
                params.bottomToBottom = binding.overlayView.id
            }

            ScanGuideRotation.ROTATION_90, ScanGuideRotation.ROTATION_270 -> {
                params.topToTop = binding.overlayView.id
                params.bottomToBottom = binding.overlayView.id
            }

            ScanGuideRotation.ROTATION_180 -> {
                params.topToTop = binding.overlayView.id
                params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
            }

        }

        // Reassigning the params triggers the relayout. Mutating them alone does not.
        binding.guideLayout.layoutParams = params
        binding.guideLayout.rotation = scanGuideRotation.rotation
    }

    private fun updateFullscreenGuide(scanGuide: ScanGuide) {
        binding.guideFullscreenLayout.setBackgroundResource(scanGuide.type.backgroundResId)
        binding.closeButton.setBackgroundResource(R.drawable.cc_scan_button_close_background)
        binding.guideFullscreenTitle.text = context?.getString(scanGuide.titleResId)
        binding.guideFullscreenInfo.text = context?.getString(scanGuide.infoResId)

        scanGuide.iconResId?.let {
            binding.guideFullscreenIcon.setImageResource(it)
            binding.guideFullscreenIcon.isVisible = true
        } ?: run {
            binding.guideFullscreenIcon.setImageDrawable(null)
            binding.guideFullscreenIcon.isVisible = false
        }

        // Clears the listener when there is no action, so an earlier guide's click handler cannot
        // fire.
        scanGuide.onButtonClick?.let { onClick ->
            binding.guideFullscreenButton.setOnClickListener {
                onClick.invoke()
            }
        } ?: run {
            binding.guideFullscreenButton.setOnClickListener(null)
        }

        val buttonVisible = scanGuide.onButtonClick != null
        binding.guideFullscreenButton.isVisible = buttonVisible
        binding.guideFullscreenLayout.isVisible = true
    }

    private fun updateOverlay(scanOverlayResId: Int?) {
        scanOverlayResId?.let {
            binding.overlayView.setBackgroundResource(it)
        } ?: run {
            binding.overlayView.background = null
        }
    }

    /**
     * Only one pending auto-removal exists at a time: showing any guide cancels the previous
     * guide's timer, even if that guide is still active. A guide with no delay leaves nothing
     * scheduled.
     */
    private fun handleScanGuideRemovalAfterDelay(scanGuide: ScanGuide) {
        scanGuideDelayHandler.removeCallbacksAndMessages(null)
        scanGuide.removeAfterDelayMillis?.let { delay ->
            scanGuideDelayHandler.postDelayed(
                {
                    // Goes back through removeScanGuide, so the removal is posted to the UI thread
                    // and ignored if the guide was already removed.
                    removeScanGuide(scanGuide = scanGuide)
                },
                delay
            )
        }
    }

    private fun resetToDefault() {
        resetRegularGuide()
        resetFullscreenGuide()
        updateOverlay(scanOverlayResId = R.drawable.cc_overlay_default)
    }

    private fun resetRegularGuide() {
        binding.guideTextContents.background = null
        binding.guideLayout.isVisible = false

        binding.guideIcon.setImageDrawable(null)
        binding.guideIcon.background = null
        binding.guideIcon.isVisible = false
    }

    private fun resetFullscreenGuide() {
        binding.closeButton.background = null
        binding.guideFullscreenLayout.background = null
        binding.guideFullscreenLayout.isVisible = false

        binding.guideFullscreenIcon.setImageDrawable(null)
        binding.guideFullscreenButton.setOnClickListener(null)
        binding.guideFullscreenButton.isVisible = false
    }

    private fun playTrackingWarningSound() {
        soundPool?.play(trackingWarningSound, 1f, 1f, 1, 0, 1f)
        callback?.onPlayingWarningSound()
    }

    /**
     * Every list change and view update goes through here, so activeScanGuides is only touched on
     * the main thread. If the fragment has no activity, the action is dropped silently.
     */
    private fun runOnUiThread(action: () -> Unit) {
        fragment?.activity?.runOnUiThread {
            // only run the action while the fragment is still added
            if (fragment?.isAdded == true) {
                action()
            }
        }
    }
}
