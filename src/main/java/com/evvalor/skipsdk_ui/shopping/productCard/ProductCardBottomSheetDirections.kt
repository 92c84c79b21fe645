// Written by hand in the shape the Safe Args Kotlin plugin generates from skip_nav_graph (no Gradle here).
package com.evvalor.skipsdk_ui.shopping.productCard

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.evvalor.skipsdk_ui.R
import model.SkipCartItem

class ProductCardBottomSheetDirections private constructor() {
    /**
     * Sends a batch of items to the weigh queue under "items", with the flag under "edit".
     */
    private data class ShowWeighQueueFromProductCard(
        val items: Array<SkipCartItem>,
        val edit: Boolean = false
    ) : NavDirections {
        override fun getActionId(): Int = R.id.showWeighQueueFromProductCard

        /**
         * Each call builds a new Bundle from the current fields.
         */
        override fun getArguments(): Bundle = Bundle().apply {
            putParcelableArray("items", items)
            putBoolean("edit", edit)
        }
    }

    /**
     * Passes the modifier list under the "modifierProducts" key. This action has no other
     * argument.
     */
    private data class ShowProductCardModifierListFromProductCard(
        val modifierProducts: Array<SkipCartItem>
    ) : NavDirections {
        override fun getActionId(): Int = R.id.showProductCardModifierListFromProductCard

        override fun getArguments(): Bundle = Bundle().apply {
            putParcelableArray("modifierProducts", modifierProducts)
        }
    }

    /**
     * Sends one product, under the key "product", along the action to the additional-options
     * sheet.
     */
    private data class SkipMcoSdkUiActionProductcardbottomsheetToProductcardadditionaloptionsbottomsheet(
        val product: SkipCartItem
    ) : NavDirections {
        override fun getActionId(): Int =
            R.id.skip_mco_sdk_ui_action_productcardbottomsheet_to_productcardadditionaloptionsbottomsheet

        override fun getArguments(): Bundle = Bundle().apply { putParcelable("product", product) }
    }

    /**
     * Callers only see NavDirections. The concrete classes stay private and are built only here.
     */
    companion object {
        /**
         * This action carries no arguments.
         */
        fun showOutOfStockPreferenceBottomSheet(): NavDirections =
            ActionOnlyNavDirections(R.id.showOutOfStockPreferenceBottomSheet)

        /**
         * edit defaults to false, so callers adding new items can leave it out.
         */
        fun showWeighQueueFromProductCard(items: Array<SkipCartItem>, edit: Boolean = false): NavDirections =
            ShowWeighQueueFromProductCard(items, edit)

        /**
         * The modifier array is required here and is never null.
         */
        fun showProductCardModifierListFromProductCard(modifierProducts: Array<SkipCartItem>): NavDirections =
            ShowProductCardModifierListFromProductCard(modifierProducts)

        fun skipMcoSdkUiActionProductcardbottomsheetToProductcardadditionaloptionsbottomsheet(
            product: SkipCartItem
        ): NavDirections = SkipMcoSdkUiActionProductcardbottomsheetToProductcardadditionaloptionsbottomsheet(product)
    }
}
