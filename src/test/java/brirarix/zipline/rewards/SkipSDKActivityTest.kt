/*
 * Robolectric tests for SkipSDKActivity's routing, drawer, payment calls, version check, location
 * tracking and exit. Launches go either through Shop.launch, the React Native path, or through
 * open, which calls SkipUISDK.launchSkip with a SkipSDKConfig built here. @Before resets SDK
 * state. @After destroys resumed activities and clears the Google Pay handler, since both outlive
 * a test. last keeps the controller of the latest open so tests can pause, resume or destroy that
 * activity. click and await advance the main looper, because drawer slides and background work
 * only finish while the test idles it.
 */
package brirarix.zipline.rewards

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.DialogInterface.BUTTON_POSITIVE
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper.getMainLooper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat.END
import androidx.drawerlayout.widget.DrawerLayout
import androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED
import androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_UNLOCKED
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.evvalor.skipsdk_ui.R
import com.evvalor.skipsdk_ui.SkipSDKActivity
import com.evvalor.skipsdk_ui.SkipUISDK
import com.evvalor.skipsdk_ui.common.ErrorAlertDialogSkip
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.SkipSDKSettings
import com.evvalor.skipshopper.SkipSDK.helpers.network.SkipServer
import com.evvalor.skipshopper.SkipSDK.viewmodel.settings.SettingsViewModel
import com.evvalor.skipshopper.SkipSDK.viewmodel.shopping.ShoppingViewModel
import com.facebook.react.bridge.ReactApplicationContext
import com.google.android.gms.wallet.AutoResolveHelper.RESULT_ERROR
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import java.time.Clock
import java.time.Duration
import java.time.LocalDateTime
import java.time.ZoneId
import model.ShoppingTripType
import model.SkipIntroType
import model.SkipSDKConfig
import model.SkipSDKEnvironment
import model.SkipSDKLaunchType
import model.SkipSDKLoyaltyInfo
import model.SkipSDKShopperType
import model.SkipSDKShoppingTripType
import model.SkipSDKShoppingTripType.scan_and_go
import model.SkipSDKUser
import model.SkipSDKWalletType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SkipSDKActivityTest {
    /**
     * Set by open and cleared by tests that destroy the activity themselves.
     */
    private var last: ActivityController<SkipSDKActivity>? = null
    /**
     * The user for every open; its email is the one the screens later show.
     */
    private val ada = SkipSDKUser("Ada", "Lovelace", "ada@example.com", "5550100")

    @Before
    fun reset() = Shop.reset()

    /** Destroys the activities left open, so their listeners cannot route the next launch. */
    @After
    fun close() {
        // Only RESUMED activities are destroyed; any left paused or stopped stay alive.
        ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).forEach { getInstrumentation().callActivityOnDestroy(it) }
        SkipUISDK.skipSDKGooglePayHandler = null
    }

    /** Launches through SkipUISDK.launchSkip with the host's callbacks, for configs the React Native path cannot give. */
    private fun open(type: SkipSDKLaunchType, sdkApplication: Boolean = true, reset: Boolean = true): SkipSDKActivity {
        // open can run twice in a test; the earlier activity is destroyed first so it cannot act
        // on the second launch.
        close()
        // reset = false keeps terms answers and sign-in recorded before the call, which the
        // routing and relaunch tests rely on.
        if (reset) Shop.reset()
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The member id M-7 is what launchTypesRouteByKind expects to be linked for retailer 2.
        val config = SkipSDKConfig(type, SkipIntroType.custom("", listOf(), ""), ada,
            SkipSDKWalletType.skip_wallet, listOf(), SkipSDKLoyaltyInfo.memberId("M-7"), SkipSDKShopperType.skip_shopper,
            SkipSDKEnvironment.sandbox, SkipSdk(ReactApplicationContext(host)))
        SkipUISDK.launchSkip(host, config)
        // Applied after launchSkip with the same config, so only the flag differs for the activity
        // built next.
        if (!sdkApplication) SkipSDKSettings.configure(config, sdkApplication = false)
        last = Robolectric.buildActivity(SkipSDKActivity::class.java, shadowOf(host.application).nextStartedActivity).setup()
        Shop.idle()
        return last!!.get()
    }

    private fun store(id: Int, trip: SkipSDKShoppingTripType = scan_and_go) = SkipSDKLaunchType.store(id, 1, trip)
    private fun drawer(a: SkipSDKActivity) = a.findViewById<DrawerLayout>(R.id.skipDrawerLayout)
    /** Clicks the view in the current screens, else in the activity, and runs the drawer's slide (Robolectric draws no frames). */
    private fun click(a: SkipSDKActivity, id: Int) {
        (a.navHostChildren().firstNotNullOfOrNull { it.view?.findViewById<View>(id) } ?: a.findViewById(id)).performClick()
        // 40 steps of 25 ms give 1 s of looper time; each computeScroll moves the drawer one step
        // of its settle animation.
        repeat(40) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(25)); drawer(a).computeScroll() }
    }
    private fun SkipSDKActivity.navHostChildren() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments
    /**
     * Fixes the server clock at the given hour, local zone; startCartErrorShowsAlertThatExits uses
     * 12 to begin an order and 22 to make the cart start fail.
     */
    private fun at(hour: Int) { SkipServer.clock = Clock.fixed(LocalDateTime.of(2024, 5, 6, hour, 0).atZone(ZoneId.systemDefault()).toInstant(), ZoneId.systemDefault()) }
    /**
     * Polls for work done off the main thread: up to 200 rounds of 10 ms plus an idle, about 2 s,
     * then a final assert that fails with no message.
     */
    private fun await(done: () -> Boolean) {
        repeat(200) { if (done()) return; Thread.sleep(10); Shop.idle() }
        assertTrue(done())
    }

    @Test
    fun openScreenDrawerOpensFromMenuButtonAndMenuClosesIt() {
        val a = open(SkipSDKLaunchType.allSkip)
        // The activity's theme must be translucent.
        assertTrue(a.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent)).getBoolean(0, false))
        assertEquals("storesMapFragmentSkip", Shop.destination(a))
        assertEquals(LOCK_MODE_UNLOCKED, drawer(a).getDrawerLockMode(END))
        click(a, R.id.menuButtonInvisible)
        assertTrue(drawer(a).isDrawerOpen(END))
        click(a, R.id.profileMenuItem)
        assertEquals("profileFragment", Shop.destination(a))
        assertFalse(drawer(a).isDrawerOpen(END))
        // Leaving the map for the profile locks the drawer closed.
        assertEquals(LOCK_MODE_LOCKED_CLOSED, drawer(a).getDrawerLockMode(END))
    }

    @Test
    fun routingAfterSignInRunsOncePerActivity() {
        val a = Shop.launch()
        assertEquals("shoppingTripMainFragment", Shop.destination(a))
        click(a, R.id.profileMenuItem)
        // Signing out and back in and accepting the terms again must not move this activity off
        // the profile: routing after sign-in has already run once.
        SkipSDK.signOut()
        SkipSDK.signIn(ada)
        SettingsViewModel().recordTermsAndConditions(true)
        Shop.idle()
        assertEquals("profileFragment", Shop.destination(a))
    }

    @Test
    fun orderAheadTripOpensBeginOrderSheetAndItsCartOpensOrderAheadShopping() {
        val a = Shop.launch(method = "orderAhead")
        assertEquals("orderAheadBeginOrderBottomSheet", Shop.destination(a))
        at(12)
        click(a, R.id.carryOutButtonLayout)
        click(a, R.id.beginOrderButton)
        assertEquals("shoppingTripMainFragment", Shop.destination(a))
        // The trip type reaches the main screen as the shoppingTripType argument.
        assertEquals(ShoppingTripType.ORDER_AHEAD, a.navController.currentBackStackEntry?.arguments?.get("shoppingTripType"))
        assertEquals(View.INVISIBLE, a.loader?.visibility)
    }

    @Test
    fun loyaltyMemberIdIsLinkedToTheRetailer() {
        Shop.launch(loyaltyId = "LOY-9")
        // Retailer id 1 is the number Shop.launch passes after the store id; the link appears
        // asynchronously, hence await.
        await { SkipServer.loyaltyLinks[1] == "LOY-9" }
    }

    @Test
    fun googlePayAndThirdPartyPaymentMoveTheCart() {
        val a = Shop.launch()
        val results = mutableListOf<Int>()
        SkipUISDK.skipSDKGooglePayHandler = { results += it.resultCode }
        // User input collected moves the cart to tendering; cancelling moves it back to shopping.
        a.paymentMethodUserInputCollected()
        assertEquals("tendering", SkipSDK.currentCart?.status)
        a.inputCancelledForPaymentMethod()
        assertEquals("shopping", SkipSDK.currentCart?.status)
        a.updatePaymentMethods()
        assertEquals("Visa ending 4242", ViewModelProvider(a)[ShoppingViewModel::class.java].connectedPaymentMethod.value?.name)
        // With answersPaid = true the request ends with RESULT_OK at the handler and the cart in
        // tendering.
        a.launchGooglePayRequest(PaymentsClient(answersPaid = true), PaymentDataRequest.fromJson("{}"))
        Shop.idle()
        assertEquals("tendering", SkipSDK.currentCart?.status)
        assertEquals(listOf(Activity.RESULT_OK), results)
    }

    @Test
    fun outdatedAppOutsideAnSdkApplicationGetsForceUpdate() {
        // An installed version name of 2.0 fails the minimum-version check.
        shadowOf(getApplication().packageManager).getInternalMutablePackageInfo(getApplication().packageName).versionName = "2.0"
        assertEquals("forceUpdateFragmentSkip", Shop.destination(open(store(101), sdkApplication = false)))
    }

    @Test
    fun minimumVersionIsCheckedOnlyOutsideAnSdkApplication() {
        assertEquals("shoppingTripMainFragment", Shop.destination(open(store(101), sdkApplication = false)))
        // The version is lowered only after the first open, and the second open runs as an SDK
        // application, which skips the check.
        shadowOf(getApplication().packageManager).getInternalMutablePackageInfo(getApplication().packageName).versionName = "2.0"
        assertEquals("shoppingTripMainFragment", Shop.destination(open(store(101))))
    }

    @Test
    fun grantedLocationPermissionStartsTracking() {
        open(store(101))
        val locations = shadowOf(getApplication().getSystemService(LocationManager::class.java))
        // Nothing asks for GPS updates before the permission is granted.
        assertTrue(locations.getLocationRequests(GPS_PROVIDER).isEmpty())
        shadowOf(getApplication()).grantPermissions(ACCESS_FINE_LOCATION)
        // Pausing and resuming makes the activity recheck the permission and start GPS requests.
        last!!.pause().resume()
        Shop.idle()
        assertFalse(locations.getLocationRequests(GPS_PROVIDER).isEmpty())
    }

    @Test
    fun destroyExitsAndTheNextLaunchRoutesAgain() {
        val a = open(store(101))
        // Destroying finishes the activity and clears SkipUISDK.skipSDKBaseActivity; the next
        // open, without a reset, must route again.
        last!!.destroy()
        last = null
        assertTrue(a.isFinishing)
        assertNull(SkipUISDK.skipSDKBaseActivity)
        assertEquals("shoppingTripMainFragment", Shop.destination(open(store(101), reset = false)))
    }

    // Rules, branches and error paths

    @Test
    fun launchTypesRouteByKind() {
        // A retailer launch opens the store map and links the config's member id under that
        // retailer, 2.
        assertEquals("storesMapFragmentSkip", Shop.destination(open(SkipSDKLaunchType.retailer(listOf(2)))))
        await { SkipServer.loyaltyLinks[2] == "M-7" }
        assertEquals("skipStartFragment", Shop.destination(open(SkipSDKLaunchType.closestStoreForRetailer(1))))
    }

    @Test
    fun routingWaitsForTermsNotRefusedAndASignedInShopper() {
        // Terms refused before launch keep the activity on the start screen.
        SettingsViewModel().recordTermsAndConditions(false)
        val a = open(store(101), reset = false)
        assertEquals("skipStartFragment", Shop.destination(a))
        SkipSDK.signOut()
        SettingsViewModel().recordTermsAndConditions(true)
        Shop.idle()
        // Terms now accepted, but with no shopper signed in nothing routes yet.
        assertEquals("skipStartFragment", Shop.destination(a))
        SkipSDK.signIn(ada)
        Shop.idle()
        assertEquals("shoppingTripMainFragment", Shop.destination(a))
    }

    @Test
    fun storesWithoutScanAndGoOrUnknownStartNoCart() {
        // Store 102 has no scan-and-go, so an alert opens instead of a cart; unknown store 999
        // starts no cart either.
        assertEquals("scanAndGoNotAvailableAlertSkip", Shop.destination(open(store(102))))
        assertNull(SkipSDK.currentCart)
        open(store(999))
        assertNull(SkipSDK.currentCart)
    }

    @Test
    fun startCartErrorShowsAlertThatExits() {
        val a = Shop.launch(method = "orderAhead")
        at(12)
        click(a, R.id.carryOutButtonLayout)
        // The clock moves from 12 to 22 between the two clicks, so the order begins but starting
        // the cart fails.
        at(22)
        click(a, R.id.beginOrderButton)
        assertEquals("errorAlertSkip", Shop.destination(a))
        assertEquals(View.INVISIBLE, a.loader?.visibility)
        // More than one error alert can be in the nav host; only the one with shouldExitSDK set
        // finishes the activity when its positive button is pressed.
        val alert = a.navHostChildren().first { it is ErrorAlertDialogSkip && it.requireArguments().getBoolean("shouldExitSDK") }
        ((alert as ErrorAlertDialogSkip).dialog as AlertDialog).getButton(BUTTON_POSITIVE).performClick()
        Shop.idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun drawerLocksWhenTheShopperSignsOut() {
        val map = open(SkipSDKLaunchType.allSkip)
        SkipSDK.signOut()
        Shop.idle()
        // Signing out while on the map locks the drawer closed.
        assertEquals(LOCK_MODE_LOCKED_CLOSED, drawer(map).getDrawerLockMode(END))
    }

    @Test
    fun googlePayErrorUnreadiesAndEachPaymentReachesTheHandlerOnce() {
        val a = Shop.launch()
        val results = mutableListOf<Int>()
        SkipUISDK.skipSDKGooglePayHandler = { results += it.resultCode }
        a.paymentMethodUserInputCollected()
        // The default PaymentsClient ends in RESULT_ERROR and moves the cart back to shopping.
        a.launchGooglePayRequest(PaymentsClient(), PaymentDataRequest.fromJson("{}"))
        Shop.idle()
        assertEquals("shopping", SkipSDK.currentCart?.status)
        a.launchGooglePayRequest(PaymentsClient(answersPaid = true), PaymentDataRequest.fromJson("{}"))
        Shop.idle()
        // A later user-input call must not resend the result: the handler sees exactly one error
        // and one OK.
        a.paymentMethodUserInputCollected()
        Shop.idle()
        assertEquals(listOf(RESULT_ERROR, Activity.RESULT_OK), results)
    }
}
