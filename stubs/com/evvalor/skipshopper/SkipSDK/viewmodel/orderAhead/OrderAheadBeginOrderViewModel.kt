// Stands in for the core shopping SDK (and its server), which no registry serves: choosing how to pick up an order.
package com.evvalor.skipshopper.SkipSDK.viewmodel.orderAhead

import androidx.lifecycle.ViewModel
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.helpers.network.SkipServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import model.OrderAheadRequestBody
import model.OrderAheadVehicle
import model.SkipOrderType
import model.SkipStore
import model.SkipStoreOrderType

class OrderAheadBeginOrderViewModel : ViewModel() {
    enum class OrderAheadBeginningStep { ChoosePickupMethod, ChooseYourVehicle, ReadyToGo }

    // Per order type: "" = open now, else the time it opens.
    private val curbside = MutableStateFlow("")
    private val carryOut = MutableStateFlow("")
    private val driveThru = MutableStateFlow("")
    private val nextPickup = MutableStateFlow("")
    val curbsideAvailableTime: StateFlow<String> = curbside
    val carryOutAvailableTime: StateFlow<String> = carryOut
    val driveThruAvailableTime: StateFlow<String> = driveThru
    /** "" while some pickup option is open, else when the first one opens. */
    val pickupNextAvailableTime: StateFlow<String> = nextPickup

    private val vehicles = MutableStateFlow<List<OrderAheadVehicle>>(emptyList())
    val orderAheadVehicles: StateFlow<List<OrderAheadVehicle>> = vehicles

    private val step = MutableStateFlow(OrderAheadBeginningStep.ChoosePickupMethod)
    val beginOrderAheadStep: StateFlow<OrderAheadBeginningStep> = step

    var selectedOrderAheadType: SkipOrderType? = null
        private set
    var selectedVehicle: OrderAheadVehicle? = null
        private set

    /** The request once the choice is complete (a vehicle for curbside and drive-thru), else null. */
    val orderAheadRequestBody: OrderAheadRequestBody?
        get() {
            val type = selectedOrderAheadType ?: return null
            if (type == SkipOrderType.PICKUP) return OrderAheadRequestBody(type, null)
            return selectedVehicle?.let { OrderAheadRequestBody(type, it.id) }
        }

    fun initializeOrderAheadAvailableHours(store: SkipStore) {
        val current = SkipServer.store(store.id) ?: store
        curbside.value = SkipServer.availableAt(current, SkipStoreOrderType.CURBSIDE)
        carryOut.value = SkipServer.availableAt(current, SkipStoreOrderType.PICKUP)
        driveThru.value = SkipServer.availableAt(current, SkipStoreOrderType.DRIVE_THRU)
        nextPickup.value = SkipServer.nextPickupTime(current)
        vehicles.value = if (SkipSDK.getShopper() != null) SkipServer.vehicles else emptyList()
    }

    fun orderAheadTypeSelected(type: SkipOrderType) {
        selectedOrderAheadType = type
        step.value = if (type == SkipOrderType.PICKUP) OrderAheadBeginningStep.ReadyToGo else OrderAheadBeginningStep.ChooseYourVehicle
    }

    fun selectedVehicle(vehicle: OrderAheadVehicle) {
        selectedVehicle = vehicle
        step.value = OrderAheadBeginningStep.ReadyToGo
    }

    fun stepSelected(step: OrderAheadBeginningStep) {
        this.step.value = step
    }

    fun resetOrderAheadStatus() {
        selectedOrderAheadType = null
        selectedVehicle = null
        step.value = OrderAheadBeginningStep.ChoosePickupMethod
    }
}
