/*
 * Defines the fixed set of scan status events, each pairing a numeric code with a human-readable
 * message and a log severity. StatusUpdate forwards the code and message to the event listener and
 * writes the level's stringValue into the scan log, so these three values are all that listeners
 * and the log see of an event. Codes are grouped by range: 0–28 scan progress and guidance, 51–94
 * errors and sensor, storage and environment notices, 100–124 session and camera permission, and
 * 140–142 video encoding. Gaps in the numbering are marked in place rather than filled.
 */
package cubi.casa.cubicapture.utils

/**
 * The code is not unique across constants (4 appears twice), so a number alone does not always
 * identify one entry; the constant name does.
 */
enum class StatusCode(val code: Int, val message: String, val level: LogLevel) {
    CORRECT_ORIENTATION(0, "Device turned to correct orientation.", LogLevel.INFO),
    STARTED_RECORDING(1, "Started recording.", LogLevel.INFO),
    FINISHED_RECORDING(2, "Finished recording.", LogLevel.INFO),
    NOT_ENOUGH_DATA(3, "Finished recording - Not enough data.", LogLevel.INFO),
    SAVING_FINISHED(4, "Saving of scan files finished.", LogLevel.INFO),
    /**
     * Reuses code 4 of SAVING_FINISHED, so a listener that needs to know whether zipping follows
     * must look at the message or the constant, not the number.
     */
    SAVING_FINISHED_STARTING_ZIPPING(
        4,
        "Saving of scan files finished. Beginning to zip files.",
        LogLevel.INFO
    ),
    CUBICAPTURE_FINISHED(
        5,
        "CubiCapture is finished. You can now finish your scanning Activity.",
        LogLevel.INFO
    ),
    /**
     * The message has no closing period because sendScanDirectory passes the absolute path as
     * additional info, so the listener receives this text followed by ": " and the path.
     */
    SCAN_DIRECTORY_PATH(6, "Scan directory location", LogLevel.INFO),
    /**
     * Sent by sendZipFile with the zip's absolute path appended after ": ", in the same way as
     * SCAN_DIRECTORY_PATH.
     */
    ZIP_COMPLETED_WITH_FILE_PATH(7, "Zipping completed successfully. Zip file location", LogLevel.INFO),
    
    /**
     * Codes 8–10 carry the ARCore TrackingFailureReason name in their message and are logged as
     * WARNING; TRACKING_AGAIN (11) is the INFO event for the TRACKING state.
     */
    INSUFFICIENT_LIGHT(8, "ARCore TrackingFailureReason: INSUFFICIENT_LIGHT", LogLevel.WARNING),
    EXCESSIVE_MOTION(9, "ARCore TrackingFailureReason: EXCESSIVE_MOTION", LogLevel.WARNING),
    INSUFFICIENT_FEATURES(
        10,
        "ARCore TrackingFailureReason: INSUFFICIENT_FEATURES",
        LogLevel.WARNING
    ),
    TRACKING_AGAIN(11, "ARCore TrackingState is TRACKING.", LogLevel.INFO),
    // 12 not used
    DEVICE_POSITION_SLIDING(13, "Device position is sliding in an unnatural manner.", LogLevel.INFO),
    WRONG_ORIENTATION_FOR_TOO_LONG(14, "The device was in the wrong orientation for too long.", LogLevel.INFO),
    ERROR_SHUTDOWN(15, "Error shutdown.", LogLevel.INFO),
    
    /**
     * Pairs with WRONG_ORIENTATION (17) and CORRECT_ORIENTATION (0), which report the device
     * leaving and returning to the expected orientation.
     */
    CORRECT_ORIENTATION_REQUIRED_TO_START(
        16,
        "Device needs to be in correct orientation in order to start recording.",
        LogLevel.INFO
    ),
    WRONG_ORIENTATION(17, "Device is in the wrong orientation.", LogLevel.WARNING),
    PLAYING_WARNING_SOUND(18, "Playing warning sound.", LogLevel.INFO),
    CLOSE_BUTTON_PRESS_CONFIRMED(
        19,
        "Close button press confirmed. You can now finish your scanning Activity.",
        LogLevel.INFO
    ),
    // 20 not used
    TILTING_TOO_FAR_DOWN(21, "Tilting too far down.", LogLevel.WARNING),
    TILTING_TOO_FAR_UP(22, "Tilting too far up.", LogLevel.WARNING),
    TILT_ANGLE_OPTIMAL(23, "Tilt angle optimal.", LogLevel.INFO),
    TRACKING_PAUSED(24, "ARCore TrackingState is PAUSED.", LogLevel.WARNING),
    /**
     * The two sideways warnings (25, 26) name the turn direction shown, and NOT_SIDEWAYS_ANYMORE
     * (27) is the matching INFO event.
     */
    SIDEWAYS_LEFT(25, "Walking sideways. Displaying turn left warning.", LogLevel.WARNING),
    SIDEWAYS_RIGHT(26, "Walking sideways. Displaying turn right warning.", LogLevel.WARNING),
    NOT_SIDEWAYS_ANYMORE(27, "Not walking sideways anymore.", LogLevel.INFO),
    NOT_ABLE_TO_START_TRACKING(28, "ARCore was unable to start tracking during the first five seconds.", LogLevel.INFO),
    
