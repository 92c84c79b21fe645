/*
 * Builds a one-button alert from the SkipError and the shouldExitSDK flag passed in as fragment
 * arguments.
 */
package com.evvalor.skipsdk_ui.common

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.evvalor.skipsdk_ui.SkipUISDK
import model.SkipError

/**
 * The showErrorAlert destination: the error's title, message and button text. With shouldExitSDK
 * the button leaves the SDK; otherwise it only closes the alert.
 */
class ErrorAlertDialogSkip : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Requires arguments that hold an "error" parcelable; without them this throws.
        val error = requireArguments().getParcelable<SkipError>("error")!!
        val shouldExitSDK = requireArguments().getBoolean("shouldExitSDK", false)
        return AlertDialog.Builder(requireContext())
            .setTitle(error.title)
            .setMessage(error.message)
            .setPositiveButton(error.buttonText) { _, _ ->
                if (shouldExitSDK) SkipUISDK.exitSkip(false)
            }
            .create()
    }
}
