// Stands in for the core shopping SDK (and its server), which no registry serves: the shopper's active carts.
package com.evvalor.skipshopper.SkipSDK.viewmodel.carts

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.helpers.network.Resource
import com.evvalor.skipshopper.SkipSDK.helpers.network.SkipServer
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.launchIn
import model.SkipCart

class ActiveCartsViewModel : ViewModel() {
    private val carts = MutableStateFlow<Resource<List<SkipCart>>>(Resource.uninitialized())
    val activeShoppingCarts: StateFlow<Resource<List<SkipCart>>> = carts
    private var socket: Job? = null

    /** Loads the shopper's carts (LOADING, then SUCCESS); activeShoppingCarts follows. */
    fun getActiveCarts(): Flow<Resource<List<SkipCart>>> = flow {
        emit(Resource.loading())
        emit(refresh())
    }

    /** From now on activeShoppingCarts follows every change of the shopper or his carts. */
    fun connectToShopperWebsocket() {
        if (socket == null) socket = combine(SkipSDK.shopper, SkipServer.cartsChanged) { _, _ -> refresh() }.launchIn(viewModelScope)
    }

    fun hasActiveCartForStore(storeId: Int): Boolean =
        SkipSDK.getShopper() != null && SkipServer.carts(SkipSDK.shopperId).any { it.storeId == storeId }

    private fun refresh(): Resource<List<SkipCart>> {
        val result = Resource.success(if (SkipSDK.getShopper() == null) emptyList() else SkipServer.carts(SkipSDK.shopperId))
        carts.value = result
        return result
    }
}