    /**
     * Codes 51–56 are logged at ERROR; when StatusUpdate is given an exception, the stack trace is
     * appended to this message after ": ".
     */
    ZIPPING_ERROR(51, "Zipping failed due to an error", LogLevel.ERROR),
    OPEN_GL_THREAD_ERROR(52, "Exception on the OpenGL thread", LogLevel.ERROR),
    ASSET_READ_ERROR(53, "Failed to read an asset file", LogLevel.ERROR),
    WRITE_AR_DATA_ERROR(54, "Failed to write AR data file", LogLevel.ERROR),
    // 55 and 60-63 not used
    WRITE_CONFIG_ERROR(56, "Failed to write config file", LogLevel.ERROR),
    FRAME_PROCESSING_ERROR(65, "Frame processing error", LogLevel.ERROR),
    INCORRECT_POSITION_VALUES(66, "Unable to get correct values for the device's position.", LogLevel.INFO),
    LOCATION_SERVICES_OFF(67, "Location Services are off.", LogLevel.INFO),
    LOCATION_SERVICES_STILL_OFF(
        68,
        "Not able to get true north because Location Services were still off once recording was started.",
        LogLevel.INFO
    ),
    TRUE_NORTH_LOW_ACCURACY(
        69,
        "Sensor is reporting true north data with low or unreliable accuracy. Not saving these true north values.",
        LogLevel.INFO
    ),
    /**
     * Thermal codes 70–76 rise with severity from nominal to shutdown; the first three are INFO
     * and severe and above are WARNING.
     */
    THERMAL_NOMINAL(70, "Thermal state nominal", LogLevel.INFO),
    THERMAL_LIGHT(71, "Thermal state light", LogLevel.INFO),
    THERMAL_MODERATE(72, "Thermal state moderate", LogLevel.INFO),
    THERMAL_SEVERE(73, "Thermal state severe", LogLevel.WARNING),
    THERMAL_CRITICAL(74, "Thermal state critical", LogLevel.WARNING),
    THERMAL_EMERGENCY(75, "Thermal state emergency", LogLevel.WARNING),
    THERMAL_SHUTDOWN(76, "Thermal state shutdown", LogLevel.WARNING),
    // 77 and 78 not used
    OUT_OF_STORAGE(79, "Device ran out of storage space.", LogLevel.INFO),
    
    /**
     * TOO_CLOSE (85) and SCAN_RANGE_NORMAL (88) are the show and hide events for the proximity
     * warning, as TOO_FAST_ROTATIONS (87) and NOT_MOVING_TOO_FAST_ANYMORE (89) are for fast
     * movement.
     */
    TOO_CLOSE(85, "Scanning too close. Showing proximity warning.", LogLevel.INFO),
    // 86 not used
    TOO_FAST_ROTATIONS(87, "Too fast rotations. Showing fast movement warning.", LogLevel.INFO),
    SCAN_RANGE_NORMAL(88, "Scan range normal. Hiding proximity warning.", LogLevel.INFO),
    NOT_MOVING_TOO_FAST_ANYMORE(89, "Not moving too fast anymore.", LogLevel.INFO),
    
    // IO Errors
    WRITE_SCAN_LOG_ERROR(90, "Failed to write scan log file", LogLevel.ERROR),
    WRITE_FEEDBACK_ERROR(91, "Failed to write feedback file", LogLevel.ERROR),
    
    // Sensor related
    NO_GYROSCOPE(92, "Gyroscope sensor not available. Not able to detect fast movements.", LogLevel.INFO),
    
    // Depth processing
    DEPTH_DATA_ERROR(93, "Error in depth data processing", LogLevel.ERROR),
    ROTATION_VECTOR_NOT_SUPPORTED(94, "Rotation vector sensor is not supported. Using accelerometer and magnetometer instead.", LogLevel.INFO),
    
    // STARTING 100 // MISC
    SESSION_INITIALIZING(100, "ARCore session is initializing", LogLevel.INFO),
    SESSION_INITIALIZED(101, "ARCore session is initialized", LogLevel.INFO),
    NOT_INITIALIZED_YET(
        102,
        "ARCore session has to be initialized first in order to start recording.",
        LogLevel.INFO
    ),
    NOT_INITIALIZED_VARIABLES(103, "Not initialized", LogLevel.ERROR),
    // 104 not used
    SESSION_CREATION_FATAL_ERROR(105, "Unable to create ARCore session", LogLevel.ERROR),
    NOT_COMPATIBLE_WITH_ARCORE(106, "Device is not compatible with ARCore", LogLevel.ERROR),
    DEVICE_IS_TOO_HOT_TO_START_SCANNING(107, "Device is too hot to start scanning.", LogLevel.ERROR),
    // 108 and 110-112 not used
    WRITE_PHOTO_LOG_ERROR(113, "Failed to write photo log file", LogLevel.ERROR),
    // 114, and 115 not used
    DEVICE_POSITION_JUMPED(116, "Device position jumped in an unnatural manner.", LogLevel.INFO),
    // 117, 118 and 119 not used
    CAMERA_NOT_GRANTED(120, "CAMERA permission is not granted.", LogLevel.INFO),
    LAUNCHING_APP_SETTINGS_CAMERA(
        121,
        "Launching application settings to grant CAMERA permission.",
        LogLevel.INFO
    ),
    REQUESTING_CAMERA(
        122,
        "Requesting CAMERA permission.",
        LogLevel.INFO
    ),
    CAMERA_GRANTED(
        123,
        "User granted CAMERA permission.",
        LogLevel.INFO
    ),
    CAMERA_DENIED(
        124,
        "User denied CAMERA permission.",
        LogLevel.INFO
    ),
    
    // Encoder
    ENCODING_ERROR(140, "Error in video encoding", LogLevel.ERROR),
    ENCODER_ERROR_STARTING(141, "Failed to initialize the encoder", LogLevel.ERROR),
    ENCODER_TIMEOUT_ERROR(142, "Encoding timed out due to frame mismatch", LogLevel.ERROR)
}
