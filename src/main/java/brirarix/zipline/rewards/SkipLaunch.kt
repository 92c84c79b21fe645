/*
 * Builds a Skip SDK launch configuration from shopper details and starts the Skip UI with it; a
 * separate function closes the UI and logs out. The launch path maps the two strings `methodType`
 * and `skipMode` to a trip type, an intro screen and an environment, then passes the caller's
 * callbacks to the SDK unchanged.
 */
package brirarix.zipline.rewards

import android.content.Context
import com.evvalor.skipsdk_ui.SkipUISDK
import com.evvalor.skipshopper.SkipSDK.helpers.SkipSDKCallbacks
import model.SkipSDKConfig
import model.SkipSDKUser

/**
 * The string checks below are exact and case-sensitive: only "scanAndGO" selects Scan & Go, and
 * only "Production" selects production. For example, "scanAndGo" gives order ahead, and
 * "production" gives sandbox.
 */
fun startSkipExperienceWithShopperDetails(
    ctx: Context,
    callbacks: SkipSDKCallbacks,
    firstName: String,
    lastName: String,
    mobileNum: String,
    email: String,
    storeId: Int,
    retailerId: Int,
    loyaltyId: String,
    programName: String,
    skipLaunchTitle: String,
    skipLaunchDescription: String,
    skipLaunchExplainer: String,
    methodType: String,
    appEnvironment: String,
    skipMode: String
) {
    // The email is passed before the mobile number, unlike in this function's parameter list.
    var skipSDKUser = SkipSDKUser(
        firstName,
        lastName,
        email,
        mobileNum
    )

    // The custom fields list is never filled, so the configuration carries an empty list.
    var customFieldsArray: ArrayList<model.SkipSDKShopperCustomField> = ArrayList<model.SkipSDKShopperCustomField>()
    // The loyalty ID is sent to the SDK as the member identifier.
    val skipSDKLoyaltyInfo: model.SkipSDKLoyaltyInfo = model.SkipSDKLoyaltyInfo.memberId(loyaltyId)

    // Scan & Go trips get the self-checkout intro, everything else is treated as order ahead
    val skipSDKConfig = SkipSDKConfig(
        model.SkipSDKLaunchType.store(storeId, retailerId, if(methodType=="scanAndGO") model.SkipSDKShoppingTripType.scan_and_go else model.SkipSDKShoppingTripType.order_ahead),
        if(methodType=="scanAndGO") model.SkipIntroType.custom("Mobile Checkout", listOf(model.SkipIntroFeature("Scan & Go", "Self Checkout in-store")), "You can now use the app to scan, pay, & skip the line!") else model.SkipIntroType.custom("Mobile Checkout", listOf(model.SkipIntroFeature("Mobile Ordering", "Curbside Pick-Up, Drive-Thru, To-Go Counter")), "You can now use the app to order & pay ahead of time!"),
        skipSDKUser,
        model.SkipSDKWalletType.skip_wallet,
        customFieldsArray,
        skipSDKLoyaltyInfo,
        model.SkipSDKShopperType.skip_shopper,
        if (skipMode=="Production") model.SkipSDKEnvironment.production else model.SkipSDKEnvironment.sandbox,
        callbacks
    )
    // Hands the completed configuration to the SDK, which opens the Skip experience in the given
    // context.
    SkipUISDK.launchSkip(ctx,skipSDKConfig);
}

fun logoutSkip() {
    // Exits the Skip UI first, then logs the shopper out.
    SkipUISDK.exitSkip()
    SkipUISDK.logoutOfSkip()
}
