// Stands in for the core shopping SDK (and its server), which no registry serves: starting carts, scanning, payments.
package com.evvalor.skipshopper.SkipSDK.viewmodel.shopping

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.helpers.CommonFlow
import com.evvalor.skipshopper.SkipSDK.helpers.SkipSDKPaymentMethod
import com.evvalor.skipshopper.SkipSDK.helpers.network.Resource
import com.evvalor.skipshopper.SkipSDK.helpers.network.SkipServer
import com.evvalor.skipshopper.SkipSDK.helpers.network.events
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import model.BarcodeTypeSkip
import model.OrderAheadRequestBody
import model.PriceCheckRequest
import model.ShoppingTripType
import model.SkipCart
import model.SkipCartItem
import model.SkipOrderType
import model.SkipRetailer
import model.SkipSDKStartCartResponse
import model.SkipStore
import model.SkipStoreOrderType

class ShoppingViewModel : ViewModel() {
    private val cartStart = events<Resource<SkipSDKStartCartResponse>>()
    val startingCart = CommonFlow(cartStart, viewModelScope)

    private val orderTypeSet = events<Resource<SkipCart>>()
    val setOrderAheadRequestType: Flow<Resource<SkipCart>> = orderTypeSet

    private val tendering = events<Resource<SkipCart>>()
    val thirdPartyTendering: Flow<Resource<SkipCart>> = tendering

    private val priceRequest = events<Resource<PriceCheckRequest>>()
    val wrongPriceRequest: Flow<Resource<PriceCheckRequest>> = priceRequest

    private val vibrate = events<Boolean>()
    val vibrateForScan: Flow<Boolean> = vibrate

    private val item = MutableStateFlow<SkipCartItem?>(null)
    /** The item the last scan found, until resetCurrentItem(). */
    val currentItem: StateFlow<SkipCartItem?> = item

    private val payment = MutableStateFlow<SkipSDKPaymentMethod?>(null)
    val connectedPaymentMethod: StateFlow<SkipSDKPaymentMethod?> = payment

    private var scannerEnabled = true

    /** The store of the current trip. */
    val store: Flow<SkipStore> = SkipSDK.shoppingTripData.mapNotNull { it?.cart?.storeId }.distinctUntilChanged()
        .mapNotNull { SkipServer.store(it) }
    val retailer: Flow<SkipRetailer> = store.mapNotNull { SkipServer.retailer(it.retailerId) }
    val shouldShowShoppingListLayout: Flow<Boolean> = SkipSDK.shopper.map { it != null && SkipServer.shoppingLists.isNotEmpty() }

    fun canStartScanNGoCart(store: SkipStore): Boolean = SkipServer.store(store.id)?.scanAndGoAllowed == true

    fun startScanNGoCart(storeId: Int) {
        cartStart.tryEmit(Resource.loading())
        val store = SkipServer.store(storeId)
        cartStart.tryEmit(
            when {
                store == null -> Resource.error("Store $storeId was not found", 404)
                !store.scanAndGoAllowed -> Resource.error("Scan & Go is not available at this store", 403)
                else -> Resource.success(SkipSDKStartCartResponse(SkipSDK.startCart(storeId, ShoppingTripType.SCAN_N_GO, null)))
            }
        )
    }

    fun startOrderAheadCart(storeId: Int, body: OrderAheadRequestBody) {
        cartStart.tryEmit(Resource.loading())
        val store = SkipServer.store(storeId)
        val type = SkipStoreOrderType.valueOf(body.orderType.name)
        val opensAt = store?.let { SkipServer.availableAt(it, type) }.orEmpty()
        val problem = when {
            store == null -> "Store $storeId was not found"
            type !in store.orderTypes -> "This store does not offer ${type.name.lowercase(Locale.US)} orders"
            opensAt.isNotEmpty() -> "This order type opens at $opensAt"
            body.orderType != SkipOrderType.PICKUP && SkipServer.vehicles.none { it.id == body.vehicleId } -> "Choose a vehicle"
            else -> null
        }
        if (problem != null) {
            cartStart.tryEmit(Resource.error(problem, if (store == null) 404 else 400))
            return
        }
        orderTypeSet.tryEmit(Resource.loading())
        val cart = SkipSDK.startCart(storeId, ShoppingTripType.ORDER_AHEAD, body)
        orderTypeSet.tryEmit(Resource.success(cart))
        cartStart.tryEmit(Resource.success(SkipSDKStartCartResponse(cart)))
    }

    fun resetCurrentItem() {
        item.value = null
    }

    fun setScannerEnabled(enabled: Boolean = true) {
        scannerEnabled = enabled
    }

    /** Looks the barcode up in the catalogue of the current store's retailer; a find becomes the current item. */
    fun scanItem(code: String, type: BarcodeTypeSkip): Resource<SkipCartItem> {
        val cart = SkipSDK.currentCart ?: return Resource.error("There is no current cart", 400)
        if (!scannerEnabled || item.value != null) return Resource.error("The scanner is not ready", 409)
        if (type == BarcodeTypeSkip.UNKNOWN) return Resource.error("Barcode $code has an unsupported type", 400)
        val found = SkipServer.product(cart.storeId, code) ?: return Resource.error("Item $code was not found", 404)
        item.value = found
        vibrate.tryEmit(true)
        return Resource.success(found)
    }

    fun setThirdPartyCartToTendering() {
        tendering.tryEmit(Resource.loading())
        val cart = SkipSDK.currentCart
        if (cart == null) {
            tendering.tryEmit(Resource.error("There is no current cart", 400))
            return
        }
        val tenderingCart = cart.copy(status = "tendering")
        SkipSDK.saveCart(tenderingCart)
        tendering.tryEmit(Resource.success(tenderingCart))
    }

    fun unreadyCart() {
        SkipSDK.currentCart?.let { SkipSDK.saveCart(it.copy(status = "shopping")) }
    }

    fun loadConnectedPaymentMethod() {
        payment.value = if (SkipSDK.getShopper() != null) SkipServer.paymentMethod else null
    }

    /** Records the shelf price (and photo) the shopper reports for a cart item. */
    fun submitPriceChangeRequest(priceEntered: String, skuCode: String, imageString: String?) {
        priceRequest.tryEmit(Resource.loading())
        val cart = SkipSDK.currentCart
        val price = priceEntered.trim().removePrefix("$").toDoubleOrNull()
        priceRequest.tryEmit(
            when {
                cart == null -> Resource.error("There is no current cart", 400)
                price == null || price < 0 -> Resource.error("Enter the price shown on the shelf", 400)
                cart.items.none { it.completeItemCode == skuCode } -> Resource.error("Item $skuCode is not in the cart", 404)
                else -> {
                    val request = PriceCheckRequest(skuCode, String.format(Locale.US, "%.2f", price), imageString)
                    SkipSDK.saveCart(cart.copy(priceCheckRequests = cart.priceCheckRequests.filter { it.completeItemCode != skuCode } + request))
                    Resource.success(request)
                }
            }
        )
    }
}
