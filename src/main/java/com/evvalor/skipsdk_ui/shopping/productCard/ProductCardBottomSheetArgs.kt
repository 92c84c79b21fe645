// Written by hand in the shape the Safe Args Kotlin plugin generates from skip_nav_graph (no Gradle here).
package com.evvalor.skipsdk_ui.shopping.productCard

import android.os.Bundle
import androidx.navigation.NavArgs
import model.SkipCartItem

/**
 * Reads the same three keys that ScanShoppingFragmentDirections.showProductCard writes: "product",
 * "edit" and "modifierProducts".
 */
data class ProductCardBottomSheetArgs(
    val product: SkipCartItem,
    val edit: Boolean = false,
    val modifierProducts: Array<SkipCartItem>? = null
) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): ProductCardBottomSheetArgs {
            bundle.setClassLoader(ProductCardBottomSheetArgs::class.java.classLoader)
            val product = bundle.getParcelable<SkipCartItem>("product")
                ?: throw IllegalArgumentException("Required argument \"product\" is missing or null.")
            // A Bundle gives back Parcelable[] rather than Array<SkipCartItem>, so each element is
            // cast and copied into a typed array. A missing key stays null. An element of another
            // type throws ClassCastException.
            val modifierProducts = bundle.getParcelableArray("modifierProducts")
                ?.map { it as SkipCartItem }?.toTypedArray()
            // "edit" falls back to false when absent, matching the constructor default.
            return ProductCardBottomSheetArgs(product, bundle.getBoolean("edit", false), modifierProducts)
        }
    }
}
