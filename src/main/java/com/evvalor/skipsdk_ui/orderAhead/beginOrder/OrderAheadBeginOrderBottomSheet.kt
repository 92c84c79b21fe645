/*
 * Runs the bottom sheet where a shopper picks an order-ahead pickup method for the store passed in
 * the navigation arguments, chooses a vehicle when the method needs one, and then starts an
 * order-ahead cart. The activity-scoped OrderAheadBeginOrderViewModel owns the flow state: this
 * fragment collects its step, available-time, vehicle and next-pickup flows and shows or removes
 * layouts to match. Taps go back into that view model through orderAheadTypeSelected,
 * selectedVehicle and stepSelected. The begin button passes the view model's request body to
 * ShoppingViewModel, and the startingCart flag then decides whether dismissing the sheet also
 * exits the SDK. onViewCreated must look up every view before it binds store data or starts any
 * collector, because both read those fields.
 */
package com.evvalor.skipsdk_ui.orderAhead.beginOrder

import android.content.DialogInterface
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.evvalor.skipsdk_ui.R
import com.evvalor.skipsdk_ui.SkipUISDK
import com.evvalor.skipsdk_ui.common.LoaderSkip
import com.evvalor.skipsdk_ui.databinding.BottomSheetOrderAheadBeginOrderBinding
import com.evvalor.skipsdk_ui.helpers.ExpandedBottomSheetDialogFragmentWithoutPeek
import com.evvalor.skipsdk_ui.helpers.getColorCompat
import com.evvalor.skipsdk_ui.helpers.hide
import com.evvalor.skipsdk_ui.helpers.navigateSafe
import com.evvalor.skipsdk_ui.helpers.remove
import com.evvalor.skipsdk_ui.helpers.show
import com.evvalor.skipsdk_ui.helpers.showOpenHoursForHours
import com.evvalor.skipshopper.SkipSDK.SkipSDKSettings
import com.evvalor.skipshopper.SkipSDK.helper.capitalizeWords
import com.evvalor.skipshopper.SkipSDK.helpers.extensions.inStoreForScanAndGo
import com.evvalor.skipshopper.SkipSDK.helpers.extensions.retailer
import com.evvalor.skipshopper.SkipSDK.helpers.network.ResourceStatus
import com.evvalor.skipshopper.SkipSDK.helpers.toString
import com.evvalor.skipshopper.SkipSDK.viewmodel.location.LocationViewModelSkip
import com.evvalor.skipshopper.SkipSDK.viewmodel.orderAhead.OrderAheadBeginOrderViewModel
import com.evvalor.skipshopper.SkipSDK.viewmodel.permissions.PermissionsViewModelSkip
import com.evvalor.skipshopper.SkipSDK.viewmodel.shopping.ShoppingViewModel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import model.NetworkSkipError
import model.OrderAheadVehicle
import model.PermissionStatusSkip
import model.SkipOrderType
import model.SkipStore
import model.SkipStoreOrderType

/**
 * Also acts as the vehicle adapter's listener, so row taps come back here through vehicleSelected
 * and addNewVehicleSelected.
 */
