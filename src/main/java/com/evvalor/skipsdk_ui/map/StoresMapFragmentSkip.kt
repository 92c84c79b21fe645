/*
 * Shows a map of nearby stores with bottom sheets for the store list, location permission and
 * signed-out onboarding, all driven by flows from activity-scoped view models. onViewCreated binds
 * views, hides every sheet, then wires click handlers, requests the map and starts the collectors.
 * Each collector reacts to one source: the store list refreshes the markers and list, the shopper
 * toggles the menu and onboarding sheet, the permission status toggles the location sheet, and
 * location updates fetch stores and move the camera once. The map instance is stored in
 * onMapReady, so code that runs before then skips its map work through the nullable field.
 */
package com.evvalor.skipsdk_ui.map

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.util.TypedValue
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.evvalor.skipsdk_ui.R
import com.evvalor.skipsdk_ui.SkipUISDK
import com.evvalor.skipsdk_ui.common.LoaderSkip
import com.evvalor.skipsdk_ui.helpers.hide
import com.evvalor.skipsdk_ui.helpers.maybeDismissKeyboard
import com.evvalor.skipsdk_ui.helpers.navigateSafe
import com.evvalor.skipsdk_ui.helpers.show
import com.evvalor.skipshopper.SkipSDK.SkipViewModel
import com.evvalor.skipshopper.SkipSDK.helpers.extensions.isOrderAheadCart
import com.evvalor.skipshopper.SkipSDK.helpers.network.ResourceStatus
import com.evvalor.skipshopper.SkipSDK.location.LatLngSkip
import com.evvalor.skipshopper.SkipSDK.permissions.PermissionsController
import com.evvalor.skipshopper.SkipSDK.viewmodel.carts.ActiveCartsViewModel
import com.evvalor.skipshopper.SkipSDK.viewmodel.location.LocationViewModelSkip
import com.evvalor.skipshopper.SkipSDK.viewmodel.permissions.PermissionsViewModelSkip
import com.evvalor.skipshopper.SkipSDK.viewmodel.shopping.ShoppingViewModel
import com.evvalor.skipshopper.SkipSDK.viewmodel.stores.StoreViewModelSkip

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import model.NetworkSkipError
import model.PermissionStatusSkip
import model.SkipStore

/**
 * Acts as the map-ready callback, the list adapter's selection listener and the camera-idle
 * listener, so all three kinds of event land in this fragment.
 */
