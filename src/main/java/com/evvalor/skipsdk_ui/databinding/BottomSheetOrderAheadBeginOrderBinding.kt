// Written by hand in the shape view binding generates from res/layout/bottom_sheet_order_ahead_begin_order.xml (no Gradle here):
// root and only the views the code uses.
package com.evvalor.skipsdk_ui.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.evvalor.skipsdk_ui.R

/**
 * Looks up its three views once, when the binding is made, so later uses are plain field reads.
 */
class BottomSheetOrderAheadBeginOrderBinding private constructor(val root: FrameLayout) {
    val orderAheadNoPickupOptionsLayout: LinearLayout = root.findViewById(R.id.orderAheadNoPickupOptionsLayout)
    val noPickupOptionsNextAvailableTime: TextView = root.findViewById(R.id.noPickupOptionsNextAvailableTime)
    val noPickupOptionsOkayButton: Button = root.findViewById(R.id.noPickupOptionsOkayButton)

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): BottomSheetOrderAheadBeginOrderBinding {
            // Inflated unattached and added by hand, so the returned view is always the layout's
            // root; that root must be a FrameLayout or the cast throws.
            val root = inflater.inflate(R.layout.bottom_sheet_order_ahead_begin_order, parent, false) as FrameLayout
            // With attachToParent set but a null parent, the root stays unattached.
            if (attachToParent) parent?.addView(root)
            return BottomSheetOrderAheadBeginOrderBinding(root)
        }
    }
}
