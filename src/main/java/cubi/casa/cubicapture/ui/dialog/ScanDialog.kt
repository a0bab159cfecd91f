/*
 * Pairs each confirmation dialog kind with the string resources ScanDialogHelper shows as its
 * title and body text.
 */
package cubi.casa.cubicapture.ui.dialog

import cubi.casa.cubicapture.R

enum class ScanDialog(val titleResId: Int, val infoResId: Int) {
    CANCEL_SCAN_CONFIRMATION(R.string.cc_dialog_cancel_scan_title, R.string.cc_dialog_cancel_scan_info),
    FINISH_SCAN_CONFIRMATION(R.string.cc_dialog_finish_scan_title, R.string.cc_dialog_finish_scan_info),
}