internal class StoresMapFragmentSkip : Fragment(), OnMapReadyCallback,
    StoresListAdapter.StoreListListener, GoogleMap.OnCameraIdleListener {
    /**
     * Activity-scoped view models are shared with the host activity and its other fragments, so a
     * selected store or the fetched stores persist when navigating away and back.
     */
    private val skipViewModel: SkipViewModel by activityViewModels()
    private val storesViewModel: StoreViewModelSkip by activityViewModels()
    private val shoppingViewModel: ShoppingViewModel by activityViewModels()
    private val permissionViewModel: PermissionsViewModelSkip by activityViewModels()
    private val locationViewModel: LocationViewModelSkip by activityViewModels()
    private val activeOrdersViewModel: ActiveCartsViewModel by activityViewModels()
    /**
     * The adapter is a field rather than view-bound, so it outlives view recreation; its stores
     * list is read later to decide whether the list sheet or its reopen button may show.
     */
    private val storesListAdapter = StoresListAdapter(this)
    /**
     * Stays null until onMapReady runs; every map call goes through this nullable reference for
     * that reason.
     */
    private var mMap: GoogleMap? = null
    private var permissionsController: PermissionsController? = null
    private var onboardingBottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var locationBottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var storesListBottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var needLocationPermissionBottomSheet: ConstraintLayout? = null

    private var allowLocationAccessButton: Button? = null
    private var loginButton: Button? = null
    private var createAccountButton: Button? = null
    private var menuButtonInvisible: Button? = null
    private var listOfStoresButton: Button? = null
    private var storesListRV: RecyclerView? = null
    private var loader : LoaderSkip? = null
    private var menuButtonImage: ImageView? = null
    private var refreshImage: ImageView? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_stores_map_skip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        allowLocationAccessButton = view.findViewById(R.id.allowLocationAccessButton)
        storesListRV = view.findViewById(R.id.storesListRV)
        refreshImage = view.findViewById(R.id.refreshImage)
        listOfStoresButton = view.findViewById(R.id.listOfStoresButton)
        loader = view.findViewById(R.id.loader)
        menuButtonInvisible = view.findViewById(R.id.menuButtonInvisible)
        menuButtonImage = view.findViewById(R.id.menuButtonImage)
        loginButton = view.findViewById(R.id.loginButton)
        createAccountButton = view.findViewById(R.id.createAccountButton)
        locationBottomSheetBehavior = BottomSheetBehavior.from(view.findViewById(R.id.needLocationBottomSheetSkip))
        onboardingBottomSheetBehavior =
            BottomSheetBehavior.from(view.findViewById(R.id.loggedOutBottomSheetSkip))
        storesListBottomSheetBehavior =
            BottomSheetBehavior.from(view.findViewById(R.id.storesListBottomSheet))
        needLocationPermissionBottomSheet = view.findViewById(R.id.needLocationBottomSheetSkip)
        storesListBottomSheetBehavior?.isHideable = true
        locationBottomSheetBehavior?.isHideable = true
        onboardingBottomSheetBehavior?.isHideable = true
        // Hiding only takes effect when isHideable is already true, which is why the three lines
        // above run first; every sheet starts hidden until a flow decides otherwise.
        locationBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        onboardingBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        storesListBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        setupStoreList()
        setupLocationPermissionButtonSheet()
        setupOnboardingBottomSheet()
        setupStoresListBottomsheet()
        setupMap()
        setupObservers()
        // These collectors need viewLifecycleOwner, which exists only once the view is created, so
        // they are started here rather than in onCreate.
        initializeCurrentStoreListener()
        initializeActiveCartsListener()
        // Runs on every view creation, including after returning from another destination.
        activeOrdersViewModel.connectToShopperWebsocket()
    }

    private fun initializeActiveCartsListener() {
        // Resizes the location-permission sheet from the active carts; a null data payload leaves
        // the sheet as it is.
        activeOrdersViewModel.activeShoppingCarts.onEach {
            it.data?.let { skipCarts ->
                needLocationPermissionBottomSheet?.let { locationSheet ->
                    val locationSheetParams = locationSheet.layoutParams
                    // With no order-ahead cart the sheet is 120dp tall; otherwise it is 200dp and
                    // is also expanded with a matching peek height. At a display density of 2.0
                    // these become 240 and 400 pixels.
                    if (skipCarts.none { it.isOrderAheadCart() }) {
                        locationSheetParams.height =
                            TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                120f,
                                context?.resources?.displayMetrics
                            )
                                .toInt()
                    } else {
                        val pixels = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            200f,
                            context?.resources?.displayMetrics
                        ).toInt()
                        locationSheetParams.height = pixels
                        locationBottomSheetBehavior?.peekHeight = pixels
                        locationBottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED

                    }

                    // Reassigning the params is what makes the view re-measure with the new
                    // height; mutating the height alone is not enough.
                    locationSheet.layoutParams = locationSheetParams
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun setupLocationPermissionButtonSheet() {
        // this button prompts permission again if it was originally denied.
        allowLocationAccessButton?.setOnClickListener {
            permissionViewModel.requestLocationPermission()
        }
    }

    private fun setupMap() {
        // Requires a SupportMapFragment child with id map in the layout; otherwise the cast
        // throws.
        val mapFragment =
            childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        // onMapReady arrives later, which is why mMap may still be null when the first flows emit.
        mapFragment.getMapAsync(this)
    }

    private fun setupObservers() {
        storesViewModel.stores.onEach { skipAPIResponse ->
            skipAPIResponse.data?.let {
                // Data is handled before the status, so stores already held are drawn even while a
                // request is loading or has failed.
                handleStoresReceived(it.stores)
            }
            when (skipAPIResponse.status) {
                ResourceStatus.LOADING -> {
                    // The loader appears only when there is nothing to show yet, so a refresh over
                    // an existing list does not cover it.
                    if (skipAPIResponse.data == null || skipAPIResponse.data?.stores?.isEmpty() == true) {
                   loader?.show()
                   }
                }
                ResourceStatus.ERROR -> {
                    loader?.hide()
                    val bundle = bundleOf("error" to NetworkSkipError("Uh Oh",
                        skipAPIResponse.errorResponse!!, skipAPIResponse.statusCode!!,
                        getString(R.string.skip_mco_okay)))
                    // The error dialog is built from the response's error body and status code and
                    // opened through the showErrorAlert destination.
                    navigateSafe(R.id.showErrorAlert, bundle)
                }
                ResourceStatus.SUCCESS -> {
                    loader?.hide()
                }
                else -> { }

            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        skipViewModel.shopper.onEach { shopper ->
            if (shopper == null) {
                setupSignedOutState()
            } else {
                setupSignedInState()
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        permissionViewModel.locationPermissionStatus.onEach { permissionStatus ->
            when (permissionStatus) {
                // Granting permission starts location updates, which feed the location collector
                // below.
                PermissionStatusSkip.GRANTED -> {
                    locationViewModel.startTrackingLocation()
                    locationBottomSheetBehavior?.isHideable = true
                    locationBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
                }
                // Every non-granted status, including the initial DEFAULT, collapses the sheet so
                // its allow button stays reachable.
                PermissionStatusSkip.DENIED_ALWAYS, PermissionStatusSkip.DEFAULT, PermissionStatusSkip.DENIED -> {
                    locationBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        locationViewModel.location.onEach { latLng ->
            storesViewModel.getNearbyStores()
            val map = mMap
            // isMyLocationEnabled doubles as a first-fix flag: the camera jumps to the location at
            // zoom 12 once, and because the flag is then true, later fixes leave the camera where
            // the user put it.
            if (map != null && !map.isMyLocationEnabled) {
                mMap?.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        LatLng(
                            (latLng.latitude), (latLng.longitude)
                        ), 12f
                    )
                )
                mMap?.isMyLocationEnabled = true
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun setupStoresListBottomsheet() {
        storesListBottomSheetBehavior?.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // The reopen button appears only when the sheet was hidden while stores exist; any
                // visible state hides it again. The click listener is re-set on each hide.
                if (newState == BottomSheetBehavior.STATE_HIDDEN && storesListAdapter.stores.isNotEmpty()) {
                    listOfStoresButton?.show()
                    listOfStoresButton?.setOnClickListener {
                        maybeShowStoresListBottomSheet()
                    }
                } else if (newState != BottomSheetBehavior.STATE_HIDDEN) {
                    listOfStoresButton?.hide()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
    }

    private fun setupStoreList() {
        refreshImage?.setOnClickListener {
            // forceRefresh asks for fresh stores; the result arrives through the stores collector.
            storesViewModel.getNearbyStores(forceRefresh = true)
        }
        storesListRV?.layoutManager = LinearLayoutManager(context)
        storesListRV?.adapter = storesListAdapter
    }

    private fun handleStoresReceived(stores: List<SkipStore>) {
        // An empty result hides the list sheet and a non-empty one collapses it; the list and
        // markers are replaced in both cases.
        if (stores.isEmpty()) {
            storesListBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        } else {
            storesListBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        }
        updateStoresList(stores)
        addStoreMarkersToMap(stores)

    }

    private fun setupSignedInState() {
        showMenu()
        onboardingBottomSheetBehavior?.isHideable = true
        onboardingBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
        // Signing in triggers a store fetch in addition to the one driven by location updates.
        storesViewModel.getNearbyStores()
        loginButton?.setOnClickListener {
        }
        createAccountButton?.setOnClickListener {
        }
    }

    private fun setupOnboardingBottomSheet() {
    }

    private fun initializeCurrentStoreListener() {
        // A non-null store opens its details and hides the list; clearing the selection brings the
        // list sheet back.
        storesViewModel.selectedStore.onEach {
            if (it != null) {
                val action = StoresMapFragmentSkipDirections.showSelectedStoreDetails(it)
                navigateSafe(action)
                hideStoreListBottomSheet()
            } else {
                maybeShowStoresListBottomSheet()
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun hideStoreListBottomSheet() {
        storesListBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun maybeShowStoresListBottomSheet() {
        // With an empty adapter the sheet ends half expanded; with stores it ends collapsed,
        // because the second assignment overrides the first.
        storesListBottomSheetBehavior?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
        if (storesListAdapter.stores.isNotEmpty()) {
            storesListBottomSheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        }
    }

    private fun setupSignedOutState() {
        hideMenu()
        // Making the sheet non-hideable keeps a signed-out user from swiping onboarding away;
        // setupSignedInState restores hideability before hiding it.
        onboardingBottomSheetBehavior?.isHideable = false
        onboardingBottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }


    private fun showMenu() {
        menuButtonImage?.show()
        menuButtonInvisible?.show()
        menuButtonInvisible?.setOnClickListener {
            // Opens the drawer through the SDK's base activity if one is set; with none, the tap
            // does nothing.
            SkipUISDK.skipSDKBaseActivity?.openDrawer()
        }
    }

    private fun hideMenu() {
        menuButtonImage?.hide()
        menuButtonInvisible?.hide()
    }

    private fun updateStoresList(stores: List<SkipStore>) {
        storesListAdapter.stores = stores
        // Rebinds every row, since the whole list is replaced at once.
        storesListAdapter.notifyDataSetChanged()
    }

    private fun addStoreMarkersToMap(stores: List<SkipStore>) {
        // The markers of the previous list go first, so each store has one marker.
        mMap?.clear()
        for (store in stores) {
            val latLng = LatLng(
                store.latitude?.toDouble() ?: 0.0,
                store.longitude?.toDouble() ?: 0.0
            )
            mMap?.addMarker(
                MarkerOptions()
                    .position(latLng)
                    .title(store.city)
            )
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        // Style and listeners are applied before the first camera move, so the camera-idle
        // callback also fires for that first animation.
        maybeUseDarkModeMap(googleMap)
        googleMap.setOnCameraIdleListener(this)
        googleMap.uiSettings?.isMyLocationButtonEnabled = false
        googleMap.uiSettings.isZoomControlsEnabled = false
        // A known last location centres the map at zoom 12; without one the camera goes to a fixed
        // point at the much wider zoom 4.
        locationViewModel.lastKnownLocation?.let { lastKnownLocation ->
            mMap?.animateCamera(
                CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        (lastKnownLocation.latitude), (lastKnownLocation.longitude)
                    ), 12f
                )
            )
        } ?: run {
            mMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(39.8283, -98.5795), 4f))
        }
    }

    private fun maybeUseDarkModeMap(map: GoogleMap) {
        // Only use the dark mode json if night mode is on for phone
        val currentNightMode =
            context?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK);
        // if nightmode is on use the custom dark mode map
        if (currentNightMode == Configuration.UI_MODE_NIGHT_YES) {
            try {
                val success: Boolean = map.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                        context, R.raw.dark_mode_map_style_json
                    )
                )
                // setMapStyle returns false when the JSON cannot be parsed; the map keeps its
                // default style and the failure is only logged.
                if (!success) {
                    Log.e("Map Error", "Style parsing failed.")
                }
            } catch (e: Resources.NotFoundException) {
                // Thrown when the raw resource is missing; it is logged and the map keeps its
                // default style.
                Log.e("Map Error", "Can't find style. Error: ", e)
            }
        }
    }

    override fun storeSelected(store: SkipStore) {
        // Selecting updates selectedStore, and the collector for it handles the navigation to the
        // store details.
        storesViewModel.selectStore(store)
        // A store that already has an active cart also opens the active-orders alert.
        if (activeOrdersViewModel.hasActiveCartForStore(store.id)) {
            findNavController().navigate(R.id.global_activeordersalertskip)
        }

    }

    override fun onCameraIdle() {
        // called when the user stops moving the map; reports the new center of the map
        val latitude = mMap?.cameraPosition?.target?.latitude ?: 0.0
        val longitude = mMap?.cameraPosition?.target?.longitude ?: 0.0
        storesViewModel.userMovedMap(LatLngSkip(latitude, longitude))
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the fragment becomes visible, including when returning from another
        // screen.
        maybeDismissKeyboard()
    }

}
