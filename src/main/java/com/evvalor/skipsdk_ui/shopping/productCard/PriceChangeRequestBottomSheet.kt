/*
 * Shows a bottom sheet where the shopper types a price, can attach a cropped camera photo, and
 * sends both with the product's item code. A tap on the photo button or image checks camera
 * permission once, then either opens the camera or asks for permission. The camera writes to a
 * FileProvider file whose URI is kept in `uri` and saved across process death. That URI feeds the
 * crop step, and the cropped result is shown in the review image. Submit first runs
 * productCardViewModel.addOrUpdate, and only its SUCCESS sends the price change request, with the
 * shown image as Base64 if there is one.
 */
package com.evvalor.skipsdk_ui.shopping.productCard

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputLayout
import com.evvalor.skipsdk_ui.R
import com.evvalor.skipsdk_ui.common.LoaderSkip
import com.evvalor.skipsdk_ui.helpers.convertBitmapToBase64String
import com.evvalor.skipsdk_ui.helpers.hide
import com.evvalor.skipsdk_ui.helpers.navigateSafe
import com.evvalor.skipsdk_ui.helpers.show
import com.evvalor.skipsdk_ui.map.PermissionsViewModelFactorySkip
import com.evvalor.skipshopper.SkipSDK.helpers.network.ResourceStatus
import com.evvalor.skipshopper.SkipSDK.permissions.PermissionsController
import com.evvalor.skipshopper.SkipSDK.viewmodel.permissions.PermissionsViewModelSkip
import com.evvalor.skipshopper.SkipSDK.viewmodel.shopping.ProductCardViewModel
import com.evvalor.skipshopper.SkipSDK.viewmodel.shopping.ShoppingViewModel

import java.io.File

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take

import model.NetworkSkipError
import model.PermissionStatusSkip
import model.SkipCartItem

class PriceChangeRequestBottomSheet : BottomSheetDialogFragment() {
    /**
     * Supplies the product whose price fills the in-app field and whose completeItemCode is sent
     * as the SKU.
     */
    private val args: PriceChangeRequestBottomSheetArgs by navArgs()
    /**
     * Both view models are scoped to the activity, so their flows may already hold values from
     * before this sheet opened.
     */
    private val productCardViewModel: ProductCardViewModel by activityViewModels()
    private val shoppingViewModel: ShoppingViewModel by activityViewModels()
    /**
     * Set in onCreate before the view exists, so the listeners attached in onViewCreated can find
     * it. If it were null, each `?.` chain would skip its work without any error.
     */
    private var permissionViewModel: PermissionsViewModelSkip? = null
    private var permissionsController: PermissionsController? = null
    /**
     * Written by openCameraIntent and read when the camera result arrives to start the crop.
     */
    private var uri: Uri? = null
    /**
     * Request codes only need to differ, so onActivityResult can tell the camera result from the
     * crop result.
     */
    private val REQUEST_CAPTURE_IMAGE = 100
    private val PIC_CROP = 3
    private val URI_KEY = "uri"
    /**
     * Set only by taps, so a GRANTED status the permission listener receives before any tap does
     * not open the camera.
     */
    private var shouldOpenCamera = false

    private var priceOnSelfInput: TextInputLayout? = null
    private var priceOnSelfField: EditText? = null
    private var priceInAppField: EditText? = null
    private var submitButton: Button? = null
    private var addPhotoButton: Button? = null
    private var priceReviewImage: ImageView? = null
    private var closeIcon: ImageView? = null
    private var loader: LoaderSkip? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The camera's output location outlives the app's process, which may be killed while the
        // camera app is in front.
        uri = savedInstanceState?.getParcelable(URI_KEY)
        permissionsController = PermissionsController(
            applicationContext = requireActivity().applicationContext
        )
        permissionsController?.let {
            setupPermissionsViewModel(it)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(URI_KEY, uri)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_price_change_request, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        priceOnSelfInput = view.findViewById(R.id.priceOnSelfInput)
        priceOnSelfField = view.findViewById(R.id.priceOnSelfField)
        priceInAppField = view.findViewById(R.id.priceInAppField)
        submitButton = view.findViewById(R.id.submitButton)
        addPhotoButton = view.findViewById(R.id.addPhotoButton)
        priceReviewImage = view.findViewById(R.id.priceReviewImage)
        closeIcon = view.findViewById(R.id.closeIcon)
        loader = view.findViewById(R.id.loader)

        // The price field is filled before the listeners start, and the permission listener is
        // attached after the photo click handlers.
        initializeProductData(args.product)
        initializeAddPhotoButton()
        setupCameraPermissionListener()
        initializeCloseIcon()
        initializeAddProductListener()
        initializeWrongPriceListener()
        initializeSubmitButton()
    }

