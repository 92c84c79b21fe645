/*
 * Hosts the Skip SDK screens, wiring a navigation host, an end-side menu drawer and several view
 * models, and picks the first screen once the shopper may proceed. Flows collected on
 * lifecycleScope drive it. A shopper change locks the drawer or reapplies its per-destination
 * mode, and both shopper and terms changes call maybeMoveToLoggedInState, which acts once until
 * onDestroy clears SkipSDKSettings.alreadyLoggedIn. For a store launch the chain runs from active
 * carts to loading the store, starting a cart, and then the startingCart watcher, which opens the
 * shopping screen or an error alert. Google Pay results return through onActivityResult and are
 * passed to SkipUISDK.skipSDKGooglePayHandler.
 */
package com.evvalor.skipsdk_ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.evvalor.skipsdk_ui.common.LoaderSkip
import com.evvalor.skipsdk_ui.helpers.LocationViewModelFactorySkip
import com.evvalor.skipsdk_ui.helpers.hide
import com.evvalor.skipsdk_ui.helpers.maybeDismissKeyboard
import com.evvalor.skipsdk_ui.helpers.show
import com.evvalor.skipsdk_ui.map.PermissionsViewModelFactorySkip
import com.evvalor.skipsdk_ui.menu.MenuFragmentSkip
import com.evvalor.skipsdk_ui.menu.SkipDrawerListener
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.SkipSDKSettings
import com.evvalor.skipshopper.SkipSDK.helpers.SkipSDKGooglePayActivityResult
import com.evvalor.skipshopper.SkipSDK.helpers.extensions.isOrderAheadCart
import com.evvalor.skipshopper.SkipSDK.helpers.network.ResourceStatus
import com.evvalor.skipshopper.SkipSDK.location.LocationTrackerSkip
import com.evvalor.skipshopper.SkipSDK.permissions.PermissionsController
import com.evvalor.skipshopper.SkipSDK.viewmodel.carts.ActiveCartsViewModel
import com.evvalor.skipshopper.SkipSDK.viewmodel.location.LocationViewModelSkip
import com.evvalor.skipshopper.SkipSDK.viewmodel.permissions.PermissionsViewModelSkip
import com.evvalor.skipshopper.SkipSDK.viewmodel.rewards.LoyaltyViewModel
import com.evvalor.skipshopper.SkipSDK.viewmodel.settings.SettingsViewModel
import com.evvalor.skipshopper.SkipSDK.viewmodel.shopping.ShoppingViewModel
import com.evvalor.skipshopper.SkipSDK.viewmodel.stores.StoreViewModelSkip

import model.NetworkSkipError
import model.PermissionStatusSkip
import model.ShoppingTripType
import model.SkipSDKLaunchType
import model.SkipSDKShopperType
import model.SkipSDKShoppingTripType
import model.SkipStore

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch

/**
 * Implements SkipDrawerListener so the menu fragment, given this activity in onCreate, can call
 * closeDrawer.
 */
class SkipSDKActivity : AppCompatActivity(), SkipDrawerListener {

    private var menuFragmentSkip: MenuFragmentSkip? = null
    private var skipDrawerLayout: DrawerLayout? = null
    /**
     * The location and permission view models are nullable because setupPermissionsController
     * builds them with factories after onCreate starts, not through viewModels().
     */
    private var locationViewModel: LocationViewModelSkip? = null
    private var permissionViewModel: PermissionsViewModelSkip? = null
    private val shoppingViewModel: ShoppingViewModel by viewModels()
    internal val loyaltyViewModel: LoyaltyViewModel by viewModels()
    private val storesViewModel: StoreViewModelSkip by viewModels()
    private val settingsViewModel: SettingsViewModel by viewModels()
    private val activeOrdersViewModel: ActiveCartsViewModel by viewModels()
    internal var loader: LoaderSkip? = null
    private var locationTracker: LocationTrackerSkip? = null
    private var permissionsController: PermissionsController? = null

