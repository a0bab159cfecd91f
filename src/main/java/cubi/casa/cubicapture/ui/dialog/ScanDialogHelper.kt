/*
 * Builds a confirmation dialog in a custom layout from a ScanDialog entry's title and info text,
 * and wires its two buttons. The one stored dialog reference lets showDialog skip while a dialog
 * is up and lets dismissDialog close it.
 */
package cubi.casa.cubicapture.ui.dialog

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import cubi.casa.cubicapture.R
import cubi.casa.cubicapture.databinding.CcDialogLayoutBinding

object ScanDialogHelper {
    /**
     * Stays set after a button dismisses the dialog, so only the isShowing check decides whether a
     * new one may open.
     */
    private var scanDialog: AlertDialog? = null

    fun showDialog(context: Context, dialog: ScanDialog, onPositiveButtonClick: () -> Unit) {
        // The cast throws if context is not an Activity, and a finishing or destroyed activity
        // cannot host a dialog.
        val activity = context as Activity
        if (activity.isFinishing || activity.isDestroyed) {
            return
        }

        if (scanDialog?.isShowing == true) {
            return
        }

        val builder = AlertDialog.Builder(context)
        val view = LayoutInflater.from(context).inflate(R.layout.cc_dialog_layout, null)

        val binding = CcDialogLayoutBinding.bind(view)

        binding.titleTextView.text = context.getText(dialog.titleResId)
        binding.infoTextView.text = context.getText(dialog.infoResId)

        builder.setView(view)

        scanDialog = builder.show()
        scanDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        binding.negativeButton.setOnClickListener {
            scanDialog?.dismiss()
        }
        // Runs the callback before dismissing; the negative button only dismisses.
        binding.positiveButton.setOnClickListener {
            onPositiveButtonClick()
            scanDialog?.dismiss()
        }
    }

    /**
     * Dismisses the dialog that is up, so that it neither outlives its screen nor, still counted
     * as showing, keeps the next screen's dialogs from being shown.
     */
    fun dismissDialog() {
        scanDialog?.dismiss()
        scanDialog = null
    }
}