    private fun initializeAddProductListener() {
        // Collected in the view lifecycle scope, so it stops when the view is destroyed and starts
        // again with a new view.
        productCardViewModel.productAdd.onEach {
            when(it.status) {
                ResourceStatus.LOADING -> {
                    loader?.let { loader ->
                        loader.show()
                    }
                }
                ResourceStatus.SUCCESS -> {
                    // The photo is read back from the image view, so a request carries an image
                    // only when a crop result is on screen.
                    val bitmap = maybeRetrieveImage()
                    val imageString = if(bitmap != null) getPreparedImageString(bitmap = bitmap) else null
                    shoppingViewModel.submitPriceChangeRequest(
                        priceEntered = priceOnSelfField?.text.toString(),
                        skuCode = args.product.completeItemCode,
                        imageString = imageString)
                }
                // SUCCESS leaves the loader showing. The wrongPriceRequest listener hides it once
                // the second request finishes.
                ResourceStatus.ERROR -> {
                    loader?.let { loader ->
                        loader.hide()
                    }
                    // Both `!!` require that every ERROR resource carries errorResponse and
                    // statusCode. If either is missing, the listener throws instead of showing the
                    // alert.
                    val error = bundleOf(
                        Pair(
                            "error",
                            NetworkSkipError(
                                "Uh Oh",
                                it.errorResponse!!,
                                it.statusCode!!,
                                getString(R.string.skip_mco_okay))
                        )
                    )
                    navigateSafe(fragment = this, R.id.showErrorAlert, error)
                }
                else -> {}
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun initializeWrongPriceListener() {
        shoppingViewModel.wrongPriceRequest.onEach {
            when(it.status) {
                ResourceStatus.LOADING -> {
                    loader?.let { loader ->
                        loader.show()
                    }
                }
                // Success only hides the loader. The sheet stays open until the user closes it.
                ResourceStatus.SUCCESS -> {
                    loader?.let { loader ->
                        loader.hide()
                    }
                }
                ResourceStatus.ERROR -> {
                    loader?.let { loader ->
                        loader.hide()
                    }
                    val error = bundleOf(
                        Pair(
                            "error",
                            NetworkSkipError(
                                "Uh Oh",
                                it.errorResponse!!,
                                it.statusCode!!,
                                getString(R.string.skip_mco_okay))
                        )
                    )
                    navigateSafe(fragment = this, R.id.showErrorAlert, error)
                }
                else -> {}
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * The resized image as Base64 text on one line, as the profile photo is sent.
     */
    private fun getPreparedImageString(bitmap: Bitmap): String {
        return convertBitmapToBase64String(bitmap)
    }

    /**
     * Each tap calls addOrUpdate again, and each SUCCESS it produces sends another price change
     * request.
     */
    private fun initializeSubmitButton() {
        submitButton?.setOnClickListener {
            productCardViewModel.addOrUpdate()
        }
    }

    private fun initializeCloseIcon() {
        closeIcon?.setOnClickListener {
            findNavController().popBackStack()
        }
    }

    private fun initializeAddPhotoButton() {
        addPhotoButton?.setOnClickListener {
            shouldOpenCamera = true
            addPhoto()
        }
        priceReviewImage?.setOnClickListener {
            shouldOpenCamera = true
            addPhoto()
        }
    }

    private fun addPhoto() {
        // Acts once on the status at the tap: opens the camera if permission is granted and asks for
        // permission otherwise. A later grant opens the camera through the permission listener.
        permissionViewModel?.cameraPermissionStatus?.take(1)?.onEach {
            if (it == PermissionStatusSkip.GRANTED) {
                // Relaxed VM policy. The camera app gets a content URI (openCameraIntent), which
                // does not depend on it.
                val builder = StrictMode.VmPolicy.Builder()
                StrictMode.setVmPolicy(builder.build())
                openCameraIntent()
            }
            else {
                permissionViewModel?.requestCameraPermission()
            }
        }?.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun initializeProductData(product: SkipCartItem) {
        priceInAppField?.setText(product.price)
    }

    private fun openCameraIntent() {
        // The fixed file name means each capture overwrites the last one. The file is in the
        // external cache dir, else the internal one, and the camera app gets a content URI from
        // this app's FileProvider, through which it may write the file.
        val outputFileUri = FileProvider.getUriForFile(
            requireContext(),
            "${requireContext().packageName}.fileprovider",
            File(
                if (context != null && context?.externalCacheDir != null) context?.externalCacheDir!!.path else requireContext().cacheDir.path,
                "pickImageResult.jpeg"
            )
        )
        // Stored before the camera starts, so onActivityResult and onSaveInstanceState can see it.
        this.uri = outputFileUri

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)
        // If no app handles the capture intent, nothing opens and no message is shown.
        if (context?.packageManager?.let { intent.resolveActivity(it) } != null) {
            startActivityForResult(intent, REQUEST_CAPTURE_IMAGE)
        }
    }

    /**
     * ViewModelProvider returns the existing activity-scoped instance if one exists. In that case
     * the factory is not used, and the view model keeps the controller it was first built with.
     */
    private fun setupPermissionsViewModel(permissionsController: PermissionsController) {
        val factory = PermissionsViewModelFactorySkip(
            permissionController = permissionsController
        )
        val permissionsViewModel = ViewModelProvider(
            requireActivity(), factory
        ).get(PermissionsViewModelSkip::class.java)

        this.permissionViewModel = permissionsViewModel
        // Binds the controller held by the view model, which is the one built in onCreate only
        // when this call created the view model.
        permissionViewModel?.permissionsController?.bind(
            lifecycle = lifecycle,
            fragmentManager = requireActivity().supportFragmentManager
        )
    }

    private fun setupCameraPermissionListener() {
        // Unlike addPhoto, this handles every emission, including a later grant that follows a
        // permission request.
        permissionViewModel?.cameraPermissionStatus?.onEach {
            handleCameraPermissionStatusReceived(status = it)
        }?.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun handleCameraPermissionStatusReceived(status: PermissionStatusSkip) {
        // Denied or other statuses do nothing here, so a refusal leaves the sheet unchanged.
        when(status) {
            PermissionStatusSkip.GRANTED -> {
                if(shouldOpenCamera) openCameraIntent()
            }
            else -> { }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // The uri was set by openCameraIntent, in this instance or in the one whose saved state
        // this one was restored from.
        if(requestCode == REQUEST_CAPTURE_IMAGE && resultCode == Activity.RESULT_OK) {
            // Requires that uri was set; a null one throws here. The return stops the crop branch
            // below from running for this result, and a cancelled camera result does nothing.
            performCrop(uri!!)
            return
        }

        // The crop result is handled whatever its resultCode, as long as data is present.
        if ((requestCode == PIC_CROP) && (data != null)) {
            try {
                val selectedImage: Uri? = data.data
                if (selectedImage != null) {
                    // A URI in the result is decoded into a bitmap before Glide shows it. If the
                    // decode throws, control goes to the toast below.
                    val bm = MediaStore.Images.Media.getBitmap(context?.contentResolver, selectedImage)
                    priceReviewImage?.let {
                        Glide.with(this).load(bm).into(it)
                    }
                } else {
                    // Cropped image returned inline in the extras
                    val extras = data.extras
                    // Because of return-data in performCrop, the bitmap may come back under the
                    // "data" extra. If that extra is absent, the value is null.
                    val selectedBitmap: Bitmap? = extras?.getParcelable("data")
                    priceReviewImage?.let {
                        Glide.with(this).load(selectedBitmap).into(it)
                    }
                }
            }
            catch (e: Exception) {
                Toast.makeText(activity, "Whoops - the photo could not be loaded!", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Returns null when the image view is missing, has no drawable or holds a drawable that is not
     * a BitmapDrawable. In each of these cases the cast throws and the exception is caught.
     */
    private fun maybeRetrieveImage(): Bitmap? {
        var bitmap: Bitmap?
        try {
            bitmap = (priceReviewImage?.drawable as BitmapDrawable).bitmap
        } catch (e: Exception) {
            bitmap = null
        }
        return bitmap
    }

    private fun performCrop(uri: Uri) {
        try {
            // Uses an implicit crop action that not every device handles. If no activity answers,
            // startActivityForResult throws ActivityNotFoundException, which is caught below.
            val intent = Intent("com.android.camera.action.CROP")
            intent.setDataAndType(uri, "image/*")
            // The crop app reads the photo through this app's FileProvider.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.putExtra("crop", "true")
            // Asks for a square (1:1) crop and for the bitmap to be returned in the result extras,
            // which onActivityResult reads when no URI comes back.
            intent.putExtra("aspectX", 1)
            intent.putExtra("aspectY", 1)
            intent.putExtra("return-data", true)
            startActivityForResult(intent, PIC_CROP)
        } catch (anfe: ActivityNotFoundException) {
            val toast = Toast.makeText(
                activity,
                "Whoops - your device doesn't support the crop action!",
                Toast.LENGTH_SHORT
            )
            toast.show()
        }
    }
}
