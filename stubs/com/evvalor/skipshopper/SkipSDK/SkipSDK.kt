// Stands in for the core shopping SDK (and its server), which no registry serves: the signed-in shopper and the current trip.
package com.evvalor.skipshopper.SkipSDK

import com.evvalor.skipshopper.SkipSDK.helpers.network.SkipServer
import com.evvalor.skipshopper.SkipSDK.location.LatLngSkip
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import model.OrderAheadRequestBody
import model.ShoppingTripData
import model.ShoppingTripType
import model.SkipCart
import model.SkipSDKUser
import model.SkipShopper

object SkipSDK {
    private val shopperState = MutableStateFlow<SkipShopper?>(null)
    val shopper: StateFlow<SkipShopper?> = shopperState
    fun getShopper(): SkipShopper? = shopperState.value

    private val trip = MutableStateFlow<ShoppingTripData?>(null)
    val shoppingTripData: StateFlow<ShoppingTripData?> = trip
    val currentCart: SkipCart? get() = trip.value?.cart

    /** The device's last known location (set by LocationTrackerSkip). */
    internal var lastLocation: LatLngSkip? = null

    /** Signs the launch's user in (a plain stand-in: no password, no token). */
    fun signIn(user: SkipSDKUser) {
        shopperState.value = SkipServer.signIn(user)
    }

    fun signOut() {
        shopperState.value = null
        trip.value = null
    }

    internal val shopperId: Int get() = shopperState.value?.id ?: 0

    internal fun shopperChanged(shopper: SkipShopper) {
        SkipServer.saveShopper(shopper)
        shopperState.value = shopper
    }

    /** Starts (or resumes) the shopper's cart at the store; it becomes the current trip. */
    internal fun startCart(storeId: Int, type: ShoppingTripType, body: OrderAheadRequestBody?): SkipCart =
        SkipServer.startCart(shopperId, storeId, type, body).also { trip.value = ShoppingTripData(it) }

    internal fun saveCart(cart: SkipCart) {
        SkipServer.saveCart(shopperId, cart)
        trip.value = ShoppingTripData(cart)
    }
}
