// Stand-in for the core shopping SDK's model package (no registry serves it): the launch configuration.
package model

import com.evvalor.skipshopper.SkipSDK.helpers.SkipSDKCallbacks

sealed class SkipSDKLaunchType {
    class retailer(val ids: List<Int>) : SkipSDKLaunchType()
    class store(val storeId: Int, val retailerID: Int, val shoppingTripType: SkipSDKShoppingTripType) : SkipSDKLaunchType()
    class closestStoreForRetailer(val retailerId: Int) : SkipSDKLaunchType()
    object allSkip : SkipSDKLaunchType()
}

sealed class SkipSDKLoyaltyInfo {
    class memberId(val id: String) : SkipSDKLoyaltyInfo()
}

data class SkipIntroFeature(val title: String, val description: String)

sealed class SkipIntroType {
    class custom(val title: String, val features: List<SkipIntroFeature>, val description: String) : SkipIntroType()
}

data class SkipSDKUser(val firstName: String, val lastName: String, val email: String, val phoneNumber: String)

data class SkipSDKShopperCustomField(val name: String, val value: String)

class SkipSDKConfig(
    val launchType: SkipSDKLaunchType,
    val introType: SkipIntroType,
    val user: SkipSDKUser,
    val walletType: SkipSDKWalletType,
    val customFields: List<SkipSDKShopperCustomField>,
    val loyalty: SkipSDKLoyaltyInfo?,
    val shopperType: SkipSDKShopperType,
    val environment: SkipSDKEnvironment,
    val callbacks: SkipSDKCallbacks
)
