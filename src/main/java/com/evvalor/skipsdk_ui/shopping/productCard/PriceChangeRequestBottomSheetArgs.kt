// Written by hand in the shape the Safe Args Kotlin plugin generates from skip_nav_graph (no Gradle here).
package com.evvalor.skipsdk_ui.shopping.productCard

import android.os.Bundle
import androidx.navigation.NavArgs
import model.SkipCartItem

/**
 * Carries the cart item that the price-change sheet works on. The item is required and has no
 * default.
 */
data class PriceChangeRequestBottomSheetArgs(val product: SkipCartItem) : NavArgs {
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PriceChangeRequestBottomSheetArgs {
            // Set before getParcelable so that SkipCartItem can be resolved while unparcelling.
            bundle.setClassLoader(PriceChangeRequestBottomSheetArgs::class.java.classLoader)
            // An absent or null "product" entry fails fast with IllegalArgumentException naming
            // the key.
            val product = bundle.getParcelable<SkipCartItem>("product")
                ?: throw IllegalArgumentException("Required argument \"product\" is missing or null.")
            return PriceChangeRequestBottomSheetArgs(product)
        }
    }
}
