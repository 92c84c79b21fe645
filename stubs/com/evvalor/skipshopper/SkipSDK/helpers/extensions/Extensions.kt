// Stands in for the core shopping SDK (and its server), which no registry serves: helpers computed from the models.
package com.evvalor.skipshopper.SkipSDK.helpers.extensions

import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.helpers.network.SkipServer
import model.PriceCheckRequest
import model.ShoppingTripType
import model.SkipCart
import model.SkipCartItem
import model.SkipCartItemType
import model.SkipRetailer
import model.SkipStore

// Both forms are called (SkipSDKActivity reads the property; other screens call the function).
@get:JvmName("isOrderAheadCartProperty")
val SkipCart.isOrderAheadCart: Boolean get() = shoppingTripType == ShoppingTripType.ORDER_AHEAD

fun SkipCart?.isOrderAheadCart(): Boolean = this?.shoppingTripType == ShoppingTripType.ORDER_AHEAD

/** The price-change request recorded for this item in the cart, if any. */
fun maybeGetPriceCheckRequest(item: SkipCartItem, cart: SkipCart?): PriceCheckRequest? =
    cart?.priceCheckRequests?.firstOrNull { it.completeItemCode == item.completeItemCode }

fun SkipCartItem.requiresNotes(): Boolean = notesRequired

/** Weighted items saved without a weight (quantity 0). */
fun itemsNeedingWeighed(cart: SkipCart?): List<SkipCartItem> =
    cart?.items.orEmpty().filter { it.type == SkipCartItemType.WEIGHTED && (it.quantity.toDoubleOrNull() ?: 0.0) == 0.0 }

/** Miles within which the shopper counts as in the store. */
private const val IN_STORE_MILES = 0.1

/** True when the store allows Scan & Go and the last known location is in the store. */
fun SkipStore.inStoreForScanAndGo(): Boolean {
    val here = SkipSDK.lastLocation ?: return false
    return scanAndGoAllowed && latitude != null && longitude != null && SkipServer.milesBetween(here, this) <= IN_STORE_MILES
}

val SkipStore.retailer: SkipRetailer? get() = SkipServer.retailer(retailerId)
