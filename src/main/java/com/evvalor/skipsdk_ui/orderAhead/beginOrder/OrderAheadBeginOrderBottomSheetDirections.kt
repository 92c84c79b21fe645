// Written by hand in the shape the Safe Args Kotlin plugin generates from skip_nav_graph (no Gradle here).
package com.evvalor.skipsdk_ui.orderAhead.beginOrder

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.evvalor.skipsdk_ui.R

/**
 * The private constructor means callers only use the companion's factory.
 */
class OrderAheadBeginOrderBottomSheetDirections private constructor() {
    companion object {
        /**
         * The action carries no arguments, so the add-vehicle screen gets an empty argument
         * Bundle.
         */
        fun showAddNewVehicleScreen(): NavDirections = ActionOnlyNavDirections(R.id.showAddNewVehicleScreen)
    }
}