    /**
     * Passed to AutoResolveHelper in launchGooglePayRequest, and matched again in onActivityResult
     * to tell the payment result apart from other results.
     */
    private val LOAD_PAYMENT_DATA_REQUEST_CODE = 991

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView, so the window and the views
        // inflated next use it.
        setTheme(R.style.Theme_SkipMCOTransparent)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_skip_sdk)
        SkipUISDK.setSkipSDKBaseActivity(this)
        SkipSDKSettings.setRootView(this)
        skipDrawerLayout = findViewById(R.id.skipDrawerLayout)
        loader = findViewById(R.id.loader)

        // This is a hard cast. If the layout has no MenuFragmentSkip with this id, onCreate throws
        // instead of leaving the field null.
        menuFragmentSkip = supportFragmentManager.findFragmentById(R.id.menu_fragment_skip) as MenuFragmentSkip
        menuFragmentSkip?.setSkipDrawerListener(this)

        // This must follow setContentView, because the navController getter looks up the
        // NavHostFragment from the inflated layout.
        setupDestinationListeners()
        initializeStartCartListener()
        initializeTermsListener()
        setupAuthenticationListener()
        setupPermissionsController()

        // The minimum version check runs only when SkipSDKSettings reports that this is not the
        // SDK application.
        if(!SkipSDKSettings.isSDKApplication()) {
            checkMinAppVersion()
        }
    }

    private fun setupPermissionsController() {
        permissionsController = PermissionsController(applicationContext = applicationContext)
        permissionsController?.let { permissionsController ->
           setupLocationViewModel(permissionsController)
           setupPermissionsViewModel(permissionsController)
        }
    }

    private fun setupLocationViewModel(permissionsController: PermissionsController) {
        val locationTracker = LocationTrackerSkip(permissionsController)
        this.locationTracker = locationTracker
        locationTracker.let {
            locationViewModel = ViewModelProvider(this, LocationViewModelFactorySkip(it)).get(
                LocationViewModelSkip::class.java)
            // The tracker is bound to this activity's lifecycle and fragment manager, so its work
            // follows the activity's start and stop.
            locationViewModel?.locationTracker?.bind(lifecycle, this@SkipSDKActivity, supportFragmentManager)
        }
    }

    private fun setupPermissionsViewModel(permissionsController: PermissionsController) {
        permissionViewModel = ViewModelProvider(this, PermissionsViewModelFactorySkip(permissionsController)).get(
            PermissionsViewModelSkip::class.java)
        permissionViewModel?.permissionsController?.bind(this.lifecycle, this.supportFragmentManager)

        // Each GRANTED emission calls startTrackingLocation again, not just the first one.
        permissionViewModel?.locationPermissionStatus?.onEach {
            if(it == PermissionStatusSkip.GRANTED) {
                locationViewModel?.startTrackingLocation()
            }
        }?.launchIn(lifecycleScope)
    }

    private fun initializeTermsListener() {
        // Every tacAccepted emission re-runs the check, whatever the emitted value.
        // maybeMoveToLoggedInState reads the current acceptance itself.
        settingsViewModel.tacAccepted.onEach {
            maybeMoveToLoggedInState()
        }.launchIn(lifecycleScope)
    }

    private fun setupAuthenticationListener() {
        // A null shopper only locks the drawer. A non-null shopper first tries the log-in step and
        // then lets the destination listener choose the drawer mode.
        SkipSDK.shopper.onEach { shopper ->
            if(shopper == null) {
                disableNavigationDrawer()
                return@onEach
            }

            maybeMoveToLoggedInState()

            enableNavigationDrawer()

        }.launchIn(lifecycleScope)
    }

    /**
     * This stops when terms are refused, when a skip_shopper config has no shopper yet, or when
     * log-in already ran. For example, terms accepted while the shopper is still null returns
     * early without setting the flag, so the later shopper emission passes all three checks.
     */
    fun maybeMoveToLoggedInState() {
        if(settingsViewModel.getTermsAndConditionsAccepted() == false) {
            return
        }

        if(SkipSDKSettings.getConfig().shopperType == SkipSDKShopperType.skip_shopper && SkipSDK.getShopper() == null) {
            return
        }

        if(SkipSDKSettings.alreadyLoggedIn) {
            return
        }

        // The flag is set before the launch-type branch. A second call from the other listener
        // therefore returns at the check above and does not navigate twice.
        SkipSDKSettings.alreadyLoggedIn = true

        val launchType = SkipSDKSettings.getConfig().launchType
        when (launchType) {
            is SkipSDKLaunchType.retailer -> {
                // Only the first retailer id is used for loyalty linking. first() throws if ids is
                // empty.
                attemptToLinkLoyalty(launchType.ids.first())
                navController.navigate(R.id.action_global_storesMapFragmentSkip)
            }

            is SkipSDKLaunchType.store -> {
                // This collector is never cancelled, so every SUCCESS emission of active carts
                // calls loadStoreDetailsBeforeStartingCart again. Loyalty linking below starts
                // without waiting for it.
                lifecycleScope.launch {
                    activeOrdersViewModel.getActiveCarts().collect {
                        if (it.status == ResourceStatus.SUCCESS) {
                            loadStoreDetailsBeforeStartingCart()
                        }
                    }
                }
                attemptToLinkLoyalty(launchType.retailerID)
            }

            is SkipSDKLaunchType.closestStoreForRetailer -> {
                //Do nothing
            }

            SkipSDKLaunchType.allSkip -> {
                navController.navigate(R.id.action_global_storesMapFragmentSkip)
            }
        }
    }

    /**
     * The cast throws if the configured launch type is not a store launch, so call this only on
     * that path.
     */
    fun loadStoreDetailsBeforeStartingCart() {
        val launchType = SkipSDKSettings.getConfig().launchType as SkipSDKLaunchType.store
        lifecycleScope.launch {
            val storeFlow = storesViewModel.getStore(launchType.storeId)
            storeFlow.collect {
                if (it.status == ResourceStatus.SUCCESS) {
                    // If a SUCCESS result has null data, no cart is started, yet the cancel below
                    // still ends collection.
                    it.data?.let { store -> startCartForStore(launchType, store) }
                    // The store only needs to be loaded once
                    cancel()
                }
            }
        }
    }

    /**
     * Only scan_and_go and order_ahead trips act here. Any other trip type leaves the shopper on
     * the current screen.
     */
    internal fun startCartForStore(launchType: SkipSDKLaunchType.store, store: SkipStore) {
        when (launchType.shoppingTripType) {
            SkipSDKShoppingTripType.scan_and_go -> {
                maybeStartScanNGoCart(store)
            }

            SkipSDKShoppingTripType.order_ahead -> {
                showOrderAheadBeginningScreen(store)
            }

            else -> {
                /* No-op */
            }
        }
    }

    private fun maybeStartScanNGoCart(store: SkipStore) {
        // When the view model refuses, the store is passed in the bundle to the not-available
        // alert instead of starting a cart.
        if(shoppingViewModel.canStartScanNGoCart(store)) {
            shoppingViewModel.startScanNGoCart(store.id)
        } else {
            navController.navigate(R.id.global_showScanAndGoNotAvailableAlert, bundleOf("store" to store))
        }
    }

    private fun showOrderAheadBeginningScreen(store: SkipStore) {
        navController.navigate(R.id.global_showOrderAheadBeginOrderBottomSheet, bundleOf("store" to store))
    }

    private fun attemptToLinkLoyalty(retailerId: Int) {
        if (SkipSDKSettings.getConfig().loyalty == null) {
            return
        }
        // GlobalScope is used so that linking is not tied to this activity's lifecycleScope and
        // keeps running if the activity is destroyed.
        GlobalScope.launch {
            loyaltyViewModel.linkLoyalty(retailerId)
        }
    }

    private fun initializeStartCartListener() {
        // Reacts to the cart-start request that maybeStartScanNGoCart issues. The loader is shown
        // only while the status is LOADING and hidden for every other status.
        shoppingViewModel.startingCart.watch {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    loader?.hide()
                    shoppingViewModel.resetCurrentItem()
                    shoppingViewModel.setScannerEnabled()
                    val cart = it.data?.cart
                    // A SUCCESS with no cart exits the SDK. Otherwise the cart's order-ahead flag
                    // picks the trip type for the shopping screen.
                    if (cart != null) {
                        if(cart.isOrderAheadCart) {
                            showShoppingScreen(ShoppingTripType.ORDER_AHEAD)
                        } else {
                            showShoppingScreen(ShoppingTripType.SCAN_N_GO)
                        }
                    } else {
                        SkipUISDK.exitSkip(false)
                    }
                }
                ResourceStatus.ERROR -> {
                    loader?.hide()
                    // This requires errorResponse and statusCode to be non-null on ERROR.
                    // shouldExitSDK=true is passed along with the error to the alert.
                    navController.navigate(R.id.showErrorAlert, bundleOf("error" to NetworkSkipError("Uh Oh", it.errorResponse!!, it.statusCode!!, getString(R.string.skip_mco_okay)), "shouldExitSDK" to true))
                }
                ResourceStatus.LOADING -> {
                    loader?.show()
                }
                ResourceStatus.UNINTIALIZED -> {
                    loader?.hide()
                }
            }
        }
    }

    /**
     * The fragment is looked up on every access, so this works only after setContentView and
     * throws if the host fragment is absent.
     */
    val navController: NavController
        get() {
            return (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController
        }

    private fun showShoppingScreen(shoppingTripType: ShoppingTripType) {
        navController.navigate(R.id.global_showShoppingTripMainScreen, bundleOf("shoppingTripType" to shoppingTripType))
    }

    private fun setupDestinationListeners() {
        navController.addOnDestinationChangedListener(menuDestinationListener)
    }

    /**
     * The drawer is unlocked only on the listed shopping and map destinations. The shopper
     * listener locks it on sign-out and, with a shopper, applies this listener's mode again.
     */
    private val menuDestinationListener = NavController.OnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                R.id.storesMapFragmentSkip,
                R.id.shoppingTripMainFragment,
                R.id.categoriesShoppingFragment,
                R.id.favoritesShoppingFragmentSkip,
                R.id.cartShoppingFragmentSkip,
                R.id.recentsShoppingFragmentSkip,
                R.id.scanShoppingFragmentSkip,
                R.id.searchShoppingFragmentSkip -> {
                    skipDrawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
                }
                else -> {
                    skipDrawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
                }
            }
    }

    private fun enableNavigationDrawer() {
        // Unlocked where the current destination allows it, as the destination listener decides.
        navController.currentDestination?.let { menuDestinationListener.onDestinationChanged(navController, it, null) }
    }

    private fun disableNavigationDrawer() {
        skipDrawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
    }

    fun launchGooglePayRequest(paymentsClient: PaymentsClient, request: PaymentDataRequest) {
        // The outcome of loadPaymentData comes back in onActivityResult under
        // LOAD_PAYMENT_DATA_REQUEST_CODE.
        AutoResolveHelper.resolveTask(
            paymentsClient.loadPaymentData(request),
            this,
            LOAD_PAYMENT_DATA_REQUEST_CODE
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results with other request codes get only the superclass handling.
        if (requestCode == LOAD_PAYMENT_DATA_REQUEST_CODE) {
            when (resultCode) {
                RESULT_OK -> {
                    // The collector is registered before the cart is moved to tendering, so the
                    // SUCCESS emission is not missed. On RESULT_OK the parent app hears about the
                    // payment only after tendering succeeds.
                    // Collection ends with the first result that is not LOADING, so a later tendering
                    // cannot send this payment's result again.
                    shoppingViewModel.thirdPartyTendering.transformWhile { emit(it); it.status == ResourceStatus.LOADING }.onEach {
                        if(it.status == ResourceStatus.SUCCESS) {
                            sendGooglePayResultToParentApp(resultCode, data)
                        }
                    }.launchIn(lifecycleScope)
                    shoppingViewModel.setThirdPartyCartToTendering()
                }
                // On cancel or error, the cart leaves its ready state and the parent app is told
                // at once, with no tendering step.
                RESULT_CANCELED,
                AutoResolveHelper.RESULT_ERROR -> {
                    shoppingViewModel.unreadyCart()
                    sendGooglePayResultToParentApp(resultCode, data)
                }
                else -> {
                    // Do nothing
                }
            }
        }
    }

    private fun sendGooglePayResultToParentApp(resultCode: Int, data: Intent?) {
        val result = SkipSDKGooglePayActivityResult(resultCode, data)
        // With no handler set, the result is dropped.
        SkipUISDK.skipSDKGooglePayHandler?.invoke(result)
    }

    fun openDrawer() {
        // The keyboard is dismissed first so it does not stay over the drawer, which opens from
        // the end edge.
        this.maybeDismissKeyboard()
        skipDrawerLayout?.openDrawer(GravityCompat.END)
    }

    /**
     * This has the same effect as a successful Google Pay result, but the parent app is not
     * notified here.
     */
    internal fun paymentMethodUserInputCollected() {
        shoppingViewModel.setThirdPartyCartToTendering()
    }

    /**
     * This mirrors the cancel branch of onActivityResult, without forwarding any result.
     */
    internal fun inputCancelledForPaymentMethod() {
        shoppingViewModel.unreadyCart()
    }

    override fun closeDrawer() {
        skipDrawerLayout?.closeDrawer(GravityCompat.END)
    }

    internal fun updatePaymentMethods() {
        shoppingViewModel.loadConnectedPaymentMethod()
    }

    private fun checkMinAppVersion() {
        // The collector is launched before the check is requested, so the status it produces
        // reaches this listener.
        settingsViewModel.minAppVersionStatus.onEach {
            if(it.status == ResourceStatus.ERROR && it.statusCode == 210) { //Min App Version is out of date
                navController.navigate(R.id.skip_mco_global_show_forceupdatefragment)
            }
        }.launchIn(lifecycleScope)
        settingsViewModel.checkMinAppVersion()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag lets the next launch of this activity run the launch-type branch of
        // maybeMoveToLoggedInState again.
        SkipSDKSettings.alreadyLoggedIn = false
        SkipUISDK.exitSkip(false)
    }

}
