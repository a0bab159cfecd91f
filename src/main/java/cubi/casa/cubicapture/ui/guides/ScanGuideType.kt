/*
 * Names the kinds of scan guide, each tied to the drawable used as its background.
 */
package cubi.casa.cubicapture.ui.guides

import cubi.casa.cubicapture.R

enum class ScanGuideType(val backgroundResId: Int) {
    WARNING(R.drawable.cc_guide_warning_background),
    INFO(R.drawable.cc_guide_info_background),
    FULLSCREEN_WARNING(R.drawable.cc_guide_fullscreen_warning_background),
}
