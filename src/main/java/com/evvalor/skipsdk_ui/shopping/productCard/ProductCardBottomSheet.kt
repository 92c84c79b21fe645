/*
 * Shows one product's card as a bottom sheet built from the navigation args, with its price,
 * description, quantity or weight controls, notes, variety, ID notice and out-of-stock choice.
 * onViewCreated first hands the product and edit flag to ProductCardViewModel, then wires the
 * views, and the view model's total, quantity and productAdd flows drive the text, the loader and
 * closing the sheet. Confirming goes through addOrUpdate or addOrUpdateProductWithNotes. For unit
 * and price-embedded items, a MotionLayout transition on the confirm button clicks confirm by
 * itself when it completes, unless stopAutoAdd ran first, which most user actions do. Dismissing
 * resets the shopping view model's current item and re-enables the scanner.
 */
package com.evvalor.skipsdk_ui.shopping.productCard

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.content.DialogInterface
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs
import com.evvalor.skipsdk_ui.R
import com.evvalor.skipsdk_ui.SkipUISDK
import com.evvalor.skipsdk_ui.common.ShakeAnimation
import com.evvalor.skipsdk_ui.databinding.BottomSheetProductCardDialogFragmentBinding
import com.evvalor.skipsdk_ui.helpers.ExpandedBottomSheetDialogFragmentWithoutPeek
import com.evvalor.skipsdk_ui.helpers.afterTextChanged
import com.evvalor.skipsdk_ui.helpers.getColorCompat
import com.evvalor.skipsdk_ui.helpers.getCustomTextSpannableStringBuilder
import com.evvalor.skipsdk_ui.helpers.hide
import com.evvalor.skipsdk_ui.helpers.navigateSafe
import com.evvalor.skipsdk_ui.helpers.remove
import com.evvalor.skipsdk_ui.helpers.show
import com.evvalor.skipsdk_ui.helpers.updatePadding
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.helper.makeValidCurrency
import com.evvalor.skipshopper.SkipSDK.helpers.extensions.isOrderAheadCart
import com.evvalor.skipshopper.SkipSDK.helpers.extensions.maybeGetPriceCheckRequest
import com.evvalor.skipshopper.SkipSDK.helpers.extensions.requiresNotes
import com.evvalor.skipshopper.SkipSDK.helpers.network.ResourceStatus
import com.evvalor.skipshopper.SkipSDK.viewmodel.shopping.ProductCardViewModel
import com.evvalor.skipshopper.SkipSDK.viewmodel.shopping.ShoppingViewModel
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import model.SkipCartItemType
import model.SkipReplacementPreference

