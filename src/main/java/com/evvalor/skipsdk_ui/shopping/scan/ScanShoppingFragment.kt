/*
 * Runs the in-store scan screen: a CameraX back-camera preview plus an image-analysis stream that
 * ML Kit decodes, with every decoded barcode passed to ShoppingViewModel.scanItem. Camera setup is
 * driven by the camera permission status flow, so nothing binds until it reports GRANTED and a
 * ProcessCameraProvider has arrived from CameraXViewModel. The remaining collectors, all tied to
 * the view lifecycle, show or hide the weigh queue, shopping list, aisle button and retailer logo
 * from shared view-model and SDK state. A NavController listener turns the scanner flag on only
 * while the shopping trip main destination is shown.
 */
package com.evvalor.skipsdk_ui.shopping.scan

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import com.evvalor.skipsdk_ui.R
import com.evvalor.skipsdk_ui.SkipUISDK
import com.evvalor.skipsdk_ui.helpers.LocationViewModelFactorySkip
import com.evvalor.skipsdk_ui.helpers.convertToBarcodeTypeSkip
import com.evvalor.skipsdk_ui.helpers.hide
import com.evvalor.skipsdk_ui.helpers.navigateSafe
import com.evvalor.skipsdk_ui.helpers.remove
import com.evvalor.skipsdk_ui.helpers.show
import com.evvalor.skipsdk_ui.map.PermissionsViewModelFactorySkip
import com.evvalor.skipsdk_ui.shopping.scan.scanner.CameraXViewModel
import com.evvalor.skipsdk_ui.shopping.scan.shoppingList.ScanScreenShoppingListAdapter
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.helpers.extensions.itemsNeedingWeighed
import com.evvalor.skipshopper.SkipSDK.helpers.network.ResourceStatus
import com.evvalor.skipshopper.SkipSDK.location.LocationTrackerSkip
import com.evvalor.skipshopper.SkipSDK.permissions.PermissionsController
import com.evvalor.skipshopper.SkipSDK.viewmodel.lists.ShoppingListsViewModel
import com.evvalor.skipshopper.SkipSDK.viewmodel.location.LocationViewModelSkip
import com.evvalor.skipshopper.SkipSDK.viewmodel.permissions.PermissionsViewModelSkip
import com.evvalor.skipshopper.SkipSDK.viewmodel.shopping.ShoppingViewModel
import com.evvalor.skipshopper.SkipSDK.viewmodel.shopping.aisles.AisleLocationViewModel
import model.PermissionStatusSkip
import model.SkipCart
import com.scottymack.circleview.CircleView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * View-model fields must be ready before onViewCreated, and view fields are only valid between
 * onViewCreated and onDestroyView; every view access goes through safe calls or the listed
 * preconditions.
 */
internal class ScanShoppingFragment : Fragment() {

    /**
     * activityViewModels hands back the activity-scoped instances, so these three share state with
     * the product card, weigh queue and other sheets this screen navigates to.
     */
    private val aisleLocationViewModel: AisleLocationViewModel by activityViewModels()
    private val shoppingListViewModel: ShoppingListsViewModel by activityViewModels()
    private val shoppingViewModel: ShoppingViewModel by activityViewModels()

    /**
     * Camera objects stay null until the provider arrives and are replaced on every bind.
     */
    private var previewUseCase: Preview? = null
    private var analysisUseCase: ImageAnalysis? = null
    private var barcodeScanner: BarcodeScanner? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var cameraSelector: CameraSelector? = null
    /**
     * Scoped to this fragment and created in onCreate; it supplies the ProcessCameraProvider as
     * LiveData.
     */
    private var cameraXViewModel: CameraXViewModel? = null
    /**
     * Activity-scoped and set in onCreate, before onViewCreated starts collecting its
     * cameraPermissionStatus flow.
     */
    internal var permissionViewModel: PermissionsViewModelSkip? = null
    private var locationViewModel: LocationViewModelSkip? = null

    /**
     * Looked up in onViewCreated; bindPreviewUseCase needs it non-null.
     */
    private var scannerPreview: PreviewView? = null
    private val cameraExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var shoppingListButtonLayout: ConstraintLayout? = null
    private var aisleLocationButtonLayout: ConstraintLayout? = null
    private var multipleNearbyStoresDropdownLayout: ConstraintLayout? = null
    private var weighQueueLayout: ConstraintLayout? = null
    private var allowCameraAccessButton: Button? = null

