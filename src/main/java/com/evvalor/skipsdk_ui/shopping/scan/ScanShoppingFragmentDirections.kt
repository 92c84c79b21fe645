// Written by hand in the shape the Safe Args Kotlin plugin generates from skip_nav_graph (no Gradle here).
package com.evvalor.skipsdk_ui.shopping.scan

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.evvalor.skipsdk_ui.R
import model.SkipCartItem

/**
 * The private constructor leaves the companion factories as the only way to build these
 * directions.
 */
class ScanShoppingFragmentDirections private constructor() {
    /**
     * Opens the product card for one item. The keys match ProductCardBottomSheetArgs.fromBundle,
     * which requires "product" and falls back to false and null for the other two.
     */
    private data class ShowProductCard(
        val product: SkipCartItem,
        val edit: Boolean = false,
        val modifierProducts: Array<SkipCartItem>? = null
    ) : NavDirections {
        override fun getActionId(): Int = R.id.showProductCard

        override fun getArguments(): Bundle = Bundle().apply {
            putParcelable("product", product)
            putBoolean("edit", edit)
            // A null modifier list is still written under its key, and fromBundle reads it back as
            // null.
            putParcelableArray("modifierProducts", modifierProducts)
        }
    }

    /**
     * Same keys as the weigh-queue action on the product card, but it uses its own action id.
     */
    private data class ShowWeighQueue(
        val items: Array<SkipCartItem>,
        val edit: Boolean = false
    ) : NavDirections {
        override fun getActionId(): Int = R.id.showWeighQueue

        override fun getArguments(): Bundle = Bundle().apply {
            putParcelableArray("items", items)
            putBoolean("edit", edit)
        }
    }

    companion object {
        /**
         * Only product is required. Editing an item passes edit = true, as the tests do when they
         * navigate with a bundle holding "edit" set to true.
         */
        fun showProductCard(
            product: SkipCartItem,
            edit: Boolean = false,
            modifierProducts: Array<SkipCartItem>? = null
        ): NavDirections = ShowProductCard(product, edit, modifierProducts)

        fun showWeighQueue(items: Array<SkipCartItem>, edit: Boolean = false): NavDirections =
            ShowWeighQueue(items, edit)

        /**
         * These three screens open with no arguments.
         */
        fun showShoppingListPickSheet(): NavDirections = ActionOnlyNavDirections(R.id.showShoppingListPickSheet)

        fun showAisleLocationsBottomSheet(): NavDirections =
            ActionOnlyNavDirections(R.id.showAisleLocationsBottomSheet)

        fun showNearbyStoresDropdown(): NavDirections = ActionOnlyNavDirections(R.id.showNearbyStoresDropdown)
    }
}
