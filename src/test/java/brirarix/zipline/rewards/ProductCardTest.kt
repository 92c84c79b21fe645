/*
 * Exercises the product card sheet through the real activity. Scanning a code opens the card, and
 * the helpers work on whichever nav-host child fragment with a view is on top, idling the looper
 * after each tap. The tests cover unit quantities and the automatic add, required notes, weighed
 * items, variety and ID notices, the order-ahead out-of-stock choice, and the price-change flow
 * through camera permission, process death and crop. Cart state is read from SkipSDK.currentCart
 * after each step.
 */
package brirarix.zipline.rewards

import android.Manifest.permission.CAMERA
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.pm.ResolveInfo
import android.graphics.Bitmap.Config.ARGB_8888
import android.graphics.Bitmap.createBitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore.ACTION_IMAGE_CAPTURE
import android.provider.MediaStore.EXTRA_OUTPUT
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import com.evvalor.skipsdk_ui.R
import com.evvalor.skipsdk_ui.SkipSDKActivity
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.helpers.network.SkipServer
import com.evvalor.skipshopper.SkipSDK.viewmodel.shopping.ProductCardViewModel
import com.evvalor.skipshopper.SkipSDK.viewmodel.shopping.ShoppingViewModel
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.TimeUnit.MILLISECONDS
import model.BarcodeTypeSkip
import model.OrderAheadRequestBody
import model.SkipOrderType
import model.SkipReplacementPreference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ProductCardTest {
    private lateinit var a: SkipSDKActivity
    /**
     * Takes the last fragment that has a view, so after navigation it is the newest sheet, and the
     * card beneath it is passed over.
     */
    private val top get() = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.fragments.last { it.view != null }
    private fun <T : View> v(id: Int): T = top.requireView().findViewById(id)
    private fun tap(id: Int) { v<View>(id).performClick(); Shop.idle() }
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun vis(id: Int) = v<View>(id).visibility
    private fun dest() = Shop.destination(a)
    private fun items() = SkipSDK.currentCart!!.items
    /**
     * Scans by calling the activity-scoped ShoppingViewModel with a UPC-A type, then idles so the
     * card can open.
     */
    private fun scan(code: String) {
        ViewModelProvider(a)[ShoppingViewModel::class.java].scanItem(code, BarcodeTypeSkip.UPC_A); Shop.idle()
    }
    private fun openEdit(item: model.SkipCartItem) {
        // Opens the card directly on showProductCard with edit set to true, without a scan.
        a.navController.navigate(R.id.showProductCard, bundleOf("product" to item, "edit" to true)); Shop.idle()
    }
    /**
     * Draws the confirm button's MotionLayout onto a bare Canvas so a frame passes for its
     * animation, then idles.
     */
    private fun frame() { v<View>(R.id.confirmButtonMotionLayout).draw(Canvas()); Shop.idle() }
    @After fun close() = getInstrumentation().callActivityOnDestroy(a)

    @Test
    fun unitItemCountsSetTheTotalConfirmAddsAndZeroPromptsRemoval() {
        a = Shop.launch(); scan(MILK); frame()
        // One unit of milk shows the unit price.
        assertEquals("$3.49", text(R.id.itemPriceText))
        // Plus, plus, minus leaves 2, and the price becomes 2 × 3.49 = 6.98.
        tap(R.id.quantityRightButton); tap(R.id.quantityRightButton); tap(R.id.quantityLeftButton)
        assertEquals("2", text(R.id.quantityText))
        assertEquals("$6.98", text(R.id.itemPriceText))
        val plus = v<View>(R.id.quantityRightButton)
        // The long press keeps adding while held for 250 ms of looper time, and ACTION_UP ends it.
        // The confirmed quantity of 5 is three more than the 2 before.
        plus.performLongClick(); ShadowLooper.idleMainLooper(250, MILLISECONDS)
        plus.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        ShadowLooper.idleMainLooper(500, MILLISECONDS)
        frame()
        // Nothing reaches the cart until confirm, however the quantity changed.
        assertTrue(items().isEmpty())
        tap(R.id.confirmButton)
        assertEquals(MAIN, dest())
        assertEquals("5", items().single().quantity)

        // Rescanning an item already in the cart shows quantity 1, and minus at 1 asks for removal
        // instead of going to 0.
        scan(MILK); tap(R.id.quantityLeftButton)
        assertEquals(View.VISIBLE, vis(R.id.removeProductLayout))
        tap(R.id.cancelDeletionButton)
        assertEquals("1", text(R.id.quantityText))
        assertEquals(View.GONE, vis(R.id.removeProductLayout))
        // Remove takes the whole cart line out, even though the cart held 5.
        tap(R.id.quantityLeftButton); tap(R.id.removeButton)
        assertTrue(items().isEmpty())
        // With no input after a scan, the 900 ms looper idle and the 3.1 s real sleep let the
        // card's countdown run out. The next frame then adds quantity 1 by itself and closes the
        // card.
        scan(MILK); frame(); ShadowLooper.idleMainLooper(900, MILLISECONDS)
        Thread.sleep(3100); frame()
        assertEquals("1", items().single().quantity)
        assertEquals(MAIN, dest())
    }

    @Test
    fun itemNeedingNotesIsSavedWithTheNote() {
        a = Shop.launch(); scan(SANDWICH)
        // The sandwich code needs a note, so the notes field shows.
        assertEquals(View.VISIBLE, vis(R.id.productNotesLayout))
        v<EditText>(R.id.notesText).setText("No onions"); tap(R.id.confirmButton)
        assertEquals("No onions", items().single().note?.notes)
        assertEquals(MAIN, dest())
    }

    @Test
    fun emptyNoteShakesUntilTheNoNoteSwitchIsOn() {
        a = Shop.launch(); scan(SANDWICH)
        tap(R.id.confirmButton)
        // Confirming with an empty note keeps the card open, turns the prompt red and adds
        // nothing.
        assertEquals(Color.parseColor("#ED2F2D"), v<TextView>(R.id.howShouldWeMakeItText).currentTextColor)
        assertEquals("productcardbottomsheet", dest())
        assertTrue(items().isEmpty())
        // The no-note switch lets the item be added with a null note. Editing it later shows an
        // empty field with the switch on.
        v<View>(R.id.noNoteSwitch).performClick(); tap(R.id.confirmButton)
        assertEquals(null, items().single().note?.notes)
        openEdit(items().single())
        assertEquals("", text(R.id.notesText))
        assertTrue(v<CompoundButton>(R.id.noNoteSwitch).isChecked)
    }

    @Test
    fun weightedItemWeighNowOrLaterThenRemove() {
        a = Shop.launch(); scan(BANANAS)
        // A weighed item scans in at 0 lbs and offers weighing now or later.
        assertEquals("0 lbs", text(R.id.quantityText))
        assertEquals("Weigh later", text(R.id.cancelReweighButton))
        assertEquals("Weigh now", text(R.id.reweighButton))
        tap(R.id.reweighButton)
        assertEquals("weighQueueBottomSheet", dest())
        a.navController.popBackStack(); Shop.idle()
        // Weigh later adds the item with quantity "0". In edit mode the same button reads Remove
        // and deletes the item.
        tap(R.id.cancelReweighButton)
        assertEquals("0", items().single().quantity)
        assertEquals(MAIN, dest())
        openEdit(items().single())
        assertEquals("Remove", text(R.id.cancelReweighButton))
        tap(R.id.cancelReweighButton)
        assertTrue(items().isEmpty())
    }

    @Test
    fun weighedItemEditReweighCancelAndTrashUndo() {
        a = Shop.launch()
        // Edit opens on 1.5 lbs of the product that SkipServer returns for store 101, priced per
        // pound.
        openEdit(SkipServer.product(101, BANANAS)!!.copy(quantity = "1.5"))
        assertEquals("1.5 lbs", text(R.id.quantityText))
        assertEquals("$0.59 / lb", text(R.id.perPoundText))
        assertEquals(View.GONE, vis(R.id.reweighItemLayout))
        // Changing the weight by hand reveals Reweigh. Cancelling hides the panels with INVISIBLE
        // rather than GONE, and the weight reads 1.5 lbs again.
        tap(R.id.quantityRightButton)
        assertEquals(View.VISIBLE, vis(R.id.reweighItemLayout))
        assertEquals("Reweigh", text(R.id.reweighButton))
        tap(R.id.cancelReweighButton)
        assertEquals(View.INVISIBLE, vis(R.id.reweighItemLayout))
        tap(R.id.quantityLeftButton)
        assertEquals(View.VISIBLE, vis(R.id.removeProductLayout))
        tap(R.id.cancelDeletionButton)
        assertEquals(View.INVISIBLE, vis(R.id.removeProductLayout))
        assertEquals("1.5 lbs", text(R.id.quantityText))
        tap(R.id.reweighButton)
        assertEquals("weighQueueBottomSheet", dest())
    }

    @Test
    fun cardShowsVarietyIdNoticeMoreOptionsAndCancels() {
        a = Shop.launch(); scan(COLA)
        // The variety line shows without a drop-down arrow, and this item needs no ID.
        assertEquals("Variety: Diet", text(R.id.productModifierText))
        assertEquals(View.GONE, vis(R.id.dropDownArrow))
        assertEquals(View.GONE, vis(R.id.idRequiredLayout))
        (top as DialogFragment).dialog!!.cancel(); Shop.idle()
        assertEquals(MAIN, dest())
        // After the dialog was cancelled, addOrUpdate on the activity-scoped view model adds
        // nothing, so the cancelled card left no pending item.
        ViewModelProvider(a)[ProductCardViewModel::class.java].addOrUpdate()
        assertTrue(items().isEmpty())
        // Scanning this code is expected to raise the ID-required notice.
        scan("080432400432")
        assertEquals(View.VISIBLE, vis(R.id.idRequiredLayout))
        // The triple-dots button opens the additional-options sheet.
        tap(R.id.tripleDots)
        assertEquals("productcardadditionaloptionsbottomsheet", dest())
    }

    @Test
    fun orderAheadCardOffersTheOutOfStockPreference() {
        a = Shop.launch(method = "orderAhead")
        // The clock is fixed at midday UTC after launch, so that startOrderAheadCart finds the
        // pickup window open.
        SkipServer.clock = Clock.fixed(Instant.parse("2026-08-03T12:00:00Z"), ZoneOffset.UTC)
        ViewModelProvider(a)[ShoppingViewModel::class.java].startOrderAheadCart(101, OrderAheadRequestBody(SkipOrderType.PICKUP, null))
        Shop.idle(); scan(MILK)
        // In an order-ahead cart the card shows the out-of-stock choice, defaulting to removal,
        // and hides the options menu.
        assertEquals(View.VISIBLE, vis(R.id.outOfStockPreferenceLayout))
        assertEquals("Remove from order", text(R.id.ifUnavailableChoice))
        assertEquals(View.INVISIBLE, vis(R.id.tripleDots))
        // The card's back-stack entry is kept so a result can be left in its SavedStateHandle
        // under "replacement_preference". Popping back then shows the new choice.
        val card = a.navController.currentBackStackEntry!!
        tap(R.id.outOfStockPreferenceLayout)
        assertEquals("outOfStockPreferenceBottomSheet", dest())
        card.savedStateHandle.set("replacement_preference", SkipReplacementPreference.cancel_cart)
        a.navController.popBackStack(); Shop.idle()
        assertEquals("Cancel entire order", text(R.id.ifUnavailableChoice))
    }

    @Test
    fun priceChangeAddsTheItemThenSendsTheEnteredPriceAndPhoto() {
        a = Shop.launch(); scan(MILK); tap(R.id.tripleDots)
        assertEquals("3.49", text(R.id.priceInAppField))
        // Both the capture action and the crop action get a resolving activity, so the app finds a
        // handler for each.
        for (action in listOf(ACTION_IMAGE_CAPTURE, CROP)) shadowOf(a.packageManager).addResolveInfoForIntent(Intent(action),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "apps"; name = action } })
        tap(R.id.addPhotoButton) // asks for the camera, which opens once granted
        // The permission prompt is answered by hand: the permission is granted, then the result is
        // delivered with the recorded request code.
        val asked = shadowOf(a).lastRequestedPermission
        shadowOf(a.application).grantPermissions(CAMERA)
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PERMISSION_GRANTED)); Shop.idle()
        val capture = shadowOf(a).nextStartedActivityForResult
        val photo = capture.intent.getParcelableExtra<Uri>(EXTRA_OUTPUT)!!
        assertEquals(listOf(ACTION_IMAGE_CAPTURE, "content"), listOf(capture.intent.action, photo.scheme)) // writable by the camera app
        // The app is killed while the camera app is in front: its screens come back from the saved state, then the photo
        // comes. The old activity stays open till the end, so the new one does not route the launch again.
        val killed = a
        // The old activity's state is saved, and a new activity is built from the same intent and
        // that Bundle, which follows the restore path after process death.
        val state = Bundle().also { getInstrumentation().callActivityOnSaveInstanceState(killed, it) }
        a = Robolectric.buildActivity(SkipSDKActivity::class.java, killed.intent).setup(state).get(); Shop.idle()
        // The capture result reaches the new activity with null data. The crop request must then
        // point at the same uri the camera was given.
        shadowOf(a).callOnActivityResult(capture.requestCode, RESULT_OK, null); Shop.idle()
        val crop = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(listOf(CROP, photo), listOf(crop.action, crop.data))
        // The crop returns a 30 × 30 bitmap in the "data" extra.
        shadowOf(a).receiveResult(crop, RESULT_OK, Intent().putExtra("data", createBitmap(30, 30, ARGB_8888))); Shop.idle()
        repeat(20) { Thread.sleep(50); Shop.idle() } // Glide decodes off the main thread
        // Submitting with a price of 2.99 puts milk in the cart and records one price-check
        // request with the code, the price and an image string over 1000 characters long.
        v<EditText>(R.id.priceOnSelfField).setText("2.99"); tap(R.id.submitButton)
        assertEquals(MILK, items().single().completeItemCode)
        val sent = SkipSDK.currentCart!!.priceCheckRequests.single()
        assertEquals(listOf(MILK, "2.99"), listOf(sent.completeItemCode, sent.priceEntered))
        assertTrue(sent.imageString!!.length > 1000)
        // Close leaves the price sheet and returns to the card underneath.
        tap(R.id.closeIcon)
        assertEquals("productcardbottomsheet", dest())
        a.navController.popBackStack(); Shop.idle(); scan(MILK)
        // Scanning milk again shows the price-review notice.
        assertEquals(View.VISIBLE, vis(R.id.priceReviewRequestedText))
        // Only now is the first activity destroyed.
        getInstrumentation().callActivityOnDestroy(killed)
    }

    @Test
    fun priceChangeWithoutPriceAlertsAndLinkedItemsCloseTheCard() {
        // Submitting with no price shows the error alert and sends no request.
        a = Shop.launch(); scan(MILK); tap(R.id.tripleDots); tap(R.id.submitButton)
        assertEquals("errorAlertSkip", dest())
        assertTrue(SkipSDK.currentCart!!.priceCheckRequests.isEmpty())
        // Pops back to the main screen, keeping that screen on the stack.
        a.navController.popBackStack(R.id.shoppingTripMainFragment, false); Shop.idle()
        // Scanning this code leaves the main screen as the destination, so no card stays open.
        scan("SKIP-DEPOSIT-1")
        assertEquals(MAIN, dest())
    }

    /**
     * Barcodes scanned across the tests, and CROP, the action string the crop intent must carry.
     */
    private companion object {
        const val MAIN = "shoppingTripMainFragment"
        const val MILK = "012345678905"
        const val CROP = "com.android.camera.action.CROP"
        const val BANANAS = "200040110000"
        const val SANDWICH = "400000000017"
        const val COLA = "049000028904"
    }
}
