// Stands in for the core shopping SDK (and its server), which no registry serves: editing the shopper's profile.
package com.evvalor.skipshopper.SkipSDK.viewmodel.profile

import androidx.lifecycle.ViewModel
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.helpers.network.Resource
import com.evvalor.skipshopper.SkipSDK.helpers.network.events
import kotlinx.coroutines.flow.Flow
import model.SkipShopper
import model.UpdateShopperProfileRequestBody

class ProfileViewModel : ViewModel() {
    private val status = events<Resource<SkipShopper>>()
    val shopperUpdateStatus: Flow<Resource<SkipShopper>> = status

    /** Changes the names (and the photo, given as Base64) of the signed-in shopper; SkipSDK.shopper emits him. */
    fun updateShopperAccount(body: UpdateShopperProfileRequestBody) {
        status.tryEmit(Resource.loading())
        val shopper = SkipSDK.getShopper()
        status.tryEmit(
            when {
                shopper == null -> Resource.error("No shopper is signed in", 401)
                body.firstName.isBlank() || body.lastName.isBlank() -> Resource.error("First and last name are required", 400)
                else -> {
                    val updated = shopper.copy(
                        firstName = body.firstName.trim(),
                        lastName = body.lastName.trim(),
                        avatarUrl = body.avatar?.let { "data:image/png;base64,$it" } ?: shopper.avatarUrl
                    )
                    SkipSDK.shopperChanged(updated)
                    Resource.success(updated)
                }
            }
        )
    }
}
