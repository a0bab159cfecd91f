package cubi.casa.cubicapture

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.media.Image
import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.google.ar.core.Frame
import com.google.ar.core.Session
import com.google.ar.core.exceptions.DeadlineExceededException
import com.google.ar.core.exceptions.NotYetAvailableException
import com.google.ar.core.exceptions.ResourceExhaustedException

import cubi.casa.cubicapture.data.PropertyType
import cubi.casa.cubicapture.databinding.CaptureLayoutBinding
import cubi.casa.cubicapture.detection.AzimuthDetection
import cubi.casa.cubicapture.detection.CCTrackingState
import cubi.casa.cubicapture.detection.DriftDetection
import cubi.casa.cubicapture.detection.DriftState
import cubi.casa.cubicapture.detection.FastMovementDetection
import cubi.casa.cubicapture.detection.FastMovementState
import cubi.casa.cubicapture.detection.Orientation
import cubi.casa.cubicapture.detection.OrientationDetection
import cubi.casa.cubicapture.detection.ProximityDetection
import cubi.casa.cubicapture.detection.ProximityState
import cubi.casa.cubicapture.detection.SidewaysWalkDetection
import cubi.casa.cubicapture.detection.SidewaysWalkState
import cubi.casa.cubicapture.detection.TiltDetection
import cubi.casa.cubicapture.detection.TiltState
import cubi.casa.cubicapture.detection.TrackingFailureState
import cubi.casa.cubicapture.detection.TrackingManager
import cubi.casa.cubicapture.processing.ARDataWriter
import cubi.casa.cubicapture.processing.ConfigJsonWriter
import cubi.casa.cubicapture.processing.DepthDataProcessor
import cubi.casa.cubicapture.processing.DepthSampleData
import cubi.casa.cubicapture.processing.NV12Converter
import cubi.casa.cubicapture.processing.ScanZipper
import cubi.casa.cubicapture.processing.VideoEncoder
import cubi.casa.cubicapture.ui.dialog.ScanDialog
import cubi.casa.cubicapture.ui.dialog.ScanDialogHelper
import cubi.casa.cubicapture.ui.guides.ScanGuide
import cubi.casa.cubicapture.ui.helpers.DisplayRotationHelper
import cubi.casa.cubicapture.ui.helpers.FullScreenHelper
import cubi.casa.cubicapture.ui.helpers.ScanGuideHelper
import cubi.casa.cubicapture.ui.renderer.BackgroundRenderer
import cubi.casa.cubicapture.utils.CameraPermissionHelper
import cubi.casa.cubicapture.utils.CubiEventListener
import cubi.casa.cubicapture.utils.EventType
import cubi.casa.cubicapture.utils.FeedbackGatherer
import cubi.casa.cubicapture.utils.FrameInfoProvider
import cubi.casa.cubicapture.utils.LogEntry
import cubi.casa.cubicapture.utils.LogLevel
import cubi.casa.cubicapture.utils.PhotoCapturer
import cubi.casa.cubicapture.utils.ScanLog
import cubi.casa.cubicapture.utils.ScanStorageEstimator
import cubi.casa.cubicapture.utils.ScanTimer
import cubi.casa.cubicapture.utils.SensorDataManager
import cubi.casa.cubicapture.utils.SessionSetupHelper
import cubi.casa.cubicapture.utils.StatusCode
import cubi.casa.cubicapture.utils.StatusUpdate
import cubi.casa.cubicapture.utils.SystemMonitor
import cubi.casa.cubicapture.utils.ThermalState
import cubi.casa.cubicapture.utils.TorchHelper
import cubi.casa.cubicapture.utils.TrueNorth
import cubi.casa.cubicapture.utils.locationPermissionGranted

import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

import kotlin.coroutines.ContinuationInterceptor
import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * CubiCapture is a Fragment which performs a simple building capture.
 * It uses Android's ARCore library to track device. It's using [RGB image stream][VideoEncoder]
 * [ARCore Pose/point cloud data][ARDataWriter] and [execution log][ScanLog] for messages and error handling.
 * The images are encoded via [VideoEncoder] and marked with timestamp data.
 * At the end of scanning, Pose/point cloud data and RGB image stream are written and zipped if autoZipping is on.
 */
