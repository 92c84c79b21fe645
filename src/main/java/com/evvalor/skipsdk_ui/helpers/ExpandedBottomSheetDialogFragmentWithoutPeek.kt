/*
 * Subclasses inherit a dialog whose behavior is adjusted right after the base class creates it.
 */
package com.evvalor.skipsdk_ui.helpers

import android.app.Dialog
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** A bottom sheet that opens fully expanded and, when dragged down, closes instead of stopping at a peek height. */
open class ExpandedBottomSheetDialogFragmentWithoutPeek : BottomSheetDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        (super.onCreateDialog(savedInstanceState) as BottomSheetDialog).apply {
            // With the collapsed state skipped, a drag down from expanded goes straight to hidden,
            // which dismisses the sheet.
            behavior.skipCollapsed = true
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
}
