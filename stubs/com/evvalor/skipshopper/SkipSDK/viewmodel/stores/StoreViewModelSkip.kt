// Stands in for the core shopping SDK (and its server), which no registry serves: stores near the shopper.
package com.evvalor.skipshopper.SkipSDK.viewmodel.stores

import androidx.lifecycle.ViewModel
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.helpers.network.Resource
import com.evvalor.skipshopper.SkipSDK.helpers.network.ResourceStatus
import com.evvalor.skipshopper.SkipSDK.helpers.network.SkipServer
import com.evvalor.skipshopper.SkipSDK.location.LatLngSkip
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import model.SkipStore
import model.StoresResponse

class StoreViewModelSkip : ViewModel() {
    private val storesState = MutableStateFlow<Resource<StoresResponse>>(Resource.uninitialized())
    val stores: StateFlow<Resource<StoresResponse>> = storesState

    private var mapCentre: LatLngSkip? = null
    private var listedFrom: LatLngSkip? = null

    private val selection = MutableSharedFlow<SkipStore?>(extraBufferCapacity = 1)
    /** null first (nothing picked), then each store picked. */
    val selectedStore: Flow<SkipStore?> = selection.onStart { emit(null) }

    private fun origin() = mapCentre ?: SkipSDK.lastLocation

    fun getStore(storeId: Int): Flow<Resource<SkipStore>> = flow {
        emit(Resource.loading())
        val store = SkipServer.store(storeId)
        emit(if (store == null) Resource.error("Store $storeId was not found", 404)
             else Resource.success(origin()?.let { store.copy(calculatedDistance = SkipServer.milesBetween(it, store)) } ?: store))
    }

    /** Lists the stores nearest first from the map centre (after userMovedMap) or the last location; skipped when that is unchanged unless [forceRefresh]. */
    fun getNearbyStores(forceRefresh: Boolean = false) {
        val from = origin()
        if (!forceRefresh && storesState.value.status == ResourceStatus.SUCCESS && from == listedFrom) return
        listedFrom = from
        storesState.value = Resource.loading(storesState.value.data)
        storesState.value = Resource.success(StoresResponse(SkipServer.nearbyStores(from)))
    }

    fun selectStore(store: SkipStore) {
        selection.tryEmit(store)
    }

    fun userMovedMap(center: LatLngSkip) {
        mapCentre = center
        getNearbyStores()
    }
}