class CubiCapture : Fragment(), GLSurfaceView.Renderer, VideoEncoder.Listener, ScanGuideHelper.Listener,
    TorchHelper.TorchStateListener, FrameInfoProvider {

    var scanDirectoryName = ""
    lateinit var allScansDirectory: File
    lateinit var propertyType: PropertyType
    var appVersion: String? = null
    var appBuild: Int? = null

    /**
     * Enables or disables the photo capturing feature.
     * When enabled, the photo capture buttons will be available during scanning.
     * Default is false.
     */
    var photoCapturingEnabled = false

    /**
     * Enables or disables storage-related warnings during scanning.
     * When enabled, warnings will be shown for low storage.
     * Default is true.
     */
    var storageWarningsEnabled = true

    /**
     * Enables or disables automatic zipping of scan files after scanning completes.
     * When enabled, all scan files will be automatically zipped into a single archive.
     * Default is true.
     */
    var autoZippingEnabled = true

    /**
     * Sets whether the timer feature is enabled or not.
     * Default is true.
     */
    var timerEnabled = true

    /**
     * Sets the true north feature configuration.
     * Controls whether and how the true north feature is enabled.
     * Default is TrueNorth.ENABLED.
     */
    var trueNorth = TrueNorth.ENABLED

    /**
     * Passed on to the session setup, which configures the ARCore session in safe mode when enabled.
     */
    var safeMode = false

    /**
     * Determines whether depth API is supported by the device.
     */
    var depthApiSupported = false
        private set

    private var eventListener: CubiEventListener? = null
    private var _binding: CaptureLayoutBinding? = null
    private val binding get() = _binding!!

    // Helper class to handle Rotation/resolution changes (used by ARCore)
    private var displayRotationHelper: DisplayRotationHelper? = null

    // Helper class to manage the ScanGuide views
    private var scanGuideHelper: ScanGuideHelper? = null

    // Constants for amount of frames per second.
    companion object {
        const val FRAME_RATE = 10
        private const val MIN_FRAMES_REQUIRED = 60
        /**
         * 100 ms per frame at 10 FPS minus a 5 ms margin gives 95,000,000 ns, so frames arriving
         * slightly early are still handled and the rate stays near 10 per second instead of
         * dropping to every second frame.
         */
        private const val FRAME_HANDLING_THRESHOLD_NANOS = (1_000_000_000 / FRAME_RATE) - 5_000_000L
        fun estimatePreScanStorageMinutes(allScansDirectory: File): Int {
            return ScanStorageEstimator.getAvailableStorageMinutes(allScansDirectory, 0)
        }
    }

    // ARCore Session
    private var session: Session? = null

    // Renderer to show the Camera Preview
    private val backgroundRenderer = BackgroundRenderer()

    // Indicates if the session already got a Texture ID for the BackgroundRenderer
    private var isCameraTextureSet = false

    // Scopes for creating and destroying coroutines
    private var writerScope: CoroutineScope? = null

    /**
     * A CoroutineScope used for the [handleFrames][handleFrame] task. This task includes processing the frame data.
     * Using a single-threaded executor creates the same effect as processing the frames via a queue,
     * where only one frame is processed at a time.
     */
    private val handleFrameScope: CoroutineScope by lazy {
        CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())
    }

    // Helper for the depth stream
    private var depthDataProcessor: DepthDataProcessor? = null

    // Helper for writing the ARCore pose and pointcloud data
    private var arDataWriter: ARDataWriter? = null

    // Helper for encoding the RGB frames via Mediacodec
    private var videoEncoder: VideoEncoder? = null

    // Helper for converting camera images to NV12 images (encoder input format)
    private val nv12Converter = NV12Converter()

    // Keep track of the video width and height.
    // Ensure that the resolution is portrait mode.
    private var outputVideoWidth = 480
    private var outputVideoHeight = 640

    // Helper for capturing and saving photos
    private var photoCapturer: PhotoCapturer? = null
    private var capturingPhoto = false

    // Helpers for triggering instructions for the user for accurate mapping
    private var azimuthDetection: AzimuthDetection? = null
    private val driftDetection = DriftDetection()
    private var fastMovementDetection: FastMovementDetection? = null
    private val orientationDetection = OrientationDetection()
    private var proximityDetection: ProximityDetection? = null
    private val sidewaysWalkDetection = SidewaysWalkDetection()
    private val tiltDetection = TiltDetection()
    private val trackingManager = TrackingManager()

    // Helper for the torch state of the phone
    private var torchHelper: TorchHelper? = null
    // Is set when the Session is initialized
    private var isTorchAvailable = false

    // Counts the frames passed to handleFrame()
    private var framesHandled = 0

    // Counters for the image buffer data processing thread
    private val processingFrameNumber = AtomicInteger(-1) // includes frame numbers that did not contain any image data
    /**
     * The number of the last frame whose processing has finished.
     * When processing of a frame has failed, processingFrameNumber is used instead.
     */
    private val lastProcessedFrameNumber = AtomicInteger(-1)

    /**
     * The timestamp of the first processed camera image (in milliseconds).
     * Value is initialized in processFrame().
     * Used to make timestamps relative to the recording for synchronizing with other data streams.
     */
    private var firstImageTimestampMillis: Long = 0
    /**
     * The timestamp of the current frame (in nanoseconds).
     * Value is set in onNewFrame().
     * Used to calculate time differences between frames.
     */
    private var currentFrameTimestampNanos: Long = 0
    /**
     * The timestamp of the last handled ARCore frame (in nanoseconds).
     * Value is previously set in onNewFrame().
     * Used to calculate time differences between frames.
     */
    private var lastHandledFrameTimestampNanos: Long = 0
    /**
     * The timestamp of the frame when recording was started (in nanoseconds).
     * Value is set in onStartRecordingPressed().
     * Used to calculate relative times for events for synchronizing with other data streams.
     */
    private var recordingStartedFrameTimestampNanos: Long = 0

    // Scan Timer
    private var scanTimer: ScanTimer? = null

    // Class for sending StatusUpdates through the App Logic
    internal var statusUpdate: StatusUpdate? = null

    // Class for all feedback data which will be saved as json
    private val feedbackGatherer = FeedbackGatherer()

    // Class for log data
    private val scanLog = ScanLog()

    // Class for checking the storage status
    private val systemMonitor = SystemMonitor()

    // Class for the gyro and accelerometer data
    private var sensorDataManager: SensorDataManager? = null

    // Class for monitoring thermal state of device
    private var thermalState: ThermalState? = null

    // Keep track of the current recording state
    private var recordingState: RecordingState = RecordingState.NOT_STARTED
    enum class RecordingState(val isFinishingState: Boolean = false) {
        NOT_STARTED, RECORDING, WAITING_TO_FINISH(true), FINISHED(true)
    }

    // True when errorShutdown was already called once to prevent multiple error shutdowns
    private var errorShutdownCalled = false

    // Is set when the Session is initialized
    private var isRawDepthEnabled = false

    /**
     * The capture layout has 2 capture buttons: one for the main videocapture (always present)
     * and one optional for photo capturing
     * This property determines if the photo capture button should be on the right or left
     * of the main capture button.
     * True, the button is on right, false, the button is on left
     */
    var isCapturePhotoButtonOnRight = true
        set(value) {
            field = value
            if (_binding != null && photoCapturingEnabled) {
                switchCaptureButtonPositions(value)
            }
        }

    /**
     * Determines whether the record button is enabled or disabled.
     * When disabled, the record button will be non-interactive.
     */
    var recordButtonEnabled = true
        set(value) {
            field = value
            _binding?.recordButton?.isEnabled = value
        }

    /**
     * Determines whether the close button is visible or hidden.
     * When disabled, the close button will not be visible and cancel functionality won't be available.
     */
    var closeButtonEnabled = true
        set(value) {
            field = value
            _binding?.closeButton?.visibility = if (value) View.VISIBLE else View.GONE
        }

    /**
     * Sound resource which the scan guides play as a tracking warning.
     */
    var trackingWarningSoundResId: Int = R.raw.warning_sound
        set(value) {
            field = value
            scanGuideHelper?.setTrackingWarningSound(value)
        }

    private val frameNumber: Int
        get() = processingFrameNumber.get().coerceAtLeast(0)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        eventListener = context as CubiEventListener
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = requireContext()
        statusUpdate = StatusUpdate(eventListener, this, scanLog)
        displayRotationHelper = DisplayRotationHelper(context)
        fastMovementDetection = FastMovementDetection(context)
        sensorDataManager = SensorDataManager(context)
        thermalState = ThermalState(context)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = CaptureLayoutBinding.inflate(inflater, container, false)
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Re-assigning each property runs its setter now that the binding exists, applying values
        // set before the view was created.
        recordButtonEnabled = recordButtonEnabled
        closeButtonEnabled = closeButtonEnabled
        isCapturePhotoButtonOnRight = isCapturePhotoButtonOnRight

        // scanDirectoryName must not be blank and allScansDirectory and propertyType must be set
        // before the view is created; otherwise the capture ends at once.
        val uninitializedVars = getUninitializedVariables()
        if (uninitializedVars.isNotEmpty()) {
            val message = uninitializedVars.joinToString()
            statusUpdate?.sendStatusUpdate(StatusCode.NOT_INITIALIZED_VARIABLES, message)
            errorShutdown()
            return
        }

        scanGuideHelper = ScanGuideHelper(
            fragment = this,
            callback = this,
            context = requireContext(),
            _binding = _binding
        ).apply {
            // Set the sound resource for tracking soft lock warnings
            setTrackingWarningSound(trackingWarningSoundResId)
        }

        binding.surfaceView.run {
            // Keeping the EGL context across pauses keeps the camera texture id valid for the
            // resumed session.
            preserveEGLContextOnPause = true
            setEGLContextClientVersion(3)
            setEGLConfigChooser(8, 8, 8, 8, 16, 0)
            setRenderer(this@CubiCapture)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            setWillNotDraw(false)
        }

        // Add on click listeners for the capture buttons
        binding.closeButton.setOnClickListener {
            ScanDialogHelper.showDialog(requireContext(), ScanDialog.CANCEL_SCAN_CONFIRMATION) {
                statusUpdate?.sendStatusUpdate(StatusCode.CLOSE_BUTTON_PRESS_CONFIRMED)
            }
        }
        binding.recordButton.setOnClickListener {
            // Presses in the finishing states do nothing, so finishRecording cannot run twice.
            if (recordingState == RecordingState.NOT_STARTED) {
                onStartRecordingPressed()
            } else if (recordingState == RecordingState.RECORDING) {
                ScanDialogHelper.showDialog(requireContext(), ScanDialog.FINISH_SCAN_CONFIRMATION) {
                    finishRecording()
                }
            }
        }

        binding.textTimer.visibility = if(timerEnabled) View.VISIBLE else View.INVISIBLE
        binding.capturePhotoButton.visibility = if(photoCapturingEnabled) View.VISIBLE else View.GONE
        binding.photoThumbnail.visibility = if(photoCapturingEnabled) View.VISIBLE else View.GONE
        binding.photoCountTextView.visibility = if(photoCapturingEnabled) View.VISIBLE else View.GONE

        binding.capturePhotoButton.setOnTouchListener { _, event ->
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> onPhotoCaptureButtonPressed()
                MotionEvent.ACTION_CANCEL -> onPhotoCaptureButtonCancelled()
                MotionEvent.ACTION_UP -> onPhotoCaptureButtonReleased()
                else -> return@setOnTouchListener false
            }
            true
        }

        // Checked before the ARCore session is created so an overheated device never starts the
        // camera.
        if (thermalState?.isTooHotToStartScanning() == true) {
            statusUpdate?.sendStatusUpdate(StatusCode.DEVICE_IS_TOO_HOT_TO_START_SCANNING)
            errorShutdown()
            return
        }

        val minutesLeft = estimateRemainingStorageMinutes()
        statusUpdate?.sendStatusUpdate(
            78,
            "Storage: $minutesLeft minutes left",
            LogLevel.INFO
        )

        // True North
        if (trueNorth == TrueNorth.ENABLED &&
            requireContext().locationPermissionGranted()
        ) {
            // Azimuth detection only exists with true north enabled and location permission
            // granted; otherwise location points and azimuth values stay absent.
            azimuthDetection = AzimuthDetection(requireContext(), statusUpdate, scope = this)
        }

        if (photoCapturingEnabled) {
            photoCapturer = PhotoCapturer()
        }
    }

    override fun onResume() {
        super.onResume()

        // The camera texture is passed to the session again on the next drawn frame
        isCameraTextureSet = false

        // Check for camera permission
        if (!CameraPermissionHelper.hasCameraPermission(requireContext())) {
            statusUpdate?.sendStatusUpdate(StatusCode.CAMERA_NOT_GRANTED)
            scanGuideHelper?.addScanGuide(ScanGuide.NO_CAMERA_ACCESS.apply {
                onButtonClick = { requestCameraPermission() }
            })
            return
        }
        if (CameraPermissionHelper.wasGrantedViaSettingsLaunch(granted = true)) {
            statusUpdate?.sendStatusUpdate(StatusCode.CAMERA_GRANTED)
        }
        scanGuideHelper?.removeScanGuide(ScanGuide.NO_CAMERA_ACCESS)

        // onResume() can be called multiple times, so the session needs to be resumed only once
        if (canResumeSession) {
            canResumeSession = false
            resumeSession()
        }
    }

    override fun onPause() {
        super.onPause()
        pauseSession()
        stopObjects()
        // A pause without a stop (a system dialog, multi-window focus) is also resumed.
        canResumeSession = true
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen during a recording cannot be recovered from, so the partial scan is
        // discarded.
        if (recordingState == RecordingState.RECORDING) {
            errorShutdown()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        ScanDialogHelper.dismissDialog()
        scanGuideHelper?.cleanup()
        scanGuideHelper = null
        _binding = null
    }

    override fun onDestroy() {
        releaseObjects()
        torchHelper?.cleanup()
        torchHelper = null
        videoEncoder?.stopEncoder()
        videoEncoder = null
        writerScope?.cancel()
        writerScope = null
        handleFrameScope.cancel()
        (handleFrameScope.coroutineContext[ContinuationInterceptor] as? ExecutorCoroutineDispatcher)?.close()
        arDataWriter = null
        statusUpdate?.cleanup()
        statusUpdate = null
        azimuthDetection?.cleanup()
        azimuthDetection = null
        sensorDataManager = null
        backgroundRenderer.release()
        nv12Converter.cleanup()
        eventListener = null
        super.onDestroy()
    }

    // ==== OpenGL surface View methods START ====

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES30.glClearColor(0.1f, 0.1f, 0.1f, 1.0f)

        // Prepare the rendering objects. This involves reading shaders, so may throw an IOException.
        try {
            // Create the texture and pass it to ARCore session to be filled during update().
            backgroundRenderer.createOnGlThread(requireContext())
        } catch (e: IOException) {
            statusUpdate?.sendStatusUpdate(StatusCode.ASSET_READ_ERROR, e)
        }
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        displayRotationHelper?.onSurfaceChanged(width, height)
        photoCapturer?.onSurfaceChanged(width, height)
        GLES30.glViewport(0, 0, width, height)
    }

    /**
     * Updates the ARCore session, passes the new frame on for handling and draws the camera preview.
     */
    override fun onDrawFrame(gl: GL10?) {
        // Clear screen to notify driver it should not load any pixels from previous frame.
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)

        // Checks if necessary variables exist. Returns otherwise.
        val session = session ?: return

        // The texture id must be given to the session before update(); doing it on the GL thread
        // keeps the texture valid for it.
        if (!isCameraTextureSet) {
            session.setCameraTextureName(backgroundRenderer.cameraTextureId)
            isCameraTextureSet = true
        }
        displayRotationHelper?.updateSessionIfNeeded(session)

        try {
            val frame = session.update()
            onNewFrame(frame)
            backgroundRenderer.draw(frame)
            // Photos are taken on the GL thread after the frame is drawn, since capture reads the
            // current rendered surface.
            if (capturingPhoto) {
                capturePhoto()
            }
        } catch (t: Throwable) {
            // Any failure in update, frame handling or drawing is reported and the render loop
            // continues with the next frame instead of crashing the GL thread.
            statusUpdate?.sendStatusUpdate(StatusCode.OPEN_GL_THREAD_ERROR, Log.getStackTraceString(t))
        }
    }

    fun estimateRemainingStorageMinutes(): Int {
        // Throws instead of returning a value so storage is never estimated against an unset
        // directory.
        if (!this::allScansDirectory.isInitialized) {
            throw IllegalStateException("All scans directory is not initialized.")
        }
        return ScanStorageEstimator.getAvailableStorageMinutes(allScansDirectory, frameNumber)
    }

    fun onWindowFocusChanged(hasFocus: Boolean, activity: Activity) {
        FullScreenHelper.setFullScreenOnWindowFocusChanged(activity, hasFocus)
    }

    /**
     * Runs the specified action on the UI thread if the fragment is currently attached to an activity.
     * Ensures that UI-related operations are executed on the main thread.
     *
     * @param fragment The fragment instance used to determine if it is currently attached to an activity.
     * @param action The action to be executed on the UI thread.
     */
    private fun runOnUiThread(fragment: Fragment?, action: () -> Unit) {
        // Work posted after the fragment is detached is dropped rather than touching a missing
        // binding.
        if (fragment?.isAdded == true) {
            fragment.activity?.runOnUiThread {
                action()
            }
        }
    }

    private fun removeAllScanViews() {
        binding.scanningView.removeAllViews()
        binding.captureLayout.removeView(binding.scanningView)
    }

    private fun releaseObjects() {
        session?.close()
        session = null
        depthDataProcessor = null
        proximityDetection = null
        fastMovementDetection = null
        thermalState?.destroy()
        thermalState = null
        displayRotationHelper = null
    }

    // ==== OpenGL surface View methods END ====

    // ==== AR and camera methods START ====

    /**
     * The request permission launcher is created early in the fragment lifecycle.
     * This is crucial for successful permission requests, as the launcher is registered before the fragment is created.
     * The callback provided is invoked later when the user makes a permission choice.
     */
    private val requestPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            statusUpdate?.sendStatusUpdate(
                if (isGranted) StatusCode.CAMERA_GRANTED
                else StatusCode.CAMERA_DENIED
            )
        }

    /**
     * Initiates the camera permission request process.
     * Launches the permission request dialog, or opens the app settings
     * when a permission rationale should be shown.
     */
    private fun requestCameraPermission() {
        if (!CameraPermissionHelper.shouldShowRequestPermissionRationale(this)) {
            // Permission has not been granted and must be requested.
            statusUpdate?.sendStatusUpdate(StatusCode.REQUESTING_CAMERA)
            requestPermissionLauncher.launch(Manifest.permission.CAMERA)
        } else {
            statusUpdate?.sendStatusUpdate(StatusCode.LAUNCHING_APP_SETTINGS_CAMERA)
            CameraPermissionHelper.launchPermissionSettings(requireContext())
        }
    }

    /**
     * Creates and configures the ARCore session and stores the device capabilities reported with it.
     */
    private fun createAndConfigureSession(): Session? {
        val sessionResult = SessionSetupHelper.createAndConfigureSession(
            context = requireContext(),
            safeMode = safeMode,
            onFatalException = { e -> statusUpdate?.sendStatusUpdate(StatusCode.SESSION_CREATION_FATAL_ERROR, e) },
            onDeviceNotCompatibleException = { e -> statusUpdate?.sendStatusUpdate(StatusCode.NOT_COMPATIBLE_WITH_ARCORE, e) }
        )

        if (sessionResult != null) {
            // Session was created successfully, update class properties
            depthApiSupported = sessionResult.isDepthApiSupported
            isRawDepthEnabled = sessionResult.isRawDepthEnabled
            isTorchAvailable = sessionResult.isTorchAvailable
            // Width and height are swapped so the encoded video is portrait; a 640x480 camera
            // image gives a 480x640 output.
            outputVideoWidth = sessionResult.imageHeight
            outputVideoHeight = sessionResult.imageWidth
            return sessionResult.session
        }

        // Session creation failed
        return null
    }

    /**
     * Make surface ready to render the Camera Preview.
     */
    private fun resumeSession() {

        // An existing session is reused after a pause; only when there is none is a new one
        // created, and a failed creation ends the capture without resuming anything.
        session = session ?: createAndConfigureSession() ?: run {
            // Session creation failed
            errorShutdown()
            return
        }

        session?.resume()
        binding.surfaceView.onResume()
        displayRotationHelper?.onResume()
        // The depth processor and torch helper are created once per fragment and only when the
        // session reported raw depth support; the torch also needs a torch-capable device.
        if (depthDataProcessor == null && isRawDepthEnabled) {
            depthDataProcessor = DepthDataProcessor()
        }
        if (torchHelper == null && isTorchAvailable && isRawDepthEnabled) {
            torchHelper = TorchHelper(session, this)
        }
    }

    private var canResumeSession = true

    /**
     * Pauses the camera preview and the ARCore session.
     */
    private fun pauseSession() {
        if (session != null) {
            displayRotationHelper?.onPause()
            binding.surfaceView.onPause()
            session?.pause()
        }
    }

    /**
     * Error shutdown of [CubiCapture] with proper cleanup and sending of status updates.
     *
     * - Stops the video encoder.
     * - Deletes scanDirectory.
     * - Sends StatusCode.ERROR_SHUTDOWN and StatusCode.CUBICAPTURE_FINISHED.
     */
    internal fun errorShutdown() {
        // Several detectors and the lifecycle can each call this; the flag keeps the directory
        // deletion and the CUBICAPTURE_FINISHED update to a single occurrence.
        if (errorShutdownCalled) return
        errorShutdownCalled = true

        videoEncoder?.stopEncoder()
        // scanDirectory is null before recording starts, in which case nothing is deleted and the
        // plain ERROR_SHUTDOWN update is sent.
        val scanDeleted = scanDirectory?.deleteRecursively() ?: false
        if (scanDeleted) {
            statusUpdate?.sendStatusUpdate(
                statusCode = StatusCode.ERROR_SHUTDOWN,
                additionalInfo = "Deleted scan directory ${scanDirectory?.absolutePath}"
            )
        } else {
            statusUpdate?.sendStatusUpdate(StatusCode.ERROR_SHUTDOWN)
        }

        statusUpdate?.sendStatusUpdate(StatusCode.CUBICAPTURE_FINISHED)
    }

    private fun stopObjects() {
        azimuthDetection?.stop()
        fastMovementDetection?.stop()
        sensorDataManager?.stop()
        scanTimer?.destroy()
        scanTimer = null
    }

    // ==== AR and camera methods END ====

    // ==== Scan methods START ====

    /**
     * Checks if the [frame processing and state handling][handleFrame] for the recording process can begin.
     *
     * If the orientation of the phone is correct and tracking is initialized
     * (otherwise a status update is sent and nothing else happens),
     * Then:
     *  1. Prepare the recording and update [recordingState] to [RecordingState.RECORDING]
     *  2. Start the scan log and feedback gathering
     */
    private fun onStartRecordingPressed() {
        if (orientationDetection.lastKnownOrientation != Orientation.PORTRAIT) {
            statusUpdate?.sendStatusUpdate(StatusCode.CORRECT_ORIENTATION_REQUIRED_TO_START)
            return
        }

        if (!trackingManager.sessionInitialized) {
            statusUpdate?.sendStatusUpdate(StatusCode.NOT_INITIALIZED_YET)
            return
        }

        // Prepare for recording
        setUpForRecording()
        recordingState = RecordingState.RECORDING
        recordingStartedFrameTimestampNanos = currentFrameTimestampNanos
        statusUpdate?.sendStatusUpdate(StatusCode.STARTED_RECORDING)
        scanLog.recording = true
        feedbackGatherer.recording = true
        if (photoCapturingEnabled) {
            val captureState = if (photoCapturer != null) "and ready" else "and missing"
            scanLog.addLogEntry(LogEntry.info("photoCapturing - enabled $captureState"))
        }
    }

    /**
     * Sets [recordingState] to [RecordingState.WAITING_TO_FINISH] to indicate that the
     * finishing of the recording process, including writing the scan data,
     * can now wait until the [frame handling][handleFrame] is fully completed.
     *
     * Method is called when recording is finished by clicking on the pressed stop button.
     */
    private fun finishRecording() {
        recordingState = RecordingState.WAITING_TO_FINISH
        scanLog.recording = false
        feedbackGatherer.endAllEvents(frameNumber)
        feedbackGatherer.recording = false
        stopObjects()
        torchHelper?.torchOff()

        // The polling loop runs on handleFrameScope, so it is queued behind any handleFrame
        // already launched and cannot start finalizing while one is running on that thread.
        handleFrameScope.launch {
            /*
            Create a loop to check if the processing of the single frame has finished.
            While it has not finished yet, we wait for a short delay before checking again.
            */
            while (!shouldFinalizeRecording()) {
                delay(10)
            }
            finalizeRecording()
        }
    }

    /**
     * Finalizes the recording:
     *
     *  1. Update [recordingState] to [RecordingState.FINISHED]
     *  2. If enough frames were recorded, signals to the video encoder that the recording is finished,
     * shows the saving view, pauses the session, releases objects and removes the scan views.
     *  3. Otherwise sends StatusCode.NOT_ENOUGH_DATA and performs an error shutdown.
     */
    private fun finalizeRecording() {
        recordingState = RecordingState.FINISHED
        runOnUiThread(this) {
            // frameNumber is processingFrameNumber clamped at 0, so with 60 required frames the
            // last processed number must be at least 60 (61 images at 10 FPS, about 6 s of
            // scanning).
            val enoughFramesRecorded = frameNumber >= MIN_FRAMES_REQUIRED
            if (enoughFramesRecorded) {
                statusUpdate?.sendStatusUpdate(StatusCode.FINISHED_RECORDING)
                // Writing the scan files starts only after the encoder reports COMPLETED in
                // onEncodingStateChanged, so this call is the start of the save chain.
                videoEncoder?.markRecordingAsFinished()
                binding.savingView.visibility = View.VISIBLE
                binding.scanningView.visibility = View.GONE
                // Post a message to pause the session and remove views on the UI thread.
                binding.savingView.post {
                    pauseSession()
                    releaseObjects()
                    removeAllScanViews()
                }
            } else {
                statusUpdate?.sendStatusUpdate(StatusCode.NOT_ENOUGH_DATA)
                errorShutdown()
            }
        }
    }

    /**
     * Method is called on start of the recording from [onStartRecordingPressed]
     */
    private fun setUpForRecording() {
        // The directory is created at recording start, so an error shutdown before this deletes
        // nothing.
        val scanDirectory = File(allScansDirectory, scanDirectoryName)
        scanDirectory.mkdirs()
        this.scanDirectory = scanDirectory

        // Setup sensordata
        sensorDataManager?.startUpdating()
        azimuthDetection?.startUpdating(requireContext())
        fastMovementDetection?.startUpdating()

        // Setup thermal state
        thermalState?.startThermalStatusListener { statusCode -> statusUpdate?.sendStatusUpdate(statusCode) }

        // Setup depth stream
        if (isRawDepthEnabled) {
            proximityDetection = ProximityDetection()
        }

        // Setup writer
        videoEncoder = VideoEncoder(this, scanDirectory, outputVideoWidth, outputVideoHeight)

        // Start encoder
        videoEncoder?.startEncoder()

        val context = requireContext() // the context is used longer in this method
        arDataWriter = ARDataWriter(
            context,
            outputDirectory = scanDirectory,
            appVersion = appVersion,
            appBuild = appBuild,
            propertyType = propertyType,
            isStorageWarningEnabled = storageWarningsEnabled,
            trueNorth = trueNorth,
            isLocationServicesOn = (azimuthDetection?.locationServicesOn ?: false),
        )

        if (timerEnabled) {
            scanTimer = ScanTimer().apply {
                startScanTimer { formattedTime ->
                    runOnUiThread(this@CubiCapture) {
                        // The timer callback can fire after the view is destroyed; the null check
                        // skips the update then.
                        _binding?.let {
                            binding.textTimer.text = formattedTime
                        }
                    }
                }
            }
            binding.textTimer.background = context.getDrawable(R.drawable.cc_scan_timer_background)
        }

        binding.recordButton.setImageResource(R.drawable.cc_recording)
        binding.capturePhotoButton.alpha = 1f // make fully visible
        scanGuideHelper?.removeScanGuide(ScanGuide.START_SCANNING)
    }

    // ==== Scan methods END ====

    // ==== Handle frame methods START ====

    /**
     * For processing the frames.
     *
     * - Initiates processing for each new frame.
     * - Throttles processing of new frames to ensure it occurs no more than once every 95 milliseconds (10.5 FPS).
     * - Utilizes coroutines to leverage suspending functions.
     * - Directs resource-intensive operations to a separate thread, avoiding blocking the current thread.
     * - Ensures that processing for a new frame does not start if any recording finishing state is detected.
     */
    private fun onNewFrame(frame: Frame) {
        // WAITING_TO_FINISH and FINISHED both stop new frame handling, so the frame counters
        // cannot move after finishRecording has been chosen.
        if (recordingState.isFinishingState) return

        // Updated for every frame, even throttled ones, so getTime and the recording start time
        // use the newest ARCore timestamp.
        currentFrameTimestampNanos = frame.timestamp

        // Frames closer than the threshold to the last handled one are neither handled nor
        // processed; only the timestamp above is updated for them.
        if (shouldHandleFrame(currentFrameTimestampNanos)) {
            lastHandledFrameTimestampNanos = currentFrameTimestampNanos

            handleFrameScope.launch {
                handleFrame(frame)
            }
        }
    }

    /**
     * This method is called for each handled frame from the ARCore session.
     * It is used to:
     *  - Handle the tracking state and orientation.
     *  - Handle the [TorchHelper].
     *  - If the [recordingState] is [RecordingState.RECORDING]:
     *    - Initiate processing of the frame.
     *    - Notify the user of issues via [ScanGuide]s. This includes error shutdowns for certain states.
     *    - For every 50th handled frame:
     *      - Handle current storage usage.
     *      - Save the next azimuth value.
     */
    private fun handleFrame(frame: Frame) {
        handleTrackingState(frame)
        handleOrientation(frame)

        val depthSampleData = depthDataProcessor?.getDepthSampleData(frame) { e ->
            statusUpdate?.sendStatusUpdate(StatusCode.DEPTH_DATA_ERROR, e)
        }

        torchHelper?.updateTorchState(frame, depthSampleData)

        // Tracking, orientation and torch are handled before recording too, so guides and the
        // start check work during preview.
        if (recordingState != RecordingState.RECORDING) return

        // Axes are determined from the first recording frames; sensor data is only stored after
        // that.
        if (sensorDataManager?.axesStateDetermined == false) {
            sensorDataManager?.updateAxesState(frame)
        }

        processFrame(frame)

        handleProximityState(frame, depthSampleData)
        handleFastMovementState(frame)
        handleSidewaysWalkState(frame)
        handleTiltState(frame)
        handleTrackingFailureState(frame)
        handleDriftState(frame)

        // Every 50th handled frame: check the storage and save the next azimuth value
        if (framesHandled % 50 == 0) {
            handleStorageState()
            // The azimuth value is only saved once at least one image has been processed.
            if (processingFrameNumber.get() >= 0) {
                azimuthDetection?.saveNextValue()
            }
        }

        framesHandled++
    }

    private fun handleTrackingState(frame: Frame) {
        trackingManager.getCCTrackingState(frame.camera, recordingState) { currentState, newState ->
            if (currentState != newState) {
                // Leaving NONE for anything other than INITIALIZING means tracking was lost after
                // having existed.
                if (currentState == CCTrackingState.NONE && newState != CCTrackingState.INITIALIZING) {
                    statusUpdate?.sendStatusUpdate(StatusCode.TRACKING_PAUSED)
                }
                newState.scanGuide?.let { scanGuideHelper?.addScanGuide(it) }
                currentState.scanGuide?.let {
                    // When initialization ends, the start scanning guide replaces the initializing
                    // guide.
                    if (currentState.scanGuide == ScanGuide.INITIALIZING)
                        scanGuideHelper?.addScanGuide(ScanGuide.START_SCANNING)
                    scanGuideHelper?.removeScanGuide(it)
                }
                currentState.eventType?.let {
                    feedbackGatherer.endEvent(it, frameNumber)
                }
                newState.eventType?.let {
                    feedbackGatherer.startEvent(it, frameNumber)
                }
                val statusCode = newState.getStatusCode(currentState)
                statusUpdate?.sendStatusUpdate(statusCode)
            }
        }
    }

    private fun handleOrientation(frame: Frame) {
        orientationDetection.getOrientation(frame) { currentOrientation, newOrientation, isOrientationWrong ->
            if (isOrientationWrong) {
                statusUpdate?.sendStatusUpdate(StatusCode.WRONG_ORIENTATION_FOR_TOO_LONG)
                errorShutdown()
            }
            if (currentOrientation != newOrientation) {
                if (newOrientation.isValidOrientation()) {
                    if (!currentOrientation.isValidOrientation()) {
                        statusUpdate?.sendStatusUpdate(StatusCode.CORRECT_ORIENTATION)
                    }
                    feedbackGatherer.endEvent(
                        EventType.WRONG_ORIENTATION,
                        frameNumber
                    )
                } else {
                    statusUpdate?.sendStatusUpdate(StatusCode.WRONG_ORIENTATION)
                    feedbackGatherer.startEvent(
                        EventType.WRONG_ORIENTATION,
                        frameNumber
                    )
                }
                newOrientation.getScanGuide()?.let { scanGuideHelper?.addScanGuide(it) }
                currentOrientation.getScanGuide()?.let { scanGuideHelper?.removeScanGuide(it) }
            }
        }
    }

    private fun handleTiltState(frame: Frame) {
        tiltDetection.getTiltState(frame) { currentState, newState ->
            if (currentState != newState) {
                when (newState) {
                    TiltState.NORMAL -> {
                        statusUpdate?.sendStatusUpdate(StatusCode.TILT_ANGLE_OPTIMAL)
                        if (currentState == TiltState.TOO_MUCH_DOWN) {
                            feedbackGatherer.endEvent(
                                EventType.FLOOR_SCANNING,
                                frameNumber
                            )
                            scanGuideHelper?.removeScanGuide(ScanGuide.RAISE_THE_DEVICE)
                        } else if (currentState == TiltState.TOO_MUCH_UP) {
                            feedbackGatherer.endEvent(
                                EventType.CEILING_SCANNING,
                                frameNumber
                            )
                            scanGuideHelper?.removeScanGuide(ScanGuide.LOWER_THE_DEVICE)
                        }
                    }
                    TiltState.TOO_MUCH_DOWN -> {
                        statusUpdate?.sendStatusUpdate(StatusCode.TILTING_TOO_FAR_DOWN)
                        feedbackGatherer.startEvent(
                            EventType.FLOOR_SCANNING,
                            frameNumber
                        )
                        scanGuideHelper?.addScanGuide(ScanGuide.RAISE_THE_DEVICE)
                    }
                    TiltState.TOO_MUCH_UP -> {
                        statusUpdate?.sendStatusUpdate(StatusCode.TILTING_TOO_FAR_UP)
                        feedbackGatherer.startEvent(
                            EventType.CEILING_SCANNING,
                            frameNumber
                        )
                        scanGuideHelper?.addScanGuide(ScanGuide.LOWER_THE_DEVICE)
                    }
                }
            }
        }
    }

    private fun handleProximityState(frame: Frame, depthSampleData: DepthSampleData?) {
        proximityDetection?.getProximityState(frame, depthSampleData, frameNumber) { currentState, newState ->
            if (currentState != newState) {
                if (newState == ProximityState.NORMAL) {
                    statusUpdate?.sendStatusUpdate(StatusCode.SCAN_RANGE_NORMAL)
                    feedbackGatherer.endEvent(
                        EventType.PROXIMITY_CLOSE,
                        frameNumber
                    )
                    scanGuideHelper?.removeScanGuide(ScanGuide.PROXIMITY_CLOSE)
                } else if (newState == ProximityState.TOO_CLOSE) {
                    statusUpdate?.sendStatusUpdate(StatusCode.TOO_CLOSE)
                    feedbackGatherer.startEvent(
                        EventType.PROXIMITY_CLOSE,
                        frameNumber
                    )
                    scanGuideHelper?.addScanGuide(ScanGuide.PROXIMITY_CLOSE)
                }
            }
        }
    }

    private fun handleFastMovementState(frame: Frame) {
        fastMovementDetection?.getFastMovementState(frame) { currentState, newState ->
            if (currentState != newState) {
                when (newState) {
                    FastMovementState.NORMAL -> {
                        statusUpdate?.sendStatusUpdate(StatusCode.NOT_MOVING_TOO_FAST_ANYMORE)
                        feedbackGatherer.endEvent(
                            EventType.FAST_ROTATION,
                            frameNumber
                        )
                        scanGuideHelper?.removeScanGuide(ScanGuide.FAST_ROTATION)
                    }
                    FastMovementState.FAST_TURNING -> {
                        statusUpdate?.sendStatusUpdate(StatusCode.TOO_FAST_ROTATIONS)
                        feedbackGatherer.startEvent(
                            EventType.FAST_ROTATION,
                            frameNumber
                        )
                        scanGuideHelper?.addScanGuide(ScanGuide.FAST_ROTATION)
                    }
                    FastMovementState.FAILURE -> {
                        statusUpdate?.sendStatusUpdate(StatusCode.NO_GYROSCOPE)
                    }
                }
            }
        }
    }

    private fun handleSidewaysWalkState(frame: Frame) {
        sidewaysWalkDetection.getSidewaysWalkState(frame, framesHandled) { prevState, newState ->
            if (prevState != newState) {
                // A state without a guide means the sideways walk has ended.
                if (newState.scanGuide == null) {
                    statusUpdate?.sendStatusUpdate(StatusCode.NOT_SIDEWAYS_ANYMORE)
                    feedbackGatherer.endEvent(
                        EventType.SIDEWAYS_WALK,
                        frameNumber
                    )
                } else {
                    val statusCode = if (newState == SidewaysWalkState.TURN_LEFT) {
                        StatusCode.SIDEWAYS_LEFT
                    } else {
                        StatusCode.SIDEWAYS_RIGHT
                    }

                    statusUpdate?.sendStatusUpdate(statusCode)
                    feedbackGatherer.startEvent(
                        EventType.SIDEWAYS_WALK,
                        frameNumber
                    )
                    scanGuideHelper?.addScanGuide(newState.scanGuide!!)
                }
                prevState.scanGuide?.let { scanGuideHelper?.removeScanGuide(it) }
            }
        }
    }

    private fun handleTrackingFailureState(frame: Frame) {
        val trackingFailureState = trackingManager.getTrackingFailureState(frame.camera)
        when (trackingFailureState) {
            TrackingFailureState.NOT_ABLE_TO_START_TRACKING -> {
                statusUpdate?.sendStatusUpdate(StatusCode.NOT_ABLE_TO_START_TRACKING)
                errorShutdown()
            }
            TrackingFailureState.NOT_TRACKING_FOR_TOO_LONG -> {
                statusUpdate?.sendStatusUpdate(StatusCode.INCORRECT_POSITION_VALUES)
                errorShutdown()
            }
            else -> {}
        }
    }

    private fun handleDriftState(frame: Frame) {
        val driftState = driftDetection.getDriftState(frame)
        // Both drift kinds are reported, but only sliding ends the scan; a jump is recorded and
        // scanning continues.
        if (driftState != DriftState.NONE) {
            val statusCode = if (driftState == DriftState.SLIDING)
                StatusCode.DEVICE_POSITION_SLIDING
            else StatusCode.DEVICE_POSITION_JUMPED
            statusUpdate?.sendStatusUpdate(statusCode)
            if (driftState == DriftState.SLIDING) {
                errorShutdown()
            }
        }
    }

    private fun handleStorageState() {
        val storageMinutes: Int = estimateRemainingStorageMinutes()
        // The storage update is only sent when the monitor decides the value is worth reporting,
        // so it is not repeated every check.
        if (systemMonitor.shouldReportAvailableStorage(storageMinutes)) {
            statusUpdate?.sendStatusUpdate(
                78,
                "Storage: $storageMinutes minutes left",
                LogLevel.INFO
            )
            if (storageWarningsEnabled &&
                storageMinutes < systemMonitor.lowStorageMinutesInfoThreshold
            ) {
                scanGuideHelper?.addScanGuide(ScanGuide.LOW_STORAGE.apply {
                    infoNumber = storageMinutes // Update ScanGuide with relevant info
                })
            }
        }
        // Zero minutes left ends the scan even with storage warnings turned off.
        if (storageMinutes == 0) {
            statusUpdate?.sendStatusUpdate(StatusCode.OUT_OF_STORAGE)
            errorShutdown()
        }
    }

    // ==== Handle frame methods END ====

    // ==== processFrame methods START ====

    /**
     * Processes a single frame by converting the raw data into a video frame and metadata.
     *
     * - Acquires the camera image of the frame and closes it afterwards.
     * - Increments the current frame number and computes the time difference between this frame
     *   and the first frame for synchronizing with other data streams.
     * - Sets up the NV12 converter if it is the first frame (frame number 0).
     * - Converts the camera image and passes it to the video encoder.
     * - Processes the metadata for the processed frame.
     * - Adds gyroscope and accelerometer data with the frame timestamp.
     *
     * **Note:**
     * - It runs in a background thread using [Thread.start].
     * - Skipped while the previous frame is still being processed.
     * - Any unexpected exception sets [lastProcessedFrameNumber] to the current processing frame number
     *   and is reported as a status update.
     */
    private fun processFrame(frame: Frame) {
        val videoEncoder = videoEncoder ?: return
        val arDataWriter = arDataWriter ?: return

        // Skip this frame while the previous one is still being processed
        if (!isPreviousFrameProcessed()) {
            return
        }

        // A separate thread keeps the single-threaded handleFrameScope free for the next handled
        // frame; the counter check above is what limits work to one frame at a time.
        Thread {
            try {
                frame.acquireCameraImage().use { cameraImage: Image ->
                    val currentFrameNumber = processingFrameNumber.incrementAndGet()
                    val imageTimestamp = cameraImage.timestamp / 1_000_000 // nanoseconds to milliseconds.

                    // Initialize
                    if (currentFrameNumber == 0) {
                        setupNv12Converter(cameraImage, videoEncoder)
                        firstImageTimestampMillis = imageTimestamp
                    }

                    processImage(cameraImage, videoEncoder)
                    val frameTimestampMillis = imageTimestamp - firstImageTimestampMillis

                    processFrameData(frame, currentFrameNumber, frameTimestampMillis, arDataWriter)
                    handleSensorData(frameTimestampMillis)

                    lastProcessedFrameNumber.set(currentFrameNumber)
                }
            } catch (e: NullPointerException) {
                // Ignored, the frame is skipped; it may already have been counted, so the
                // counters are evened as for any other failure.
                lastProcessedFrameNumber.set(processingFrameNumber.get())
            } catch (e: DeadlineExceededException) {
                // Ignored, the frame is skipped
            } catch (e: ResourceExhaustedException) {
                // Ignored, the frame is skipped
            } catch (e: NotYetAvailableException) {
                // The camera image is not available for this frame, so the frame is skipped
            } catch (e: Exception) {
                // Catching up lastProcessedFrameNumber here keeps isPreviousFrameProcessed true
                // after a failure; without it every following frame would be skipped and
                // finishRecording would wait forever.
                lastProcessedFrameNumber.set(processingFrameNumber.get())
                statusUpdate?.sendStatusUpdate(StatusCode.FRAME_PROCESSING_ERROR, e)
            }
        }.start()
    }

    /*
        A frame has finished processing when lastProcessedFrameNumber has caught up with
        processingFrameNumber. Used both to skip frames while one is still processed and
        to wait with finalizing the recording until the last frame is processed.
         */
    private fun isPreviousFrameProcessed(): Boolean {
        // Both counters start at -1, so before the first frame this is true. processFrame
        // increments processingFrameNumber only after the camera image is acquired, so a skipped
        // frame (caught ARCore exceptions) leaves both counters equal and never blocks later
        // frames.
        return processingFrameNumber.get() == lastProcessedFrameNumber.get()
    }

    private fun shouldFinalizeRecording(): Boolean {
        return recordingState == RecordingState.WAITING_TO_FINISH && isPreviousFrameProcessed()
    }

    private fun setupNv12Converter(cameraImage: Image, videoEncoder: VideoEncoder) {
        nv12Converter.setup(
            image = cameraImage,
            strideForCodec = videoEncoder.strideForCodec,
            yPlaneHeightForCodec = videoEncoder.yPlaneHeightForCodec
        )
    }

    private fun processImage(cameraImage: Image, videoEncoder: VideoEncoder) {
        val nv12ByteBuffer = nv12Converter.convert(cameraImage)
        // The image is closed right after conversion so ARCore can reuse the buffer while encoding
        // runs; the surrounding use block closing it again is harmless for Image.
        cameraImage.close()
        videoEncoder.encodeNV12(nv12ByteBuffer)
    }

    private fun processFrameData(
        frame: Frame,
        currentFrameNumber: Int,
        frameTimestampMillis: Long,
        arDataWriter: ARDataWriter,
    ) {
        val frameData = arDataWriter.getFrameData(
            camera = frame.camera,
            frameNumber = currentFrameNumber,
            uiInterfaceOrientation = orientationDetection.lastKnownOrientation,
            frameTimestamp = frameTimestampMillis
        )
        arDataWriter.addFrameData(frameData)
    }

    private fun handleSensorData(frameTimestampMillis: Long) {
        sensorDataManager?.let {
            if (it.axesStateDetermined) {
                it.gyroValues?.let { gyroValues ->
                    it.addGyroData(gyroValues, frameTimestampMillis)
                }
                it.accelerometerValues?.let { accelerometerValues ->
                    it.addAccelerometerData(accelerometerValues, frameTimestampMillis)
                }
            }
        }
    }

    // ==== processFrame methods END ====

    // ==== Interface implementations START ====

    /**
     * [FrameInfoProvider] implementation
     */
    override fun getCurrentFrameNumber(): Int {
        return frameNumber
    }

    /**
     * [FrameInfoProvider] implementation
     *
     * Returns the time in seconds between the current frame and the frame at which recording was started.
     */
    override fun getTime(): Float {
        // abs keeps the result positive should the timestamps go backwards; before recording
        // starts the start time is 0, giving the full ARCore timestamp.
        val nanoSecondsSinceStart = abs(currentFrameTimestampNanos - recordingStartedFrameTimestampNanos)
        // Convert nanoseconds to seconds
        return nanoSecondsSinceStart / 1_000_000_000f
    }

    /**
     * [VideoEncoder.Listener] implementation. The encoder is only created when the scanning starts.
     */
    override fun onEncodingStateChanged(state: VideoEncoder.State) {
        runOnUiThread(this@CubiCapture) {
            when (state) {
                VideoEncoder.State.ERROR_STARTING -> {
                    statusUpdate?.sendStatusUpdate(StatusCode.ENCODER_ERROR_STARTING, state.exception)
                    errorShutdown()
                }
                VideoEncoder.State.TIMEOUT_ERROR -> {
                    statusUpdate?.sendStatusUpdate(StatusCode.ENCODER_TIMEOUT_ERROR, state.exception)
                    errorShutdown()
                }
                VideoEncoder.State.COMPLETED -> {
                    writeScanDataFiles()
                }
                else -> {}
            }
        }
    }

    /**
     * [TorchHelper.TorchStateListener] implementation
     */
    override fun onTorchStateChanged(enabled: Boolean) {
        val enabledStatus = if (enabled) "on" else "off"
        scanLog.addLogEntry(LogEntry.info("Torch switched $enabledStatus"))
    }

    // ==== Interface implementations END ====

    // ==== Write files methods START ====

    /**
     * Called when the video encoder has completed.
     *
     * Writes the feedback, scan log and photo log files in parallel on the IO dispatcher
     * and afterwards the AR data, into the [scanDirectory],
     * which must be set before calling this method.
     */
    private fun writeScanDataFiles() {
        // Ensure scanDirectory is set
        val scanDirectory = scanDirectory ?: return // Exit early if scanDirectory is not set

        // A new IO scope is made per save; onDestroy cancels it, stopping any write still running.
        writerScope = CoroutineScope(Dispatchers.IO)

        // The feedback, log and photo files are written in parallel; the AR data waits for all
        // three in finishScanDataWrites.
        val feedbackItemsDeferred: Deferred<Unit>? = writerScope?.async {
            writeFeedbackJson(scanDirectory)
        }

        val logEntriesDeferred: Deferred<Unit>? = writerScope?.async {
            writeScanLogJson(scanDirectory)
        }

        val capturedPhotosDeferred: Deferred<Unit>? = writerScope?.async {
            writePhotoLogsJson(scanDirectory)
        }

        // Waits for the parallel writes before the AR data is written
        writerScope?.launch {
            ScanDataFilesWriter(
                feedbackItemsDeferred,
                logEntriesDeferred,
                capturedPhotosDeferred,
                this@CubiCapture,
                scanDirectory
            ).run()
        }
    }

    private fun writeFeedbackJson(scanDirectory: File) {
        feedbackGatherer.writeFeedbackJson(
            scanDirectory = scanDirectory,
            duration = frameNumber,
            onWriteError = { e -> statusUpdate?.sendStatusUpdate(StatusCode.WRITE_FEEDBACK_ERROR, e) }
        )
    }

    private fun writeScanLogJson(scanDirectory: File) {
        scanLog.writeScanLogJson(
            scanDirectory = scanDirectory,
            onWriteError = { e -> statusUpdate?.sendStatusUpdate(StatusCode.WRITE_SCAN_LOG_ERROR, e) }
        )
    }

    /**
     * With photo capturing off photoCapturer is null, so no photo log is written.
     */
    private fun writePhotoLogsJson(scanDirectory: File) {
        photoCapturer?.writePhotoLogsJson(
            scanDirectory = scanDirectory,
            onWriteError = { e -> statusUpdate?.sendStatusUpdate(StatusCode.WRITE_PHOTO_LOG_ERROR, e) }
        )
    }

    /**
     * This method is called after the video encoder has completed writing the video file.
     * It sets the scan data to the arDataWriter and writes the final output.
     */
    internal fun writeArData(scanDirectory: File) {
        arDataWriter?.setFeedbackItems(feedbackGatherer.events)
        arDataWriter?.setLogEntries(scanLog.scanLogs)
        arDataWriter?.setLocationPoints(azimuthDetection?.getLocationPoints())
        arDataWriter?.setGyroData(sensorDataManager?.gyroData)
        arDataWriter?.setAccelerometerData(sensorDataManager?.accelerometerData)
        arDataWriter?.setCapturedPhotos(photoCapturer?.getCapturesPhotos())

        // Config is written only after the AR data succeeds, and zipping only after config
        // succeeds, so a failure stops the chain.
        arDataWriter?.writeJsonFile(
            onWriteSuccess = { writeConfigJson(scanDirectory) },
            onWriteError = { e -> CoroutineScope(Dispatchers.Main).launch { WriteArDataErrorReport(this@CubiCapture, e).run() }},
            onProgressUpdate = { progress -> updateProgress(progress) }
        )
    }

    private fun writeConfigJson(scanDirectory: File) {
        ConfigJsonWriter.writeJson(
            scanDirectory = scanDirectory,
            onWriteSuccess = { handlePostConfigWriteSuccess(scanDirectory) },
            onWriteError = { e -> CoroutineScope(Dispatchers.Main).launch { WriteConfigErrorReport(this@CubiCapture, e).run() }}
        )
    }

    private fun handlePostConfigWriteSuccess(scanDirectory: File) {
        // Without zipping the scan directory itself is the result handed back.
        if (autoZippingEnabled) {
            statusUpdate?.sendStatusUpdate(StatusCode.SAVING_FINISHED_STARTING_ZIPPING)
            zipFiles(scanDirectory)
        } else {
            statusUpdate?.sendStatusUpdate(StatusCode.SAVING_FINISHED)
            statusUpdate?.sendScanDirectory(scanDirectory)
            statusUpdate?.sendStatusUpdate(StatusCode.CUBICAPTURE_FINISHED)
        }
    }

    /**
     * Creates a single zip file for the current scan.
     */
    private fun zipFiles(scanDirectory: File) {
        ScanZipper.zip(
            scanDirectory = scanDirectory,
            zipFile = File(scanDirectory, "${UUID.randomUUID()}.zip"),
            onSuccess = { zipFile -> onZipSuccess(scanDirectory, zipFile) },
            onError = { e -> onZipError(scanDirectory, e) }
        )
    }

    private fun onZipSuccess(scanDirectory: File, zipFile: File) {
        // Set here because updateProgress caps progress at 99% when zipping is enabled.
        binding.percentageText.text = "100%" // Directly set to 100% when zipping finished.
        statusUpdate?.sendScanDirectory(scanDirectory)
        statusUpdate?.sendZipFile(zipFile)
        statusUpdate?.sendStatusUpdate(StatusCode.CUBICAPTURE_FINISHED)
    }

    private fun onZipError(scanDirectory: File, e: Exception) {
        statusUpdate?.sendStatusUpdate(
            statusCode = StatusCode.ZIPPING_ERROR,
            exception = e
        )
        statusUpdate?.sendScanDirectory(scanDirectory)
        statusUpdate?.sendStatusUpdate(StatusCode.CUBICAPTURE_FINISHED)
    }

    private fun updateProgress(progress: Int) {
        // With zipping enabled, 100% is only shown after zipping has finished
        val clampedProgress = if (autoZippingEnabled) progress.coerceAtMost(
            99
        ) else progress
        runOnUiThread(this) {
            binding.percentageText.text = "$clampedProgress%"
        }
    }

    // ==== Write files methods END ====

    // ==== Miscellaneous methods START ====

    /**
     * Checks for uninitialized variables in a fragment. Null values are *not* considered uninitialized.
     *
     * @return A list of the names of uninitialized variables.
     */
    private fun getUninitializedVariables(): List<String> {
        return listOfNotNull(
            if (scanDirectoryName.isBlank()) "scanDirectoryName" else null,
            if (!this::allScansDirectory.isInitialized) "allScansDirectory" else null,
            if (!this::propertyType.isInitialized) "propertyType" else null
        )
    }

    // ==== Miscellaneous methods END ====

    // ==== Private variables START ====

    private var scanDirectory: File? = null

    /**
     * Determines if the current frame should be handled based on the time elapsed since the last handled frame.
     *
     * This function calculates the time difference between the current frame timestamp and the last
     * handled frame timestamp. It returns true if the difference is greater than
     * [the defined threshold][FRAME_HANDLING_THRESHOLD_NANOS].
     *
     * @param currentTimestampNanos The timestamp of the current frame in nanoseconds.
     * @return True if the current frame should be handled; false otherwise.
     */
    private fun shouldHandleFrame(currentTimestampNanos: Long): Boolean {
        // Calculate the time difference between the current frame and the last handled frame.
        val nanosSinceLastFrame = abs(currentTimestampNanos - lastHandledFrameTimestampNanos)

        // Return true if the time difference exceeds the threshold.
        return nanosSinceLastFrame > FRAME_HANDLING_THRESHOLD_NANOS
    }

    override fun onEncodingError(message: String, exception: Exception) {
        val stackTrace = "$message: ${Log.getStackTraceString(exception)}"
        statusUpdate?.sendStatusUpdate(StatusCode.ENCODING_ERROR, stackTrace)
    }

    override fun onPlayingWarningSound() {
        statusUpdate?.sendStatusUpdate(StatusCode.PLAYING_WARNING_SOUND)
    }

    // ==== PhotoCapture methods START ====

    private fun onPhotoCaptureButtonPressed() {
        // Photos can only be prepared during recording; a press before recording has no effect.
        if (recordingState != RecordingState.RECORDING) return
        photoCapturer?.prepare(frameNumber)
    }

    private fun onPhotoCaptureButtonReleased() {
        // The capture itself happens on the next drawn frame in onDrawFrame.
        capturingPhoto = true
    }

    private fun onPhotoCaptureButtonCancelled() {
        // The touch was cancelled, so no photo is taken
        capturingPhoto = false
        photoCapturer?.cancel()
    }

    private fun capturePhoto() {
        if (!capturingPhoto || recordingState != RecordingState.RECORDING) return

        val photoCapturer = photoCapturer ?: return
        val scanDirectory = scanDirectory ?: return

        // Cleared before capturing so one release gives exactly one photo.
        capturingPhoto = false

        photoCapturer.capture(
            frameNumber = frameNumber,
            scanDirectory = scanDirectory
        ) { capturedPhoto, thumbImage ->
            when {
                capturedPhoto == null -> {
                    logPhotoCaptureError("photoCapturing - capturePhoto failed")
                }
                thumbImage == null -> {
                    logPhotoCaptureError("photoCapturing - thumbImage failed")
                }
                else -> {
                    animateCapturedPhoto(capturedPhoto, thumbImage)
                }
            }
        }
    }

    private fun logPhotoCaptureError(message: String) {
        scanLog.addLogEntry(LogEntry.warning(message))
    }

    private fun animateCapturedPhoto(capturedPhoto: Bitmap, thumbImage: Bitmap) {
        // The pivot is the bottom corner nearest the thumbnail, so the preview shrinks toward it.
        binding.capturedPhotoPreview.pivotX = if (isCapturePhotoButtonOnRight) 0f else binding.capturedPhotoPreview.width.toFloat()
        binding.capturedPhotoPreview.pivotY = binding.capturedPhotoPreview.height.toFloat()

        val target = Rect()
        binding.photoThumbnail.getGlobalVisibleRect(target)
        val source = Rect()
        binding.capturedPhotoPreview.getGlobalVisibleRect(source)
        // The offset moves the preview's top left onto the thumbnail's top left in screen
        // coordinates.
        val translationX = target.left - source.left
        val translationY = target.top - source.top

        val animatorSet = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(binding.capturedPhotoPreview, View.TRANSLATION_X, translationX.toFloat()),
                ObjectAnimator.ofFloat(binding.capturedPhotoPreview, View.TRANSLATION_Y, translationY.toFloat()),
                ObjectAnimator.ofFloat(binding.capturedPhotoPreview, View.SCALE_X, 0.1f),
                ObjectAnimator.ofFloat(binding.capturedPhotoPreview, View.SCALE_Y, 0.1f),
                ObjectAnimator.ofFloat(binding.capturedPhotoPreview, View.ALPHA, 0f)
            )
            duration = 666 // milliseconds
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animator: Animator) {}
                override fun onAnimationEnd(animator: Animator) {
                    updateThumbnail(thumbImage)
                    // The preview is reset so the next photo starts from full size and position.
                    resetCapturedPhotoPreview()
                }
                override fun onAnimationCancel(animator: Animator) {}
                override fun onAnimationRepeat(animator: Animator) {}
            })
        }

        runOnUiThread(this@CubiCapture) {
            binding.capturedPhotoPreview.visibility = View.VISIBLE
            binding.capturedPhotoPreview.setImageBitmap(capturedPhoto)
            animatorSet.start()
        }
    }

    private fun resetCapturedPhotoPreview() {
        binding.capturedPhotoPreview.apply {
            visibility = View.INVISIBLE
            translationX = 0f
            translationY = 0f
            scaleX = 1f
            scaleY = 1f
            alpha = 1f
            setImageDrawable(null)
        }
    }

    private fun updateThumbnail(thumbImage: Bitmap) {
        val photoCapturer = photoCapturer ?: return
        binding.photoThumbnail.setImageBitmap(thumbImage)
        // Use photoCapturer directly to get the count
        updatePhotoCount(photoCapturer.getCapturesPhotosCount())
    }

    private fun updatePhotoCount(count: Int) {
        val photoCountTextView = binding.photoCountTextView
        // Set the text first
        photoCountTextView.text = "$count"
        val context = photoCountTextView.context ?: return

        // Then handle the background and text color based on the count
        if (count > 0 && photoCountTextView.background == null) {
            photoCountTextView.background = context.getDrawable(R.drawable.cc_photo_count_non_zero_text_background)
            photoCountTextView.setTextColor(context.getColor(R.color.cc_photo_count_non_zero_text_color))
        } else if (count == 0) {
            photoCountTextView.background = null
            photoCountTextView.setTextColor(context.getColor(R.color.cc_scan_text_color))
        }
    }

    private fun switchCaptureButtonPositions(isRight: Boolean) {
        val noId = ConstraintLayout.LayoutParams.UNSET
        val recordButtonId = binding.recordButton.id
        val capturePhotoButton = binding.capturePhotoButton
        val capturePhotoLayoutParams = capturePhotoButton.layoutParams as ConstraintLayout.LayoutParams

        // Each button is attached to one side of the record button and detached from the other;
        // the thumbnail always goes on the opposite side to the photo button.
        capturePhotoLayoutParams.startToEnd = if (isRight) recordButtonId else noId
        capturePhotoLayoutParams.endToStart = if (isRight) noId else recordButtonId
        capturePhotoButton.layoutParams = capturePhotoLayoutParams

        val photoThumbnail = binding.photoThumbnail
        val photoThumbnailLayoutParams = photoThumbnail.layoutParams as ConstraintLayout.LayoutParams

        photoThumbnailLayoutParams.startToEnd = if (isRight) noId else recordButtonId
        photoThumbnailLayoutParams.endToStart = if (isRight) recordButtonId else noId
        photoThumbnail.layoutParams = photoThumbnailLayoutParams
    }

    // ==== PhotoCapture methods END ====

    // ==== Private variables END ====
}
