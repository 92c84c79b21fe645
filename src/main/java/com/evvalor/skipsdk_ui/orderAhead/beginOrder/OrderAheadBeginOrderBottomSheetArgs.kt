// Written by hand in the shape the Safe Args Kotlin plugin generates from skip_nav_graph (no Gradle here).
package com.evvalor.skipsdk_ui.orderAhead.beginOrder

import android.os.Bundle
import androidx.navigation.NavArgs
import model.SkipStore

/**
 * Holds the store that the begin-order sheet opens for. The store has no default value.
 */
data class OrderAheadBeginOrderBottomSheetArgs(val store: SkipStore) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): OrderAheadBeginOrderBottomSheetArgs {
            // The class loader is set before reading, so that the Parcelable SkipStore class can
            // be found while the Bundle is unparcelled.
            bundle.setClassLoader(OrderAheadBeginOrderBottomSheetArgs::class.java.classLoader)
            // A missing or null "store" entry throws IllegalArgumentException. The sheet is never
            // built without a store.
            val store = bundle.getParcelable<SkipStore>("store")
                ?: throw IllegalArgumentException("Required argument \"store\" is missing or null.")
            return OrderAheadBeginOrderBottomSheetArgs(store)
        }
    }
}
