// Stands in for the core shopping SDK (and its server), which no registry serves: loyalty linking.
package com.evvalor.skipshopper.SkipSDK.viewmodel.rewards

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvalor.skipshopper.SkipSDK.SkipSDKSettings
import com.evvalor.skipshopper.SkipSDK.helpers.network.SkipServer
import kotlinx.coroutines.launch
import model.SkipSDKLoyaltyInfo

class LoyaltyViewModel : ViewModel() {
    /** Links the config's loyalty member id to the retailer (on the main thread; callers may be elsewhere). */
    fun linkLoyalty(retailerId: Int) {
        viewModelScope.launch {
            val memberId = (SkipSDKSettings.getConfig().loyalty as? SkipSDKLoyaltyInfo.memberId)?.id ?: return@launch
            SkipServer.linkLoyalty(retailerId, memberId)
        }
    }
}