internal class OrderAheadBeginOrderBottomSheet : ExpandedBottomSheetDialogFragmentWithoutPeek(),
    OrderAheadVehicleOptionsAdapter.OrderAheadVehicleSelectionListener {

    /**
     * Set in onCreateView and nulled in onDestroyView. The binding getter throws if it is read
     * outside that window.
     */
    private var _binding: BottomSheetOrderAheadBeginOrderBinding? = null
    /**
     * Only the no-pickup-options collector reads this, and it runs in the view lifecycle scope, so
     * it stops before onDestroyView clears the backing field.
     */
    private val binding get() = _binding!!

    /**
     * args.store is read again well after onViewCreated: by the distance binding on every location
     * update, by the order-type buttons and by the begin button. It is not copied into a field.
     */
    private val args by navArgs<OrderAheadBeginOrderBottomSheetArgs>()

    /**
     * The activity owns these view models, so other screens in the same activity share them. State
     * such as the selected order type outlives this sheet until onDismiss resets it.
     */
    private val shoppingViewModel: ShoppingViewModel by activityViewModels()
    private val orderAheadBeginOrderViewModelSkip: OrderAheadBeginOrderViewModel by activityViewModels()
    /**
     * Created once for each fragment instance and attached again to the RecyclerView each time the
     * view is created.
     */
    private val vehicleOptionsAdapter: OrderAheadVehicleOptionsAdapter =
        OrderAheadVehicleOptionsAdapter(this)

    /**
     * These view fields are filled by findViewById in onViewCreated. Every use goes through a safe
     * call, so a view missing from the layout leaves that part of the UI untouched instead of
     * throwing.
     */
    private var retailerLogo: ImageView? = null
    private var storeNameText: TextView? = null
    private var addressText: TextView? = null
    private var distanceText: TextView? = null
    private var openHoursText: TextView? = null
    private var distanceIcon: ImageView? = null

    private var carryOutButtonLayout: ConstraintLayout? = null
    private var curbsideButtonLayout: ConstraintLayout? = null
    private var driveThruButtonLayout: ConstraintLayout? = null
    private var orderAheadSelectorLayout: ConstraintLayout? = null
    private var chosenOrderAheadStatusLayout: ConstraintLayout? = null
    private var choosePickupMethodLayout: ConstraintLayout? = null
    private var chooseYourVehicleLayout: ConstraintLayout? = null
    private var readyToGoLayout: ConstraintLayout? = null
    private var chosenVehicleLayout: ConstraintLayout? = null
    private var chosenPickupMethodLayout: ConstraintLayout? = null
    private var vehicleOptionsRV: RecyclerView? = null

    private var chosenVehicleTitleText: TextView? = null
    private var chosenVehicleModelText: TextView? = null
    private var chosenPickupMethodText: TextView? = null

    private var closeIcon: ImageView? = null
    private var beginOrderButton: Button? = null

    private var loader: LoaderSkip? = null

    /**
     * Set to true only when a cart start is sent, and set back to false when that start reports
     * ERROR. onDismiss reads it so that leaving for a new cart does not also exit the SDK.
     */
    private var startingCart: Boolean = false

    private var carryOutAvailableAtText: TextView? = null
    private var curbsideAvailableAtText: TextView? = null
    private var driveThruAvailableAtText: TextView? = null

    private var carryOutButtonIcon: ImageView? = null
    private var carryOutButtonText: TextView? = null

    private var driveThruButtonText: TextView? = null
    private var driveThruButtonIcon: ImageView? = null

    private var curbsideButtonText: TextView? = null
    private var curbsideButtonIcon: ImageView? = null

    private var distanceLayout: ConstraintLayout? = null

    /**
     * Location updates only trigger a redraw of the distance row, and permission status decides
     * whether that row is shown at all.
     */
    private val locationViewModel: LocationViewModelSkip by activityViewModels()
    private val permissionViewModel: PermissionsViewModelSkip by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment returns the root and the framework attaches
        // it to the container.
        _binding = BottomSheetOrderAheadBeginOrderBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The order matters here. Views are looked up first, then the store data is bound into them,
     * and only after that do the collectors start writing to the same fields.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        retailerLogo = view.findViewById(R.id.retailerLogo)
        storeNameText = view.findViewById(R.id.storeNameText)
        addressText = view.findViewById(R.id.addressText)
        distanceText = view.findViewById(R.id.distanceText)
        openHoursText = view.findViewById(R.id.openHoursText)
        distanceIcon = view.findViewById(R.id.distanceIcon)

        carryOutButtonLayout = view.findViewById(R.id.carryOutButtonLayout)
        curbsideButtonLayout = view.findViewById(R.id.curbsideButtonLayout)
        driveThruButtonLayout = view.findViewById(R.id.driveThruButtonLayout)
        orderAheadSelectorLayout = view.findViewById(R.id.orderAheadSelectorLayout)
        chosenOrderAheadStatusLayout = view.findViewById(R.id.chosenOrderAheadStatusLayout)
        choosePickupMethodLayout = view.findViewById(R.id.choosePickupMethodLayout)
        chooseYourVehicleLayout = view.findViewById(R.id.chooseYourVehicleLayout)
        readyToGoLayout = view.findViewById(R.id.readyToGoLayout)
        chosenVehicleLayout = view.findViewById(R.id.chosenVehicleLayout)
        chosenPickupMethodLayout = view.findViewById(R.id.chosenPickupMethodLayout)
        vehicleOptionsRV = view.findViewById(R.id.vehicleOptionsRV)

        chosenVehicleTitleText = view.findViewById(R.id.chosenVehicleTitleText)
        chosenVehicleModelText = view.findViewById(R.id.chosenVehicleModelText)
        chosenPickupMethodText = view.findViewById(R.id.chosenPickupMethodText)
        closeIcon = view.findViewById(R.id.closeIcon)
        beginOrderButton = view.findViewById(R.id.beginOrderButton)
        loader = view.findViewById(R.id.loader)

        carryOutAvailableAtText = view.findViewById(R.id.carryOutAvailableAtText)
        curbsideAvailableAtText = view.findViewById(R.id.curbsideAvailableAtText)
        driveThruAvailableAtText = view.findViewById(R.id.driveThruAvailableAtText)

        carryOutButtonIcon = view.findViewById(R.id.carryOutButtonIcon)
        carryOutButtonText = view.findViewById(R.id.carryOutButtonText)

        driveThruButtonText = view.findViewById(R.id.driveThruButtonText)
        driveThruButtonIcon = view.findViewById(R.id.driveThruButtonIcon)

        curbsideButtonText = view.findViewById(R.id.curbsideButtonText)
        curbsideButtonIcon = view.findViewById(R.id.curbsideButtonIcon)

        distanceLayout = view.findViewById(R.id.distanceLayout)

        bindCurrentStoreData(args.store)
        // Gives the store to the view model that later emits the per-method available times and
        // next pickup time collected below.
        orderAheadBeginOrderViewModelSkip.initializeOrderAheadAvailableHours(args.store)
        initializeStepListener()
        initializeVehicleList()
        initializeCloseIcon()
        initializeBeginOrderButton()
        initializeStartCartListener()
        initializeCurbsideAvailableTimeListeners()
        initializeCarryOutAvailableTimeListener()
        initializeDriveThruAvailableTimeListener()
        initializeOrderAheadNoPickupOptionsListener()

        initializeLocationListener()
        // The distance row's visibility follows location permission only in this mode. Otherwise
        // it keeps whatever the store binding and layout give it.
        if (SkipSDKSettings.isSDKApplication()) {
            initializeLocationPermissionListener()
        }
    }

    /**
     * A blank emission means curbside can be chosen now: the button is enabled with the normal
     * on-primary border and colors. Any other text is shown through the skip_mco_available_time
     * format, for example an emission "3:00 PM" fills that string's argument, and the button is
     * disabled and dimmed. The carry-out and drive-thru collectors below repeat this logic, so
     * change all three together.
     */
    private fun initializeCurbsideAvailableTimeListeners() {
        orderAheadBeginOrderViewModelSkip.curbsideAvailableTime
            .onEach {
                if (it.isBlank()) {
                    curbsideAvailableAtText?.hide()
                    curbsideButtonLayout?.isClickable = true
                    curbsideButtonLayout?.isEnabled = true
                    // Colors and drawables are set only while a context is attached. The
                    // visibility and enabled changes above happen either way.
                    context?.let { context ->
                        val textColor =
                            ContextCompat.getColor(context, R.color.skip_mco_color_on_primary)
                        curbsideButtonLayout?.background =
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.border_color_on_primary_color_30
                            )
                        curbsideButtonIcon?.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
                        curbsideButtonText?.setTextColor(textColor)
                    }
                } else {
                    curbsideAvailableAtText?.show()
                    curbsideAvailableAtText?.text = getString(R.string.skip_mco_available_time, it)
                    curbsideButtonLayout?.isClickable = false
                    curbsideButtonLayout?.isEnabled = false
                    context?.let { context ->
                        val textColor =
                            ContextCompat.getColor(
                                context,
                                R.color.skip_mco_unselected_on_primary
                            )
                        curbsideButtonLayout?.background =
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.rounded_primary_color_30
                            )
                        curbsideButtonIcon?.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
                        curbsideButtonText?.setTextColor(textColor)
                    }
                }
            }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Same rule as the curbside collector, applied to the carry-out button and its availability
     * text.
     */
    private fun initializeCarryOutAvailableTimeListener() {
        orderAheadBeginOrderViewModelSkip.carryOutAvailableTime
            .onEach {
                if (it.isBlank()) {
                    carryOutAvailableAtText?.hide()
                    carryOutButtonLayout?.isClickable = true
                    carryOutButtonLayout?.isEnabled = true
                    context?.let { context ->
                        val textColor =
                            ContextCompat.getColor(context, R.color.skip_mco_color_on_primary)
                        carryOutButtonLayout?.background =
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.border_color_on_primary_color_30
                            )
                        carryOutButtonIcon?.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
                        carryOutButtonText?.setTextColor(textColor)
                    }
                } else {
                    carryOutAvailableAtText?.show()
                    carryOutAvailableAtText?.text = getString(R.string.skip_mco_available_time, it)
                    carryOutButtonLayout?.isClickable = false
                    carryOutButtonLayout?.isEnabled = false
                    context?.let { context ->
                        val textColor =
                            ContextCompat.getColor(
                                context,
                                R.color.skip_mco_unselected_on_primary
                            )
                        carryOutButtonLayout?.background =
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.rounded_primary_color_30
                            )
                        carryOutButtonIcon?.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
                        carryOutButtonText?.setTextColor(textColor)
                    }
                }
            }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Same rule as the curbside collector, applied to the drive-thru button and its availability
     * text.
     */
    private fun initializeDriveThruAvailableTimeListener() {
        orderAheadBeginOrderViewModelSkip.driveThruAvailableTime
            .onEach {
                if (it.isBlank()) {
                    driveThruAvailableAtText?.hide()
                    driveThruButtonLayout?.isClickable = true
                    driveThruButtonLayout?.isEnabled = true
                    context?.let { context ->
                        val textColor =
                            ContextCompat.getColor(context, R.color.skip_mco_color_on_primary)

                        driveThruButtonLayout?.background =
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.border_color_on_primary_color_30
                            )
                        driveThruButtonIcon?.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
                        driveThruButtonText?.setTextColor(textColor)
                    }
                } else {
                    driveThruAvailableAtText?.show()
                    driveThruAvailableAtText?.text =
                        getString(R.string.skip_mco_available_time, it)
                    driveThruButtonLayout?.isClickable = false
                    driveThruButtonLayout?.isEnabled = false
                    context?.let { context ->
                        val textColor =
                            ContextCompat.getColor(
                                context,
                                R.color.skip_mco_unselected_on_primary
                            )
                        driveThruButtonLayout?.background =
                            ContextCompat.getDrawable(
                                context,
                                R.drawable.rounded_primary_color_30
                            )
                        driveThruButtonIcon?.setColorFilter(textColor, PorterDuff.Mode.SRC_IN)
                        driveThruButtonText?.setTextColor(textColor)
                    }
                }
            }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * isEmpty is used here, not isBlank as in the per-method collectors, so only a zero-length
     * string removes the notice. Any other text shows it with the next available time, and its OK
     * button dismisses the sheet, which runs onDismiss.
     */
    private fun initializeOrderAheadNoPickupOptionsListener() {
        orderAheadBeginOrderViewModelSkip.pickupNextAvailableTime
            .onEach {
                if (it.isEmpty()) {
                    binding.orderAheadNoPickupOptionsLayout.remove()
                } else {
                    binding.orderAheadNoPickupOptionsLayout.show()
                    binding.noPickupOptionsNextAvailableTime.text =
                        getString(R.string.skip_mco_available_time, it)
                    // The click listener is assigned again on each non-empty emission, and each
                    // new one replaces the last.
                    binding.noPickupOptionsOkayButton.setOnClickListener { dismiss() }
                }
            }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun initializeCloseIcon() {
        // When the nearby-stores list is enabled, the sheet pops back to it. Otherwise there is no
        // screen to return to, so the SDK is exited.
        closeIcon?.setOnClickListener {
            if (SkipSDKSettings.showNearbyStores) {
                findNavController().popBackStack()
            } else {
                SkipUISDK.exitSkip(false)
            }
        }
    }

    /**
     * Runs once from onViewCreated. It fills the header from the store, then the distance row,
     * then the order-type buttons.
     */
    private fun bindCurrentStoreData(store: SkipStore) {
        retailerLogo?.let {
            Glide.with(this)
                .load(store.retailer?.logoUrl)
                .into(it)
        }

        // The name field shows store.city, not a store name property.
        storeNameText?.text = store.city
        addressText?.text = store.address

        // storeHours takes priority over orderAheadHours, and the hours text is hidden when both
        // are null. The !! calls depend on the null checks just before them.
        if (store.storeHours != null) {
            openHoursText?.let { store.storeHours!!.showOpenHoursForHours(it) }
        } else if (store.orderAheadHours != null) {
            openHoursText?.let { store.orderAheadHours!!.showOpenHoursForHours(it) }
        } else {
            openHoursText?.hide()
        }

        bindDistanceData()

        setupAvailableOrderAheadOptions()
    }

    /**
     * Only buttons whose type appears in store.orderTypes are shown and given a click handler. Any
     * other button keeps the visibility and clickability set by the layout and the time
     * collectors. The store's PICKUP type is presented as the carry-out button.
     */
    private fun setupAvailableOrderAheadOptions() {
        args.store.orderTypes.forEach { storeOrderType ->
            when (storeOrderType) {
                SkipStoreOrderType.PICKUP -> {
                    carryOutButtonLayout?.show()
                    carryOutButtonLayout?.setOnClickListener {
                        orderAheadBeginOrderViewModelSkip.orderAheadTypeSelected(SkipOrderType.PICKUP)
                    }
                }
                SkipStoreOrderType.CURBSIDE -> {
                    curbsideButtonLayout?.show()
                    curbsideButtonLayout?.setOnClickListener {
                        orderAheadBeginOrderViewModelSkip.orderAheadTypeSelected(SkipOrderType.CURBSIDE)
                    }
                }
                SkipStoreOrderType.DRIVE_THRU -> {
                    driveThruButtonLayout?.show()
                    driveThruButtonLayout?.setOnClickListener {
                        orderAheadBeginOrderViewModelSkip.orderAheadTypeSelected(SkipOrderType.DRIVE_THRU)
                    }
                }
            }
        }
    }

    /**
     * The emitted location itself is not used. Each emission just recomputes the distance row from
     * args.store, through inStoreForScanAndGo and calculatedDistance.
     */
    private fun initializeLocationListener() {
        locationViewModel.location
            .onEach {
                bindDistanceData()
            }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * When inStoreForScanAndGo is true, the row shows the "you are here" text with the here icon
     * in clickable blue. Otherwise it shows the store's calculatedDistance in the miles-away
     * string with the directions icon in the unselected color. The text is set even without a
     * context, but the color is only set while one is attached.
     */
    private fun bindDistanceData() {
        if (args.store.inStoreForScanAndGo()) {
            distanceText?.text = getString(R.string.skip_mco_you_are_here)
            distanceIcon?.let {
                Glide.with(this)
                    .load(R.drawable.here_icon)
                    .into(it)
            }
            context?.let {
                distanceText?.setTextColor(
                    getColorCompat(
                        it,
                        R.color.skip_mco_clickable_blue
                    )
                )
            }
        } else {
            distanceText?.text =
                getString(
                    R.string.skip_mco_distance_miles_away,
                    args.store.calculatedDistance.toString(1)
                )
            distanceIcon?.let {
                Glide.with(this)
                    .load(R.drawable.directions_icon)
                    .into(it)
            }
            context?.let {
                distanceText?.setTextColor(
                    getColorCompat(
                        it,
                        R.color.skip_mco_unselected_on_primary
                    )
                )
            }
        }
    }

    /**
     * The when statement covers all four statuses, and only GRANTED shows the distance row.
     * DEFAULT, DENIED and DENIED_ALWAYS all remove it.
     */
    private fun initializeLocationPermissionListener() {
        permissionViewModel.locationPermissionStatus.onEach { permission ->
            when (permission) {
                PermissionStatusSkip.DENIED -> distanceLayout?.remove()
                PermissionStatusSkip.DEFAULT -> distanceLayout?.remove()
                PermissionStatusSkip.GRANTED -> distanceLayout?.show()
                PermissionStatusSkip.DENIED_ALWAYS -> distanceLayout?.remove()
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Each emission replaces the adapter's list and calls notifyDataSetChanged, so the whole list
     * is redrawn with no per-item diffing.
     */
    private fun initializeVehicleList() {
        vehicleOptionsRV?.adapter = vehicleOptionsAdapter

        orderAheadBeginOrderViewModelSkip.orderAheadVehicles.onEach {
            vehicleOptionsAdapter.setVehicles(it)
            vehicleOptionsAdapter.notifyDataSetChanged()
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * The view model's step decides which layouts are on screen. ChoosePickupMethod shows only the
     * method picker. ChooseYourVehicle shows the chosen-method summary above the vehicle list.
     * ReadyToGo shows the summary and the ready layout. Click handlers are set again on every
     * emission, so a tap always goes to the step that is current at that moment.
     */
    private fun initializeStepListener() {
        orderAheadBeginOrderViewModelSkip.beginOrderAheadStep.onEach {
            when (it) {
                // This branch leaves chosenPickupMethodLayout and its click handler as they were,
                // and removes their parent status layout instead.
                OrderAheadBeginOrderViewModel.OrderAheadBeginningStep.ChoosePickupMethod -> {
                    chosenOrderAheadStatusLayout?.remove()
                    orderAheadSelectorLayout?.show()
                    choosePickupMethodLayout?.show()
                    chosenVehicleLayout?.remove()
                    chooseYourVehicleLayout?.remove()
                    readyToGoLayout?.remove()
                }
                OrderAheadBeginOrderViewModel.OrderAheadBeginningStep.ChooseYourVehicle -> {
                    orderAheadSelectorLayout?.show()
                    chosenPickupMethodLayout?.show()
                    chosenOrderAheadStatusLayout?.show()
                    chooseYourVehicleLayout?.show()
                    choosePickupMethodLayout?.remove()
                    chosenVehicleLayout?.remove()
                    readyToGoLayout?.remove()
                    setSelectedMethodText()
                    // Tapping the chosen-method summary goes back to picking a method.
                    chosenPickupMethodLayout?.setOnClickListener {
                        orderAheadBeginOrderViewModelSkip.stepSelected(OrderAheadBeginOrderViewModel.OrderAheadBeginningStep.ChoosePickupMethod)
                    }
                }
                OrderAheadBeginOrderViewModel.OrderAheadBeginningStep.ReadyToGo -> {
                    orderAheadSelectorLayout?.show()
                    chosenOrderAheadStatusLayout?.show()
                    choosePickupMethodLayout?.remove()
                    chooseYourVehicleLayout?.remove()
                    readyToGoLayout?.show()
                    setSelectedMethodText()
                    chosenPickupMethodLayout?.setOnClickListener {
                        orderAheadBeginOrderViewModelSkip.stepSelected(OrderAheadBeginOrderViewModel.OrderAheadBeginningStep.ChoosePickupMethod)
                    }
                    // In ReadyToGo, the vehicle summary can also be tapped to go back to the
                    // vehicle list.
                    chosenVehicleLayout?.setOnClickListener {
                        orderAheadBeginOrderViewModelSkip.stepSelected(OrderAheadBeginOrderViewModel.OrderAheadBeginningStep.ChooseYourVehicle)
                    }
                    // A vehicle row is shown only for CURBSIDE and DRIVE_THRU. For PICKUP or a
                    // null type, the vehicle summary is removed.
                    if (orderAheadBeginOrderViewModelSkip.selectedOrderAheadType == SkipOrderType.CURBSIDE
                        || orderAheadBeginOrderViewModelSkip.selectedOrderAheadType == SkipOrderType.DRIVE_THRU
                    ) {
                        setSelectedVehicleText()
                        chosenVehicleLayout?.show()
                    } else {
                        chosenVehicleLayout?.remove()
                    }
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * The shared view model is reset on every dismiss, so the next opening starts from a clean
     * state. The SDK is exited only when no cart start is in flight and there is no nearby-stores
     * screen to fall back to.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        orderAheadBeginOrderViewModelSkip.resetOrderAheadStatus()
        if (!startingCart && !SkipSDKSettings.showNearbyStores) {
            SkipUISDK.exitSkip(false)
        }
    }

    /**
     * Adapter callback. The selected vehicle goes to the view model, which owns the selection and
     * any step change that follows.
     */
    override fun vehicleSelected(vehicle: OrderAheadVehicle) {
        orderAheadBeginOrderViewModelSkip.selectedVehicle(vehicle)
    }

    /**
     * PICKUP and DRIVE_THRU take their label from string resources. CURBSIDE uses the enum name
     * run through capitalizeWords, and null gives an empty label. The whole label is bold, and
     * TextUtils.concat keeps that span when it adds the plain prefix and a space in front.
     */
    private fun setSelectedMethodText() {
        val orderTypeText = when (val orderType = orderAheadBeginOrderViewModelSkip.selectedOrderAheadType) {
            SkipOrderType.PICKUP -> SpannableStringBuilder(getString(R.string.skip_mco_carry_out).capitalizeWords())
            SkipOrderType.CURBSIDE -> SpannableStringBuilder(orderType.name.capitalizeWords())
            SkipOrderType.DRIVE_THRU -> SpannableStringBuilder(getString(R.string.skip_mco_drive_thru).capitalizeWords())
            null -> SpannableStringBuilder("")
        }
        // With a null type the span covers the range 0 to 0, so only the prefix shows.
        orderTypeText.setSpan(
            StyleSpan(Typeface.BOLD), 0, orderTypeText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        chosenPickupMethodText?.text = TextUtils.concat(
            getString(R.string.skip_mco_pick_up_method_colon),
            " ",
            orderTypeText
        )
    }

    /**
     * A non-null body sets startingCart before the request goes out, so a dismiss caused by the
     * cart starting does not exit the SDK.
     */
    private fun initializeBeginOrderButton() {
        beginOrderButton?.setOnClickListener {
            val orderAheadRequestBody = orderAheadBeginOrderViewModelSkip.orderAheadRequestBody
            if (orderAheadRequestBody == null) {
                // Without a request body, go back to choosing the pickup method.
                orderAheadBeginOrderViewModelSkip.stepSelected(OrderAheadBeginOrderViewModel.OrderAheadBeginningStep.ChoosePickupMethod)
            } else {
                startingCart = true
                // The result of this call comes back through ShoppingViewModel.startingCart, which
                // initializeStartCartListener collects.
                shoppingViewModel.startOrderAheadCart(args.store.id, orderAheadRequestBody)
            }
        }
    }

    /**
     * Builds the summary as "color type" from the enum names, in bold, after the vehicle prefix,
     * and puts the make and model on a second line of text.
     */
    private fun setSelectedVehicleText() {
        val selectedVehicle = orderAheadBeginOrderViewModelSkip.selectedVehicle

        // If the vehicle, its color or its type is null, StringBuilder.append writes the word
        // "null" in that slot.
        val vehicleTypeText = StringBuilder()
            .append(selectedVehicle?.color?.name?.capitalizeWords())
            .append(" ")
            .append(selectedVehicle?.type?.name?.capitalizeWords())
            .toString()

        val vehicleTypeSpan = SpannableStringBuilder(vehicleTypeText)
        vehicleTypeSpan.setSpan(
            StyleSpan(Typeface.BOLD),
            0,
            vehicleTypeSpan.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        chosenVehicleTitleText?.text = TextUtils.concat(
            getString(R.string.skip_mco_vehicle_colon),
            " ",
            vehicleTypeSpan
        )
        // A null vehicle or makeAndModel sets the text to null, which shows nothing.
        chosenVehicleModelText?.text = selectedVehicle?.makeAndModel
    }

    /**
     * LOADING shows the loader. ERROR hides it, opens the error alert and clears startingCart so a
     * later dismiss behaves normally again. Every other status, SUCCESS included, is ignored here,
     * so the loader stays up after a successful start.
     */
    private fun initializeStartCartListener() {
        shoppingViewModel.startingCart.onEach {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    loader?.show()
                }
                ResourceStatus.ERROR -> {
                    loader?.hide()
                    // The ERROR branch requires errorResponse and statusCode to be non-null, and
                    // the !! calls throw if either is missing. The error goes to the alert
                    // destination under the "error" key.
                    val bundle = bundleOf("error" to NetworkSkipError(
                        "Uh Oh",
                        it.errorResponse!!,
                        it.statusCode!!,
                        getString(R.string.skip_mco_okay)
                    ))
                    findNavController().navigate(R.id.showErrorAlert, bundle)
                    startingCart = false
                }
                else -> Unit
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // This flow only drives the loader. SUCCESS and ERROR both just hide it, and UNINTIALIZED
        // leaves it unchanged.
        shoppingViewModel.setOrderAheadRequestType.onEach {
            when (it.status) {
                ResourceStatus.LOADING -> {
                    loader?.show()
                }
                ResourceStatus.SUCCESS -> {
                    loader?.hide()
                }
                ResourceStatus.ERROR -> {
                    loader?.hide()
                }
                ResourceStatus.UNINTIALIZED -> {}
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Goes to the add-vehicle screen through the generated directions, using the navigateSafe
     * helper.
     */
    override fun addNewVehicleSelected() {
        navigateSafe(OrderAheadBeginOrderBottomSheetDirections.showAddNewVehicleScreen())
    }

    /**
     * The view fields are not cleared here, but the collectors that write to them stop with the
     * view lifecycle.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }
}
