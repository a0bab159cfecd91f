/*
 * Catalogues each guide the capture screen can show. Each entry pairs a priority and display type
 * with its title and info texts, and optionally an icon, icon background, overlay, rotation,
 * warning sound and self-removal delay. NO_CAMERA_ACCESS is the only PRIORITY_1 entry, and the
 * three lost-tracking warnings are the only PRIORITY_2 ones. The two mutable fields live on enum
 * constants, which are single shared objects: a value set on one, such as LOW_STORAGE's minutes or
 * the permission action, stays for every later reader until replaced.
 */
package cubi.casa.cubicapture.ui.guides

import cubi.casa.cubicapture.R

/**
 * The guides shown to the user while scanning. ScanGuideHelper shows the active guide of the
 * highest priority: no camera access first, then lost tracking, which outranks every other
 * warning.
 */
enum class ScanGuide(
    val priority: ScanGuidePriority,
    val type: ScanGuideType,
    val titleResId: Int,
    val infoResId: Int,
    val iconResId: Int? = null,
    val iconBackgroundResId: Int? = null,
    val scanOverlayResId: Int? = null,
    val scanGuideRotation: ScanGuideRotation = ScanGuideRotation.ROTATION_0,
    val playWarningSound: Boolean = false,
    val removeAfterDelayMillis: Long? = null,
) {
    /**
     * This is the only FULLSCREEN_WARNING; its icon is a platform drawable, and its button runs
     * onButtonClick.
     */
    NO_CAMERA_ACCESS(
        ScanGuidePriority.PRIORITY_1, ScanGuideType.FULLSCREEN_WARNING,
        R.string.cc_guide_no_camera_access_title, R.string.cc_guide_no_camera_access_info,
        iconResId = android.R.drawable.ic_menu_camera
    ),
    /**
     * CCTrackingState.INITIALIZING carries this guide until the session first tracks.
     */
    INITIALIZING(
        ScanGuidePriority.PRIORITY_6, ScanGuideType.INFO,
        R.string.cc_guide_initializing_title, R.string.cc_guide_initializing_info,
        iconResId = R.drawable.cc_guide_icon_info
    ),
    /**
     * The lowest priority here, PRIORITY_7, so any other active guide replaces it.
     */
    START_SCANNING(
        ScanGuidePriority.PRIORITY_7, ScanGuideType.INFO,
        R.string.cc_guide_start_scanning_title, R.string.cc_guide_start_scanning_info,
        iconResId = R.drawable.cc_guide_icon_info
    ),
    /**
     * This and the next two warnings are the guides CCTrackingState carries for lost tracking.
     * They alone share PRIORITY_2, the warning overlay and the warning sound.
     */
    INSUFFICIENT_LIGHT(
        ScanGuidePriority.PRIORITY_2, ScanGuideType.WARNING,
        R.string.cc_guide_insufficient_light_title, R.string.cc_guide_insufficient_light_info,
        iconResId = R.drawable.cc_guide_icon_warning, scanOverlayResId = R.drawable.cc_overlay_warning,
        playWarningSound = true
    ),
    INSUFFICIENT_FEATURES(
        ScanGuidePriority.PRIORITY_2, ScanGuideType.WARNING,
        R.string.cc_guide_insufficient_features_title, R.string.cc_guide_insufficient_features_info,
        iconResId = R.drawable.cc_guide_icon_warning, scanOverlayResId = R.drawable.cc_overlay_warning,
        playWarningSound = true
    ),
    EXCESSIVE_MOTION(
        ScanGuidePriority.PRIORITY_2, ScanGuideType.WARNING,
        R.string.cc_guide_excessive_motion_title, R.string.cc_guide_excessive_motion_info,
        iconResId = R.drawable.cc_guide_icon_warning, scanOverlayResId = R.drawable.cc_overlay_warning,
        playWarningSound = true
    ),
    /**
     * The three rotate guides share title and info texts and differ only in scanGuideRotation.
     */
    ROTATE_YOUR_DEVICE_90(
        ScanGuidePriority.PRIORITY_3, ScanGuideType.WARNING,
        R.string.cc_guide_rotate_title, R.string.cc_guide_rotate_info,
        scanGuideRotation = ScanGuideRotation.ROTATION_90
    ),
    ROTATE_YOUR_DEVICE_180(
        ScanGuidePriority.PRIORITY_3, ScanGuideType.WARNING,
        R.string.cc_guide_rotate_title, R.string.cc_guide_rotate_info,
        scanGuideRotation = ScanGuideRotation.ROTATION_180
    ),
    ROTATE_YOUR_DEVICE_270(
        ScanGuidePriority.PRIORITY_3, ScanGuideType.WARNING,
        R.string.cc_guide_rotate_title, R.string.cc_guide_rotate_info,
        scanGuideRotation = ScanGuideRotation.ROTATION_270
    ),
    /**
     * TURN_LEFT and TURN_RIGHT differ in title but share one info text.
     */
    TURN_LEFT(
        ScanGuidePriority.PRIORITY_4, ScanGuideType.WARNING,
        R.string.cc_guide_turn_left_title, R.string.cc_guide_turn_info
    ),
    TURN_RIGHT(
        ScanGuidePriority.PRIORITY_4, ScanGuideType.WARNING,
        R.string.cc_guide_turn_right_title, R.string.cc_guide_turn_info
    ),
    /**
     * Like the other PRIORITY_4 warnings it has no icon, overlay or sound.
     */
    FAST_ROTATION(
        ScanGuidePriority.PRIORITY_4, ScanGuideType.WARNING,
        R.string.cc_guide_fast_rotation_title, R.string.cc_guide_fast_rotation_info
    ),
    PROXIMITY_CLOSE(
        ScanGuidePriority.PRIORITY_4, ScanGuideType.WARNING,
        R.string.cc_guide_proximity_close_title, R.string.cc_guide_proximity_close_info
    ),
    /**
     * RAISE and LOWER sit at PRIORITY_5, below the turning and proximity warnings.
     */
    RAISE_THE_DEVICE(
        ScanGuidePriority.PRIORITY_5, ScanGuideType.WARNING,
        R.string.cc_guide_raise_the_device_title, R.string.cc_guide_raise_the_device_info
    ),
    LOWER_THE_DEVICE(
        ScanGuidePriority.PRIORITY_5, ScanGuideType.WARNING,
        R.string.cc_guide_lower_the_device_title, R.string.cc_guide_lower_the_device_info
    ),
    /**
     * The only entry with removeAfterDelayMillis, so it disappears after 5000 ms. Its info text is
     * formatted with infoNumber.
     */
    LOW_STORAGE(
        ScanGuidePriority.PRIORITY_5, ScanGuideType.INFO,
        R.string.cc_guide_low_storage_title, R.string.cc_guide_low_storage_info,
        removeAfterDelayMillis = 5000L
    );

    /**
     * A number the info text is formatted with (LOW_STORAGE's minutes).
     */
    var infoNumber: Number? = null

    /**
     * What the full-screen guide's button does (NO_CAMERA_ACCESS's permission request).
     */
    var onButtonClick: (() -> Unit)? = null
}
