// Written by hand in the shape the Safe Args Kotlin plugin generates from skip_nav_graph (no Gradle here).
package com.evvalor.skipsdk_ui.map

import android.os.Bundle
import androidx.navigation.NavDirections
import com.evvalor.skipsdk_ui.R
import model.SkipStore

/**
 * Private constructor: directions are made only through the companion's showSelectedStoreDetails.
 */
class StoresMapFragmentSkipDirections private constructor() {
    /**
     * A data class, so directions for equal stores compare equal.
     */
    private data class ShowSelectedStoreDetails(val store: SkipStore) : NavDirections {
        override fun getActionId(): Int = R.id.showSelectedStoreDetails

        /**
         * The key must match the argument name the destination reads, "store".
         */
        override fun getArguments(): Bundle = Bundle().apply { putParcelable("store", store) }
    }

    companion object {
        fun showSelectedStoreDetails(store: SkipStore): NavDirections = ShowSelectedStoreDetails(store)
    }
}