    private var weighQueueCount: TextView? = null
    private var weighQueueTitleText: TextView? = null
    private var weighQueueBackgroundColor: CircleView? = null

    private var shoppingListLayout: ConstraintLayout? = null
    private var shoppingListName: TextView? = null
    private var shoppingListCloseButton: ImageView? = null
    private var shoppingListRV: RecyclerView? = null

    private var needCameraAccessLayout: ConstraintLayout? = null

    private var retailerLogo: ImageView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_scan_screen_shopping_skip, container, false)

    /**
     * View models are created here because onCreate runs before onViewCreated, whose
     * setupObservers reads permissionViewModel; if it were still null, the safe call would skip
     * the permission collection and the camera would never start.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        cameraXViewModel = ViewModelProvider(
            this,
            ViewModelProvider.AndroidViewModelFactory.getInstance(
                requireActivity().application
            )
        ).get(CameraXViewModel::class.java)

        // One controller is passed to both factories, but ViewModelProvider returns an existing
        // activity-scoped instance without calling the factory, so on a later fragment instance
        // this controller is only used by the bind calls if the view models are new.
        val permissionsController = PermissionsController(applicationContext = requireActivity().applicationContext)
        setupPermissionsViewModel(permissionsController)
        setupLocationViewModel(permissionsController)
    }

    /**
     * Views are looked up before any setup call, since the setup functions reach them through safe
     * calls and would silently do nothing if run first.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        needCameraAccessLayout = view.findViewById(R.id.needCameraAccessLayout)
        allowCameraAccessButton = view.findViewById(R.id.allowCameraAccessButton)
        scannerPreview = view.findViewById(R.id.scanner_preview)
        multipleNearbyStoresDropdownLayout = view.findViewById(R.id.multipleNearbyStoresDropdownLayout)
        weighQueueLayout = view.findViewById(R.id.weighQueueLayout)
        weighQueueCount = view.findViewById(R.id.weighQueueCountText)
        weighQueueTitleText = view.findViewById(R.id.weighQueueTitle)
        weighQueueBackgroundColor = view.findViewById(R.id.weighQueueButtonBackgroundColor)
        shoppingListCloseButton = view.findViewById(R.id.shoppingListCloseButton)

        shoppingListLayout = view.findViewById(R.id.shoppingListLayout)
        shoppingListButtonLayout = view.findViewById(R.id.shoppingListButtonLayout)
        aisleLocationButtonLayout = view.findViewById(R.id.aisleButtonLayout)
        shoppingListRV = view.findViewById(R.id.shoppingListRV)
        shoppingListName = view.findViewById(R.id.shoppingListName)
        retailerLogo = view.findViewById(R.id.retailerLogo)

        setupObservers()
        setupWeighQueueLayout()
        setupShoppingListLayout()
        setupAisleButtonLayout()
        setupMultipleNearbyStoresDropdown()
        setupAisleListener()
        setupShoppingListListener()
        setupShoppingCartListener()
        setupStoreListener()

        initializeRetailerLogo()
        setupDestinationListeners()
        initializeVibrateForScanListener()
        // A scan that finds an item opens the product card for it.
        shoppingViewModel.currentItem.onEach { item ->
            if (item != null) navigateSafe(ScanShoppingFragmentDirections.showProductCard(item))
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        // The result of the request comes back through cameraPermissionStatus and is handled by
        // handleCameraPermissionStatusReceived.
        allowCameraAccessButton?.setOnClickListener {
            permissionViewModel?.requestCameraPermission()
        }

    }

    /**
     * Each retailer emission posts a Glide load of its logo URL onto the view's queue; if the view
     * is already gone, view is null and nothing is posted.
     */
    private fun initializeRetailerLogo() {
        shoppingViewModel.retailer.onEach { retailer ->
            view?.post {
                retailerLogo?.let { retailerLogoImageView ->
                    Glide.with(this)
                        .load(retailer.logoUrl)
                        .into(retailerLogoImageView)
                }
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Does nothing until setupCamera has stored a provider; unbinding everything first keeps a
     * second call from leaving duplicate preview or analysis use cases bound.
     */
    private fun bindAllCameraUseCases() {
        cameraProvider?.let {
            // Unbinds all use cases before rebinding
            it.unbindAll()
            bindPreviewUseCase()
            bindAnalyseUseCase()
        }
    }

    /**
     * Called on each GRANTED status; it selects the back lens, and each provider delivery stores
     * the provider and then binds every time the permission flow reports GRANTED.
     */
    private fun setupCamera() {
        cameraSelector = CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_BACK).build()
        // The LiveData observer and the permission collection it starts both follow the view
        // lifecycle, so a recreated view does not keep the old view's observers.
        cameraXViewModel?.processCameraProvider?.observe(viewLifecycleOwner) { provider ->
            cameraProvider = provider
            permissionViewModel?.cameraPermissionStatus?.onEach {
                if (it == PermissionStatusSkip.GRANTED) bindAllCameraUseCases()
            }?.launchIn(viewLifecycleOwner.lifecycleScope)
        }
    }

    /**
     * Rebinds the camera when the fragment returns to the foreground; on the first resume the
     * provider is usually not there yet, so the call is a no-op.
     */
    override fun onResume() {
        super.onResume()
        bindAllCameraUseCases()
    }

    /**
     * Requires setupCamera to have set cameraSelector and onViewCreated to have found
     * scannerPreview, since both are dereferenced with !!.
     */
    private fun bindPreviewUseCase() {
        if (cameraProvider == null) { return }
        // The previous Preview is unbound first so only the newly built one feeds the PreviewView
        // surface.
        if (previewUseCase != null) { cameraProvider!!.unbind(previewUseCase) }

        previewUseCase = Preview.Builder().build()
        previewUseCase!!.setSurfaceProvider(scannerPreview!!.surfaceProvider)
        // A bind failure is logged under SCANNER and the screen keeps running without a preview.
        try { cameraProvider!!.bindToLifecycle(viewLifecycleOwner, cameraSelector!!, previewUseCase) }
        catch (illegalStateException: IllegalStateException) { Log.e("SCANNER", illegalStateException.message.toString()) }
        catch (illegalArgumentException: IllegalArgumentException) { Log.e("SCANNER", illegalArgumentException.message.toString()) }
    }

    private fun bindAnalyseUseCase() {
        // Only UPC-A, UPC-E and Code 128 are decoded; other symbologies in the frame are not
        // reported.
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(
                Barcode.FORMAT_UPC_A,
                Barcode.FORMAT_UPC_E,
                Barcode.FORMAT_CODE_128
            ).build()
        // The previous bind's client is closed, so only the bound analyzer's client stays open.
        this.barcodeScanner?.close()
        // The new client is kept in a local as well, so the analyzer lambda always uses the client
        // created in this same bind.
        val barcodeScanner = BarcodeScanning.getClient(options)
        this.barcodeScanner = barcodeScanner


        // With KEEP_ONLY_LATEST, frames that arrive while an image is still open are dropped and
        // only the newest is delivered, so the analyzer never builds a backlog while ML Kit is
        // working.
        analysisUseCase = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()

        // The analyzer runs on the main executor, so scanItem is reached on the main thread.
        analysisUseCase?.setAnalyzer(
            ContextCompat.getMainExecutor(requireContext())
        ) { imageProxy ->
            processImageProxy(barcodeScanner, imageProxy)
        }
        // Bound to the view lifecycle, so CameraX stops analysis when the view stops and resumes
        // it with the view. A failed bind is only logged, as for the preview.
        try { cameraProvider?.bindToLifecycle(viewLifecycleOwner, cameraSelector!!, analysisUseCase) }
        catch (illegalStateException: IllegalStateException) { Log.e("SCANNER", illegalStateException.message.toString()) }
        catch (illegalArgumentException: IllegalArgumentException) { Log.e("SCANNER", illegalArgumentException.message.toString()) }

    }

    /**
     * Wraps the camera frame with its rotation so ML Kit reads the code upright, then reports each
     * barcode found; a frame holding two supported codes leads to two scanItem calls in that
     * order.
     */
    @ExperimentalGetImage
    private fun processImageProxy(barcodeScanner: BarcodeScanner, imageProxy: ImageProxy) {

        val inputImage = InputImage.fromMediaImage(imageProxy.image!!, imageProxy.imageInfo.rotationDegrees)

        barcodeScanner.process(inputImage)
            .addOnSuccessListener { barcodes ->
                for (barcode in barcodes) {
                    Log.d("Barcode Scanner", barcode.rawValue.toString())
                    // The ML Kit format constant is converted to the SDK's barcode type before the
                    // scan is handed over.
                    shoppingViewModel.scanItem(barcode.rawValue.toString(), convertToBarcodeTypeSkip(barcode.format))
                }
            }
            .addOnFailureListener {
                // A failed decode is only logged; the frame is still closed by the complete
                // listener that follows.
                Log.e("Barcode Scanner", it.message.toString())
            }.addOnCompleteListener {
                // When the image is from CameraX analysis use case, must call image.close() on received
                // images when finished using them. Otherwise, new images may not be received or the camera
                // may stall.
                imageProxy.close()
            }
    }

    /**
     * Make sure vibration is triggered
     */
    private fun initializeVibrateForScanListener() {
        // Only true emissions trigger feedback; false values are ignored.
        shoppingViewModel.vibrateForScan.onEach {
            if (!it) {
                return@onEach
            }
            vibrateForScanFeedback()
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Small period of vibration so that shoppers know a scan has gone through
     */
    private fun vibrateForScanFeedback() {
        // Any failure is swallowed; for example, once the fragment is detached, context is null,
        // the non-null cast to Vibrator throws, and the scan simply gives no vibration.
        try {
            val vibrator = (context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // VibrationEffect was introduced in API 26
                // A 200 ms pulse at the device's default strength.
                vibrator.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                // Before API 26 the millisecond overload gives the same 200 ms pulse.
                vibrator.vibrate(200)
            }
        } catch (_: Exception) {}
    }

    /**
     * The scanner flag is true only while the destination is shoppingTripMainFragment; any other
     * destination, including the product card or bottom sheets opened from here, sets it false.
     */
    private val shoppingMainListener = NavController.OnDestinationChangedListener { _, destination, _ ->
        when (destination.id) {
            R.id.shoppingTripMainFragment -> shoppingViewModel.setScannerEnabled(true)
            else -> shoppingViewModel.setScannerEnabled(false)
        }
    }

    /**
     * If the SDK's base activity or its controller is null, nothing is registered; otherwise the
     * NavController also calls the listener at once with its current destination.
     */
    private fun setupDestinationListeners() {
        SkipUISDK.skipSDKBaseActivity?.navController?.addOnDestinationChangedListener(shoppingMainListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Added again by the next onViewCreated; a destroyed view leaves no listener behind.
        SkipUISDK.skipSDKBaseActivity?.navController?.removeOnDestinationChangedListener(shoppingMainListener)
    }

    /**
     * The view model is activity-scoped, and its tracker is bound to this fragment's lifecycle
     * together with the activity and its fragment manager.
     */
    private fun setupLocationViewModel(permissionsController: PermissionsController) {
        val locationTracker = LocationTrackerSkip(permissionsController)
        locationViewModel = ViewModelProvider(
            requireActivity(),
            LocationViewModelFactorySkip(locationTracker)
        )
            .get(LocationViewModelSkip::class.java)
        locationViewModel?.locationTracker?.bind(lifecycle, requireActivity(), requireActivity().supportFragmentManager)
    }

    /**
     * The permissions controller is bound to the fragment lifecycle, not the view lifecycle, using
     * the activity's fragment manager.
     */
    private fun setupPermissionsViewModel(permissionsController: PermissionsController) {
        permissionViewModel = ViewModelProvider(
            requireActivity(),
            PermissionsViewModelFactorySkip(permissionsController)
        ).get(PermissionsViewModelSkip::class.java)

        permissionViewModel?.permissionsController?.bind(lifecycle, requireActivity().supportFragmentManager)
    }

    /**
     * The items are taken from SkipSDK.currentCart at click time and passed to the weigh queue
     * destination as an array argument.
     */
    private fun setupWeighQueueLayout() {
        weighQueueLayout?.setOnClickListener {
            val itemsNeedingWeigh = itemsNeedingWeighed(SkipSDK.currentCart).toTypedArray()
            val action = ScanShoppingFragmentDirections.showWeighQueue(itemsNeedingWeigh)
            navigateSafe(action)
        }
    }

    private fun setupShoppingCartListener() {
        // A null trip is skipped, leaving the weigh queue button as it was after the last cart.
        SkipSDK.shoppingTripData.onEach {
            it?.apply {
                bindScanScreenCartData(cart)
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun bindScanScreenCartData(cart: SkipCart) {
        maybeShowWeighQueue(cart)
    }

    /**
     * The badge shows how many cart items still need weighing; for example, three such items show
     * the button with "3", and an empty result hides it.
     */
    private fun maybeShowWeighQueue(cart: SkipCart) {
        val items = itemsNeedingWeighed(cart)
        if (items.isNotEmpty()) {
            weighQueueLayout?.show()
            weighQueueCount?.text = items.size.toString()
        } else {
            weighQueueLayout?.hide()
        }
    }

    private fun setupStoreListener() {
        // Every store emission starts an aisle load for that store's id, whose result reaches
        // setupAisleListener.
        shoppingViewModel.store.onEach {
            aisleLocationViewModel.loadAisleLocationsForStore(it.id)
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun setupShoppingListLayout() {
        // Hidden at first, so the button appears only after the flow emits true.
        shoppingListButtonLayout?.hide()

        shoppingViewModel.shouldShowShoppingListLayout.onEach {
            if (it) shoppingListButtonLayout?.show()
            else shoppingListButtonLayout?.hide()
        }.launchIn(viewLifecycleOwner.lifecycleScope)

        shoppingListButtonLayout?.setOnClickListener {
            val action = ScanShoppingFragmentDirections.showShoppingListPickSheet()
            navigateSafe(action)
        }

        // The current list is updated first, then the selection is cleared with null; a null
        // currentShoppingList is what hides the list panel in setupShoppingListListener.
        shoppingListCloseButton?.setOnClickListener {
            shoppingListViewModel.updateCurrentShoppingList()
            shoppingListViewModel.selectShoppingList(null)
        }
    }

    private fun setupAisleButtonLayout() {
        aisleLocationButtonLayout?.setOnClickListener {
            val action = ScanShoppingFragmentDirections.showAisleLocationsBottomSheet()
            navigateSafe(action)
        }
    }

    private fun setupAisleListener() {
        // Only SUCCESS changes the button: a null or empty aisle list removes it, any aisles show
        // it, and loading or error states leave it unchanged.
        aisleLocationViewModel.aisles.onEach {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    if (it.data.isNullOrEmpty()) aisleLocationButtonLayout?.remove()
                    else aisleLocationButtonLayout?.show()
                }
                else -> {}
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun setupShoppingListListener() {
        // A non-null list fills the panel with its name and a fresh adapter and shows it; a null
        // list hides the panel.
        shoppingListViewModel.currentShoppingList.onEach {
            it?.let { list ->
                shoppingListName?.text = list.name
                shoppingListRV?.adapter = ScanScreenShoppingListAdapter(list)
                shoppingListLayout?.show()
            } ?: shoppingListLayout?.hide()
        }.launchIn(viewLifecycleOwner.lifecycleScope)
        // The load starts after the collector is attached, so the collector is already in place
        // when the lists arrive.
        shoppingListViewModel.loadShoppingLists()
    }

    private fun setupObservers() {
        // Drives the prompt and camera setup from every permission status the view model emits
        // while the view exists.
        permissionViewModel?.cameraPermissionStatus?.onEach {
            handleCameraPermissionStatusReceived(it)
        }?.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * GRANTED removes the prompt and starts camera setup; DEFAULT, DENIED and DENIED_ALWAYS show
     * the prompt, and any other status leaves the layout as it is.
     */
    private fun handleCameraPermissionStatusReceived(status: PermissionStatusSkip) {
        when (status) {
            PermissionStatusSkip.GRANTED -> {
                needCameraAccessLayout?.remove()
                setupCamera()
            }
            PermissionStatusSkip.DENIED_ALWAYS, PermissionStatusSkip.DENIED, PermissionStatusSkip.DEFAULT -> {
                needCameraAccessLayout?.show()
            }
            else -> {
                // Do nothing
            }
        }
    }


    /**
     * Tapping the store area opens the nearby stores dropdown through navigateSafe.
     */
    private fun setupMultipleNearbyStoresDropdown() {
        multipleNearbyStoresDropdownLayout?.setOnClickListener {
            val action = ScanShoppingFragmentDirections.showNearbyStoresDropdown()
            navigateSafe(action)
        }
    }

}
