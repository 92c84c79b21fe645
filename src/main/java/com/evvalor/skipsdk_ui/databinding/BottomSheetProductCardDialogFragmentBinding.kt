// Written by hand in the shape view binding generates from res/layout/bottom_sheet_product_card_dialog_fragment.xml (no Gradle here):
// root and only the views the code uses.
package com.evvalor.skipsdk_ui.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.motion.widget.MotionLayout
import com.evvalor.skipsdk_ui.R
import com.evvalor.skipsdk_ui.common.LoaderSkip

/**
 * Holds the product card layout's root and the views the card code reads, each looked up once when
 * the binding is made.
 */
class BottomSheetProductCardDialogFragmentBinding private constructor(val root: FrameLayout) {
    /**
     * Each declared type is what the layout's view with that id must be, or a subclass of it;
     * MotionLayout here needs ConstraintLayout's motion library.
     */
    val confirmButtonMotionLayout: MotionLayout = root.findViewById(R.id.confirmButtonMotionLayout)
    val itemPriceText: TextView = root.findViewById(R.id.itemPriceText)
    val priceReviewRequestedText: TextView = root.findViewById(R.id.priceReviewRequestedText)
    /**
     * The shared LoaderSkip: it starts gone and, once shown, takes the touches meant for the card
     * beneath it.
     */
    val loader: LoaderSkip = root.findViewById(R.id.loader)
    val outOfStockPreferenceLayout: LinearLayout = root.findViewById(R.id.outOfStockPreferenceLayout)
    val ifUnavailableChoice: TextView = root.findViewById(R.id.ifUnavailableChoice)
    /**
     * Declared as TextView, so the view with this id must be a TextView or a subclass of it.
     */
    val idRequiredLayout: TextView = root.findViewById(R.id.idRequiredLayout)
    val cancelDeletionButton: Button = root.findViewById(R.id.cancelDeletionButton)
    val removeProductLayout: LinearLayout = root.findViewById(R.id.removeProductLayout)
    val removeButton: Button = root.findViewById(R.id.removeButton)
    val quantityText: TextView = root.findViewById(R.id.quantityText)
    val reweighItemLayout: LinearLayout = root.findViewById(R.id.reweighItemLayout)
    val reweighItemText: TextView = root.findViewById(R.id.reweighItemText)
    val perPoundText: TextView = root.findViewById(R.id.perPoundText)
    val itemDescriptionText: TextView = root.findViewById(R.id.itemDescriptionText)
    /**
     * Also a TextView field; a Button in the layout would satisfy it, since Button extends
     * TextView.
     */
    val confirmButton: TextView = root.findViewById(R.id.confirmButton)
    val productNotesLayout: LinearLayout = root.findViewById(R.id.productNotesLayout)
    val individualItemPrice: TextView = root.findViewById(R.id.individualItemPrice)
    /**
     * A Space only reserves room and draws nothing.
     */
    val quantityMiddleSpace: Space = root.findViewById(R.id.quantityMiddleSpace)
    val notesText: EditText = root.findViewById(R.id.notesText)
    /**
     * AppCompat's switch, so the layout must use SwitchCompat rather than the platform Switch.
     */
    val noNoteSwitch: SwitchCompat = root.findViewById(R.id.noNoteSwitch)
    val howShouldWeMakeItText: TextView = root.findViewById(R.id.howShouldWeMakeItText)
    val removeButtonNotes: Button = root.findViewById(R.id.removeButtonNotes)
    val quantityLayout: LinearLayout = root.findViewById(R.id.quantityLayout)
    /**
     * Typed as a plain View, so any view class fits this id.
     */
    val buttonBackgroundAdding: View = root.findViewById(R.id.buttonBackgroundAdding)
    val reweighButton: Button = root.findViewById(R.id.reweighButton)
    val cancelReweighButton: Button = root.findViewById(R.id.cancelReweighButton)
    val productModifierLayout: LinearLayout = root.findViewById(R.id.productModifierLayout)
    val productModifierText: TextView = root.findViewById(R.id.productModifierText)
    val dropDownArrow: ImageView = root.findViewById(R.id.dropDownArrow)
    val tripleDots: ImageView = root.findViewById(R.id.tripleDots)
    /**
     * The two quantity buttons are ImageButtons: clickable images with no text.
     */
    val quantityRightButton: ImageButton = root.findViewById(R.id.quantityRightButton)
    val quantityLeftButton: ImageButton = root.findViewById(R.id.quantityLeftButton)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BottomSheetProductCardDialogFragmentBinding {
            // Inflated with attachToRoot false so inflate returns the FrameLayout root itself, not
            // the parent.
            val root = inflater.inflate(R.layout.bottom_sheet_product_card_dialog_fragment, parent, false) as FrameLayout
            // The caller's flag decides whether the root is attached; a null parent leaves it
            // detached.
            if (attachToParent) parent?.addView(root)
            return BottomSheetProductCardDialogFragmentBinding(root)
        }
    }
}
