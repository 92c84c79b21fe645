// Stands in for the core shopping SDK (and its server), which no registry serves: a store's aisles.
package com.evvalor.skipshopper.SkipSDK.viewmodel.shopping.aisles

import androidx.lifecycle.ViewModel
import com.evvalor.skipshopper.SkipSDK.helpers.network.Resource
import com.evvalor.skipshopper.SkipSDK.helpers.network.SkipServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import model.SkipAisle

class AisleLocationViewModel : ViewModel() {
    private val aisleState = MutableStateFlow<Resource<List<SkipAisle>>>(Resource.uninitialized())
    val aisles: StateFlow<Resource<List<SkipAisle>>> = aisleState

    fun loadAisleLocationsForStore(storeId: Int) {
        aisleState.value = Resource.loading()
        aisleState.value = SkipServer.aisles(storeId)?.let { Resource.success(it) } ?: Resource.error("Store $storeId was not found", 404)
    }
}