class ProductCardBottomSheet : ExpandedBottomSheetDialogFragmentWithoutPeek() {
    /**
     * Set in onCreateView and cleared in onDestroyView, so binding throws if it is read outside
     * the view's lifetime, for example from a late handler or animator callback.
     */
    private var _binding: BottomSheetProductCardDialogFragmentBinding? = null
    private val binding get() = _binding!!
    private val shoppingViewModel: ShoppingViewModel by activityViewModels()
    private val productCardViewModel: ProductCardViewModel by activityViewModels()
    private val args: ProductCardBottomSheetArgs by navArgs()
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment; RptUpdater runs there and calls the view model from it.
     */
    private val repeatUpdateHandler = Handler()
    /**
     * Set by a long press on plus or minus and cleared on ACTION_UP or ACTION_CANCEL; RptUpdater
     * checks the two flags to decide whether to keep repeating.
     */
    private var mAutoIncrement = false
    private var mAutoDecrement = false
    /**
     * Delay in milliseconds between repeated steps, so holding a button changes the quantity about
     * ten times a second.
     */
    private val REP_DELAY = 100L

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = BottomSheetProductCardDialogFragmentBinding.inflate(inflater, container, false).apply {
        _binding = this
    }.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before the initializers so that the flows they collect already describe this
        // product and mode.
        productCardViewModel.setCurrentProduct(args.product, args.edit)
        // A tap on the sheet's background cancels the pending auto-confirm.
        view.setOnClickListener {
            stopAutoAdd()
        }
        // Order matters: initializeProductTypeLayout runs after initializeProductInfo because its
        // notes branch replaces the confirm listener set there. initializeCancelDeleteButton runs
        // after it so that, for unit items, its listener replaces the one the weighted setup would
        // set.
        initializePriceReviewText()
        initializeProductAddOrUpdateListener()
        initializeProductInfo()
        initializeProductTypeLayout()
        initializeProductListeners()
        initializeProductModifiersLayout()
        initializeIdRequiredLayout()
        initializeAdditionalOptionsButton()
        initializeCancelDeleteButton()
        initializeOutOfStockLayout()
        initializeRemoveProductButtons()
    }

    /**
     * Only the price-embedded and unit paths call this. In edit mode the listener is removed at
     * once and the transition jumps to its end, so an existing cart item is never confirmed
     * automatically.
     */
    private fun initializeConfirmAnimationListener() {
        binding.confirmButtonMotionLayout.addTransitionListener(autoAddListener)
        if (args.edit)
            stopAutoAdd()
    }

    /**
     * When a price-check request exists for this product in the current cart, the price turns blue
     * and the "review requested" text shows; otherwise the default color is used and the text is
     * hidden.
     */
    private fun initializePriceReviewText() {
        maybeGetPriceCheckRequest(args.product, SkipSDK.currentCart)?.let {
            context?.let { binding.itemPriceText.setTextColor(getColorCompat(it, R.color.skip_mco_clickable_blue)) }
            show(binding.priceReviewRequestedText)
        } ?: run {
            context?.let { binding.itemPriceText.setTextColor(getColorCompat(it, R.color.skip_mco_color_on_primary)) }
            hide(binding.priceReviewRequestedText)
        }
    }

    private fun initializeProductAddOrUpdateListener() {
        // Collected for the view's lifetime. LOADING shows the loader, SUCCESS and ERROR hide it,
        // and any other status does nothing.
        productCardViewModel.productAdd.onEach { resourceStatus ->
            when (resourceStatus.status) {
                ResourceStatus.SUCCESS -> {
                    // The pop is posted to the view and done only if the base activity's nav
                    // controller is still on this sheet, so a success that arrives after
                    // navigating elsewhere, such as to the weigh queue, does not pop that other
                    // screen. If the view is already gone, nothing is popped.
                    view?.post {
                        if (SkipUISDK.skipSDKBaseActivity?.navController?.currentDestination?.id == R.id.productcardbottomsheet)
                            findNavController().popBackStack()
                    }
                    hide(binding.loader)
                }
                ResourceStatus.ERROR -> {
                    hide(binding.loader)
                }
                ResourceStatus.LOADING -> {
                    show(binding.loader)
                }
                else -> {}
            }
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun initializeOutOfStockLayout() {
        // The out-of-stock choice exists only for order-ahead carts, and it defaults to
        // remove_item when the product has no note or no preference.
        if (SkipSDK.currentCart.isOrderAheadCart()) {
            show(binding.outOfStockPreferenceLayout)
            initializeReplacementPreferenceText(args.product.note?.replacementPreference ?: SkipReplacementPreference.remove_item)
        } else {
            remove(binding.outOfStockPreferenceLayout)
        }
        binding.outOfStockPreferenceLayout.setOnClickListener {
            stopAutoAdd()
            // The observer is registered on this entry's saved state before navigating, so the
            // value the preference sheet writes under "replacement_preference" updates the label
            // when the user returns.
            findNavController().currentBackStackEntry?.savedStateHandle?.getLiveData<SkipReplacementPreference>("replacement_preference")?.observe(viewLifecycleOwner) {
                initializeReplacementPreferenceText(it)
            }
            navigateSafe(ProductCardBottomSheetDirections.showOutOfStockPreferenceBottomSheet())
        }
    }

    /**
     * Only cancel_cart and remove_item change the label; any other value leaves the current text
     * as it is.
     */
    fun initializeReplacementPreferenceText(replacementPreference: SkipReplacementPreference) {
        when (replacementPreference) {
            SkipReplacementPreference.cancel_cart -> {
                binding.ifUnavailableChoice.text = getString(R.string.skip_mco_cancel_entire_order)
            }

            SkipReplacementPreference.remove_item -> {
                binding.ifUnavailableChoice.text = getString(R.string.skip_mco_remove_from_order)
            }

            else -> { /* no-op */ }
        }
    }

    private fun initializeProductModifiersLayout() {
        // Shown when modifier products were passed and are not empty, or when the product's
        // modifier count is above zero. For example, with no modifier products and a modifier
        // count of 2, the row shows without its arrow and tapping it does nothing.
        if (args.modifierProducts?.isNotEmpty() == true || args.product.modifier > 0) {
            initializeProductModifierLayout()
        }
    }

    private fun initializeIdRequiredLayout() {
        // Any minimum buyer age above zero shows the ID-required notice; zero or less removes it.
        if (args.product.minimumBuyerAge > 0)
            show(binding.idRequiredLayout)
        else
            remove(binding.idRequiredLayout)
    }

    /**
     * From quantity 0 it restores one unit and hides the remove prompt. A weighted item keeps the
     * listener setupWeightedItemProductCard sets on the same button: its trash button shows the
     * prompt without changing the weight, so cancelling only hides the prompt.
     */
    private fun initializeCancelDeleteButton() {
        if (args.product.type == SkipCartItemType.WEIGHTED) return
        binding.cancelDeletionButton.setOnClickListener {
            productCardViewModel.incrementQuantity()
            remove(binding.removeProductLayout)
        }
    }

    private fun initializeRemoveProductButtons() {
        binding.removeButton.setOnClickListener {
            productCardViewModel.removeItem()
        }
    }

    /**
     * Each emitted total replaces the raw price that initializeProductInfo wrote first.
     */
    private fun initializeProductListeners() {
        productCardViewModel.total.onEach {
            binding.itemPriceText.text = it
        }.launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun initializeUnitProductQuantityListener() {
        // The quantity arrives as a string. It is shown as is and parsed to decide the remove
        // prompt: "0" or "0.0" shows it, and any other value removes it.
        productCardViewModel.quantity.onEach { quantity ->
            binding.quantityText.text = quantity
            if (quantity.toDouble() == 0.0)
                show(binding.removeProductLayout)
            else
                remove(binding.removeProductLayout)
        }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    /**
     * Runs again for each emitted quantity, resetting the button texts and listeners each time.
     * The branch depends on args.edit and on the quantity in the args, not on the emitted value.
     */
    private fun initializeWeightedProductQuantityListener() {
        productCardViewModel.quantity.onEach { quantity ->
            binding.quantityText.text = getString(R.string.skip_mco_weight_lbs, quantity)
            if (args.edit) {
                // An edited item with zero weight offers Remove or Weigh now. One with a weight
                // shows the per-pound price and keeps the reweigh panel closed until the scale
                // button opens it.
                if (args.product.quantity.toDouble() == 0.0) {
                    show(binding.reweighItemLayout)
                    hide(binding.reweighItemText)
                    initializeRemoveWeightedItemButton()
                    initializeWeighNowButton()
                } else {
                    binding.perPoundText.text = getString(
                        R.string.skip_mco_price_per_pound,
                        makeValidCurrency(args.product.price)
                    )
                    remove(binding.reweighItemLayout)
                    initializeCancelReweighButton()
                    initializeReweighButton()
                }
            } else {
                // A new weighted item opens with the panel already showing Weigh later and Weigh
                // now.
                show(binding.reweighItemLayout)
                hide(binding.reweighItemText)
                initializeWeighLaterButton()
                initializeWeighNowButton()
            }
        }
            .launchIn(viewLifecycleOwner.lifecycleScope)
    }

    private fun initializeProductInfo() {
        binding.itemDescriptionText.text = args.product.description
        binding.itemPriceText.text = makeValidCurrency(args.product.price)
        // Both the button and its motion container call addOrUpdate; the notes branch in
        // initializeProductTypeLayout later replaces the button's listener.
        binding.confirmButton.setOnClickListener {
            productCardViewModel.addOrUpdate(
            )
        }
        binding.confirmButtonMotionLayout.setOnClickListener {
                productCardViewModel.addOrUpdate()
        }
    }

    private fun initializeProductTypeLayout() {
        when (args.product.type) {
            SkipCartItemType.LINKED,
            null -> {
                findNavController().popBackStack()
            }
            SkipCartItemType.PRICE_EMBEDDED -> {
                setupPriceEmbeddedProductCard()
                initializeConfirmAnimationListener()
            }
            SkipCartItemType.WEIGHTED -> {
                setupWeightedItemProductCard()
                initializeWeightedProductQuantityListener()
            }
            SkipCartItemType.UNIT -> {
                setupQuantityItemProductCard()
                initializeUnitProductQuantityListener()
                initializeConfirmAnimationListener()
            }
        }
        // Products that need notes hide the per-item price and the spacing and stop the
        // auto-confirm, so the user must press confirm themselves. The confirm color shows whether
        // a note is typed or the no-note switch is on.
        if (args.product.requiresNotes()) {
            show(binding.productNotesLayout)
            hide(binding.individualItemPrice)
            remove(binding.quantityMiddleSpace)
            remove(binding.perPoundText)
            stopAutoAdd()
            if (binding.notesText.text.isBlank() && !binding.noNoteSwitch.isChecked) {
                disableNotesConfirmButton()
            } else {
                enableNotesConfirmButton()
            }
            // This listener is set before edit mode may check the switch below, so prefilling an
            // empty note also runs it: the field is disabled and dimmed to 0.35 alpha, and confirm
            // turns green.
            binding.noNoteSwitch.setOnCheckedChangeListener { _, checked ->
                binding.notesText.isEnabled = !checked
                resetNotesView()
                if (checked) {
                    context?.let {
                        binding.noNoteSwitch.setTextColor(getColorCompat(it, R.color.skip_mco_color_on_primary))
                    }
                    enableNotesConfirmButton()
                    binding.notesText.alpha = 0.35f
                    binding.howShouldWeMakeItText.alpha = 0.35f
                } else {
                    context?.let {
                        binding.noNoteSwitch.setTextColor(getColorCompat(it, R.color.skip_mco_unselected_on_primary))
                    }
                    disableNotesConfirmButton()
                }
            }
            // Typing clears any error styling from shakeNotesView and updates the confirm color.
            binding.notesText.afterTextChanged {
                resetNotesView()
                if (it.isBlank() && !binding.noNoteSwitch.isChecked) {
                    disableNotesConfirmButton()
                } else {
                    enableNotesConfirmButton()
                }
            }
            // In edit mode the saved note is filled in and a separate remove button appears. The
            // quantity row is hidden when editing but removed for a new item.
            if (args.edit) {
                show(binding.removeButtonNotes)
                hide(binding.quantityLayout)
                binding.notesText.setText(args.product.note?.notes.orEmpty())
                binding.removeButtonNotes.setOnClickListener {
                    productCardViewModel.removeItem()
                }
                if (binding.notesText.text.isNullOrBlank()) {
                    binding.noNoteSwitch.isChecked = true
                }
            } else {
                remove(binding.quantityLayout)
            }
            // Brings the field's enabled state into line with the switch after any prefill.
            binding.notesText.isEnabled = !binding.noNoteSwitch.isChecked
            // Replaces the addOrUpdate listener. With a blank note and the switch off, the field
            // shakes instead of submitting, because the disable helpers only change the color and
            // never block clicks.
            binding.confirmButton.setOnClickListener {
                if (binding.notesText.text.isNullOrBlank() && !binding.noNoteSwitch.isChecked) {
                    shakeNotesView()
                } else {
                    productCardViewModel.addOrUpdateProductWithNotes(binding.notesText.text.toString())
                }
            }
        } else {
            remove(binding.productNotesLayout)
        }
    }

    /**
     * Only the background color changes; the button stays clickable.
     */
    private fun disableNotesConfirmButton() {
        context?.let {
            binding.confirmButton.setBackgroundColor(getColorCompat(it, R.color.skip_mco_unselected_on_primary))
        }
    }

    private fun enableNotesConfirmButton() {
        context?.let {
            binding.confirmButton.setBackgroundColor(getColorCompat(it, R.color.skip_mco_success_green))
        }
    }

    /**
     * Undoes both the error styling from shakeNotesView and the 0.35 alpha dimming set when the
     * no-note switch is checked.
     */
    private fun resetNotesView() {
        context?.let {
            binding.howShouldWeMakeItText.setTextColor(getColorCompat(it, R.color.skip_mco_color_on_primary))
        }
        context?.let {
            binding.notesText.setHintTextColor(ContextCompat.getColor(it, R.color.skip_mco_color_on_primary_light))
        }
        binding.notesText.background = context?.let { ContextCompat.getDrawable(it, R.drawable.color_primary_variant_background_5) }
        binding.notesText.alpha = 1f
        binding.howShouldWeMakeItText.alpha = 1f
    }

    /**
     * Turns the prompt red, gives the field an error background and hint color, and shakes it for
     * 500 ms.
     */
    private fun shakeNotesView() {
        context?.let {
            binding.howShouldWeMakeItText.setTextColor(getColorCompat(it, R.color.skip_mco_error_red))
        }
        binding.notesText.background = context?.let {
            ContextCompat.getDrawable(it, R.drawable.skip_mco_notes_error_background)
        }
        binding.notesText.setHintTextColor(Color.argb(128, 237, 47, 45))
        ShakeAnimation(binding.notesText).apply {
            duration = 500
            start()
        }
    }

    /**
     * Registered only by initializeConfirmAnimationListener and removed by stopAutoAdd. Its
     * completion callback is what performs the automatic confirm.
     */
    private val autoAddListener =  object: MotionLayout.TransitionListener {
        override fun onTransitionStarted(
            motionLayout: MotionLayout?,
            startId: Int,
            endId: Int,
        ) {
            // 30 dp is converted to pixels with the screen's display metrics; it is the starting
            // corner radius.
            val dimensionInDp = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                30f,
                context?.resources?.displayMetrics
            )
            val cornerAnimator: ValueAnimator = ValueAnimator.ofFloat(dimensionInDp, 0f)
            cornerAnimator.addUpdateListener { valueAnimator ->
                val shape = GradientDrawable()
                // cornerRadii holds x and y pairs for top-left, top-right, bottom-right and
                // bottom-left. Only the first and last pairs animate, so the left corners go from
                // 30 dp to square while the right corners stay rounded.
                shape.cornerRadii = floatArrayOf((valueAnimator.animatedValue as Float), (valueAnimator.animatedValue as Float), dimensionInDp, dimensionInDp, dimensionInDp, dimensionInDp, (valueAnimator.animatedValue as Float), (valueAnimator.animatedValue as Float))
                binding.buttonBackgroundAdding.background = shape
            }
            // The animation runs once over 850 ms, and each frame sets a new drawable.
            cornerAnimator.duration = 850
            cornerAnimator.repeatCount = 0
            cornerAnimator.start()
        }

        override fun onTransitionChange(
            motionLayout: MotionLayout?,
            startId: Int,
            endId: Int,
            progress: Float,
        ) {}

        override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
            // Clicks confirm through whichever listener it has now, so a notes product would go
            // through the blank-note check. It does not reach here, though, because its path calls
            // stopAutoAdd.
            binding.confirmButton.performClick()
        }

        override fun onTransitionTrigger(
            motionLayout: MotionLayout?,
            triggerId: Int,
            positive: Boolean,
            progress: Float,
        ) {}
    }

    /**
     * Sends the product as a one-element array, with the edit flag, to the weigh queue.
     */
    private fun initializeWeighNowButton() {
        binding.reweighButton.text = getString(R.string.skip_mco_weigh_now)
        binding.reweighButton.setOnClickListener {
            navigateSafe(
                ProductCardBottomSheetDirections.showWeighQueueFromProductCard(
                    arrayOf(
                        args.product
                    ),
                    args.edit
                )
            )
        }
    }

    private fun initializeRemoveWeightedItemButton() {
        binding.cancelReweighButton.text = getString(R.string.skip_mco_remove)
        binding.cancelReweighButton.setOnClickListener {
            productCardViewModel.removeItem()
        }
    }

    private fun initializeWeighLaterButton() {
        binding.cancelReweighButton.text = getString(R.string.skip_mco_weigh_later)
        binding.cancelReweighButton.setOnClickListener {
            // Adds the item with quantity 0.0, the same value the edit branch of
            // initializeWeightedProductQuantityListener checks to offer Remove or Weigh now.
            productCardViewModel.addProductToCart(args.product, 0.0)
        }
    }

    /**
     * Cancel only hides the reweigh panel and does not change the weight.
     */
    private fun initializeCancelReweighButton() {
        binding.cancelReweighButton.text = getString(R.string.skip_mco_cancel)
        binding.cancelReweighButton.setOnClickListener {
            hide(binding.reweighItemLayout)
        }
    }

    private fun initializeReweighButton() {
        binding.reweighButton.text = getString(R.string.skip_mco_reweigh)
        binding.reweighButton.setOnClickListener {
            navigateSafe(
                ProductCardBottomSheetDirections.showWeighQueueFromProductCard(
                    arrayOf(
                        args.product
                    ),
                    args.edit
                )
            )
        }
    }

    private fun initializeProductModifierLayout() {
        show(binding.productModifierLayout)
        // Builds the "variety:" label followed by the modifier description in bold.
        binding.productModifierText.text = TextUtils.concat(
            getString(R.string.skip_mco_variety_colon),
            " ",
            getCustomTextSpannableStringBuilder(
                args.product.modifierDescription,
                Typeface.BOLD
            )
        )
        // Without modifier products there is no list to open, so the arrow is removed and the
        // click listener below does nothing.
        if (args.modifierProducts == null)
            remove(binding.dropDownArrow)
        binding.productModifierLayout.setOnClickListener {
            args.modifierProducts?.let { modifierProducts ->
                navigateSafe(
                    ProductCardBottomSheetDirections.showProductCardModifierListFromProductCard(
                        modifierProducts
                    )
                )
            }
        }
    }

    private fun initializeAdditionalOptionsButton() {
        // Order-ahead carts hide the options button and give it no listener.
        if (SkipSDK.currentCart.isOrderAheadCart()) {
            hide(binding.tripleDots)
            return
        }
        binding.tripleDots.setOnClickListener {
            stopAutoAdd()
            navigateSafe(
                ProductCardBottomSheetDirections.skipMcoSdkUiActionProductcardbottomsheetToProductcardadditionaloptionsbottomsheet(
                    args.product
                )
            )
        }
    }

    /**
     * Runs on every dismissal, including the pop after a successful add, so the scanner is
     * re-enabled however the sheet closes.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        shoppingViewModel.resetCurrentItem()
        shoppingViewModel.setScannerEnabled()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Unit items use plus and minus icons with no padding. The per-item line passes the raw price
     * into its format string.
     */
    private fun setupQuantityItemProductCard() {
        show(binding.quantityLayout)
        show(binding.individualItemPrice)
        hide(binding.perPoundText)
        binding.quantityRightButton.setImageResource(R.drawable.plus_button)
        binding.quantityRightButton.updatePadding(0, 0, 0, 0)
        binding.quantityLeftButton.setImageResource(R.drawable.minus_button)
        binding.quantityLeftButton.updatePadding(0, 0, 0, 0)
        binding.individualItemPrice.text =
            getString(R.string.skip_mco_price_each, args.product.price)
        setupPlusButton()
        setupMinusButton()
    }

    private fun setupPriceEmbeddedProductCard() {
        remove(binding.quantityLayout)
        hide(binding.individualItemPrice)
        remove(binding.quantityMiddleSpace)
    }

    /**
     * Weighted items reuse the quantity buttons: trash shows the remove prompt and the scale opens
     * the reweigh panel, and neither changes the weight directly. The raw quantity is shown until
     * the quantity flow emits its "lbs" text.
     */
    private fun setupWeightedItemProductCard() {
        stopAutoAdd()
        show(binding.perPoundText)
        hide(binding.individualItemPrice)
        binding.quantityRightButton.setImageResource(R.drawable.scale_icon)
        binding.quantityRightButton.updatePadding(25, 25, 25, 25)
        binding.quantityLeftButton.setImageResource(R.drawable.trash_can)
        binding.quantityLeftButton.updatePadding(27, 25, 27, 25)
        binding.quantityText.text = args.product.quantity
        // Cancelling here only hides the prompt; initializeCancelDeleteButton returns early for
        // weighted items, so this listener stays.
        binding.cancelDeletionButton.setOnClickListener {
            hide(binding.removeProductLayout)
        }
        binding.quantityLeftButton.setOnClickListener {
            show(binding.removeProductLayout)

        }
        binding.quantityRightButton.setOnClickListener {
            show(binding.reweighItemLayout)
        }
    }

    private fun setupPlusButton() {
        //for individual presses
        binding.quantityRightButton.setOnClickListener {
            productCardViewModel.incrementQuantity()
            stopAutoAdd()
        }

        //for long presses
        binding.quantityRightButton.setOnLongClickListener {
            mAutoIncrement = true
            repeatUpdateHandler.post(RptUpdater())
            stopAutoAdd()
            false
        }
        // Returning false lets the button's normal click and long-click handling go on; this
        // listener only clears the repeat flag.
        binding.quantityRightButton.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                if (mAutoIncrement) {
                    mAutoIncrement = false
                }
            }
            false
        }
    }

    private fun setupMinusButton() {
        //for single presses
        binding.quantityLeftButton.setOnClickListener {
            productCardViewModel.decrementQuantity()
            stopAutoAdd()
        }

        //for long presses
        binding.quantityLeftButton.setOnLongClickListener {
            mAutoDecrement = true
            repeatUpdateHandler.post(RptUpdater())
            stopAutoAdd()
            false
        }
        binding.quantityLeftButton.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                if (mAutoDecrement) {
                    mAutoDecrement = false
                }
            }
            false
        }
    }

    /**
     * With the listener removed, a finished transition no longer clicks confirm, and progress 1
     * jumps straight to the end state. Calling it again is harmless, so many handlers call it
     * freely.
     */
    private fun stopAutoAdd() {
        binding.confirmButtonMotionLayout.removeTransitionListener(autoAddListener)
        binding.confirmButtonMotionLayout.progress = 1f
    }

    /**
     * Each run does one step and, while its flag is still set, posts a new instance after
     * REP_DELAY, so the chain ends on the first run after the flag clears. Increment is checked
     * first. For example, holding plus for one second gives about ten increments.
     */
    inner class RptUpdater : Runnable {
        override fun run() {
            if (mAutoIncrement) {
                productCardViewModel.incrementQuantity()
                repeatUpdateHandler.postDelayed(RptUpdater(), REP_DELAY)
            } else if (mAutoDecrement) {
                productCardViewModel.decrementQuantity()
                repeatUpdateHandler.postDelayed(RptUpdater(), REP_DELAY)
            }
        }
    }

    /**
     * Back or outside-tap cancellation reports the dismissal to the product card view model;
     * onDismiss still runs afterward.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        productCardViewModel.itemDismissed()
    }
}
