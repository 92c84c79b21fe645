/*
 * Robolectric tests for the scan screen, shoppingTripMainFragment. They cover the camera
 * permission prompt, a CameraX preview over a shadowed camera, scans sent through
 * ShoppingViewModel.scanItem, and the weigh-queue, list, aisle and store-dropdown sheets. v
 * searches the last child fragment of the nav host that still has a view, so it finds an open
 * sheet before the screen under it. camera must run before Shop.launch, because it restarts
 * CameraX and registers the only camera the next start will see. scan idles and returns the
 * Resource, whose statusCode, status and data the tests check.
 */
package brirarix.zipline.rewards

import android.Manifest.permission.CAMERA
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.hardware.camera2.CameraCharacteristics as CC
import android.hardware.camera2.CameraManager
import android.os.Vibrator
import android.util.Size
import android.view.View
import android.widget.TextView
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import com.evvalor.skipsdk_ui.R
import com.evvalor.skipsdk_ui.SkipSDKActivity
import com.evvalor.skipshopper.SkipSDK.helpers.network.ResourceStatus.ERROR
import com.evvalor.skipshopper.SkipSDK.helpers.network.SkipServer
import com.evvalor.skipshopper.SkipSDK.viewmodel.lists.ShoppingListsViewModel
import com.evvalor.skipshopper.SkipSDK.viewmodel.shopping.ShoppingViewModel
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import model.BarcodeTypeSkip.UNKNOWN
import model.BarcodeTypeSkip.UPC_A
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class ScanScreenTest {
    private lateinit var a: SkipSDKActivity
    /**
     * Sheets and dialogs are added after the screen, so they come last; fragments whose views are
     * already destroyed are skipped.
     */
    private fun <T : View> v(id: Int): T = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        .childFragmentManager.fragments.last { it.view != null }.requireView().findViewById(id)
    @After fun close() = getInstrumentation().callActivityOnDestroy(a)
    private fun tap(id: Int) { v<View>(id).performClick(); Shop.idle() }
    private fun vis(id: Int) = v<View>(id).visibility
    /**
     * Goes straight to the activity-scoped view model, so a scan needs no camera frame; the
     * default type is UPC_A.
     */
    private fun scan(code: String, type: model.BarcodeTypeSkip = UPC_A) =
        ViewModelProvider(a)[ShoppingViewModel::class.java].scanItem(code, type).also { Shop.idle() }
    /**
     * Taps the allow button, checks that only CAMERA was requested, then delivers the result to
     * the activity as the system would.
     */
    private fun answerCameraPrompt(result: Int) {
        tap(R.id.allowCameraAccessButton)
        val r = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(CAMERA), r.requestedPermissions.toList())
        // Robolectric does not change granted permissions from a result array; without this, any
        // later permission check would still see denied.
        if (result == PERMISSION_GRANTED) shadowOf(a.application).grantPermissions(CAMERA)
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, intArrayOf(result)); Shop.idle()
    }

    /** One camera CameraX accepts, facing [facing], for a CameraX started afresh; ML Kit started as its init provider does. */
    private fun camera(facing: Int) {
        // CameraX keeps its provider alive; shutting it down makes the next getInstance enumerate
        // the cameras registered below.
        ProcessCameraProvider.shutdown().get()
        val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(ch).set(CC.LENS_FACING, facing)
        // Orientation and FULL hardware level are among the characteristics CameraX reads when it
        // picks and configures a camera.
        shadowOf(ch).set(CC.SENSOR_ORIENTATION, 90)
        shadowOf(ch).set(CC.INFO_SUPPORTED_HARDWARE_LEVEL, CC.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        shadowOf(ch).set(CC.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder().apply {
            // Each of the three format codes gets three 4:3 sizes, for example w = 640 gives
            // 640x480 and w = 1920 gives 1920x1440.
            for (f in 33..35) for (w in listOf(320, 640, 1920)) addOutputSize(f, Size(w, w * 3 / 4)) }.build())
        shadowOf(getApplication().getSystemService(CameraManager::class.java)).addCamera("0", ch)
        // getInstance throws while ML Kit is uninitialized; only then is its init provider set up,
        // so later tests in the process skip this.
        runCatching { MlKitContext.getInstance() }.onFailure { Robolectric.setupContentProvider(MlKitInitProvider::class.java) }
    }

    @Test
    fun grantedCameraOpensPreviewAndAScanVibratesAndOpensTheCard() {
        camera(CC.LENS_FACING_BACK)
        a = Shop.launch()
        assertEquals(View.VISIBLE, vis(R.id.needCameraAccessLayout))
        answerCameraPrompt(PERMISSION_GRANTED)
        assertEquals(View.GONE, vis(R.id.needCameraAccessLayout))
        val camera = ProcessCameraProvider.getInstance(a).get().availableCameraInfos.single()
        // CameraX opens the camera on its own threads; each round sleeps 50 ms of real time and
        // runs main-thread callbacks, about 1 s in all.
        repeat(20) { Thread.sleep(50); Shop.idle() }
        assertEquals(CameraState.Type.OPEN, camera.cameraState.value?.type)
        assertTrue(v<PreviewView>(R.id.scanner_preview).childCount > 0)

        assertEquals(MILK, scan(MILK).data?.completeItemCode)
        // A successful scan vibrates for 200 ms and opens the product card for the scanned item.
        assertEquals(200L, shadowOf(a.getSystemService(Vibrator::class.java)).milliseconds)
        assertEquals("productcardbottomsheet", Shop.destination(a))
        assertEquals("Whole Milk, 1 gal", v<TextView>(R.id.itemDescriptionText).text.toString())
    }

    @Test
    fun weighQueueListsAislesDropdownLogoAndScannerOnlyOnMainScreen() {
        a = Shop.launch()
        // Glide records the request for the logo in this view tag, so the tag's text shows which
        // retailer's image file was asked for.
        assertTrue(v<View>(R.id.retailerLogo).getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
            .toString().contains("fresh-fields.png"))
        assertEquals(View.INVISIBLE, vis(R.id.weighQueueLayout))
        // Scanning the weighed item and cancelling the reweigh puts it in the weigh queue, which
        // becomes visible with a count of 1.
        scan(BANANAS); tap(R.id.cancelReweighButton)
        assertEquals(View.VISIBLE, vis(R.id.weighQueueLayout))
        assertEquals("1", v<TextView>(R.id.weighQueueCountText).text)
        for ((button, sheet) in listOf(R.id.weighQueueLayout to "weighQueueBottomSheet",
            R.id.shoppingListButtonLayout to "shoppingListPickBottomSheet", R.id.aisleButtonLayout to "aisleLocationsBottomSheet",
            R.id.multipleNearbyStoresDropdownLayout to "nearbyStoresDropdownBottomSheet")) {
            tap(button)
            assertEquals(sheet, Shop.destination(a))
            // While any of these sheets is on top, a scan is refused with 409; popping back
            // restores the main screen for the next button.
            assertEquals(409, scan(MILK).statusCode)
            a.navController.popBackStack(); Shop.idle()
        }
        val lists = ViewModelProvider(a)[ShoppingListsViewModel::class.java]
        // Selecting a list shows its bar; closing the bar clears the selected list to null.
        lists.selectShoppingList(SkipServer.shoppingLists[0]); Shop.idle()
        assertEquals(View.VISIBLE, vis(R.id.shoppingListLayout))
        assertEquals("Weekly", v<TextView>(R.id.shoppingListName).text)
        tap(R.id.shoppingListCloseButton)
        assertEquals(View.INVISIBLE, vis(R.id.shoppingListLayout))
        assertEquals(null, lists.currentShoppingList.value)
        // The profile's full screen destroys this screen's view; back, one scanner listener stands beside the activity's.
        a.navController.navigate(R.id.global_showProfile); Shop.idle(); a.navController.popBackStack(); Shop.idle()
        // Reads NavController's private listener list by reflection; a count above two means the
        // screen registered again without removing its old listener, and a renamed field fails
        // here with NoSuchFieldException.
        assertEquals(2, (NavController::class.java.getDeclaredField("mOnDestinationChangedListeners")
            .apply { isAccessible = true }.get(a.navController) as List<*>).size)
        assertEquals(MILK, scan(MILK).data?.completeItemCode)
        assertEquals("productcardbottomsheet", Shop.destination(a))
    }

    @Test
    fun withoutABackCameraTheScreenStaysWithNoPreview() {
        camera(CC.LENS_FACING_FRONT)
        a = Shop.launch()
        // A failure in a collector would end the app; here the main thread's handler records it.
        val crashes = mutableListOf<Throwable>()
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        main.setUncaughtExceptionHandler { _, e -> crashes += e }
        answerCameraPrompt(PERMISSION_GRANTED)
        repeat(20) { Thread.sleep(50); Shop.idle() }
        // The original handler is restored before asserting, so a failing check does not leave
        // this handler on the shared main thread.
        main.uncaughtExceptionHandler = handler
        // Comparing to an empty list puts any recorded throwables in the failure message.
        assertEquals(listOf<Throwable>(), crashes)
        // With only a front camera, the camera is never opened and the screen stays where it was.
        assertEquals(CameraState.Type.CLOSED, ProcessCameraProvider.getInstance(a).get().availableCameraInfos.single().cameraState.value?.type)
        assertEquals("shoppingTripMainFragment", Shop.destination(a))
    }

    @Test
    fun refusedCameraKeepsPromptAndUnknownCodesOpenNoCardWithoutAisles() {
        a = Shop.launch(201)
        answerCameraPrompt(PERMISSION_DENIED)
        assertEquals(View.VISIBLE, vis(R.id.needCameraAccessLayout))
        // With store 201 the aisle button is GONE.
        assertEquals(View.GONE, vis(R.id.aisleButtonLayout))
        assertEquals(404, scan("049000028904").statusCode) // the other retailer's cola
        // A known code scanned with type UNKNOWN fails with ERROR rather than a status code.
        assertEquals(ERROR, scan(MILK, UNKNOWN).status)
        assertEquals("shoppingTripMainFragment", Shop.destination(a))
        // Denying the camera blocks only the preview; a scan through the view model still returns
        // priced data.
        assertEquals("3.79", scan(MILK).data?.price)
    }

    private companion object {
        const val MILK = "012345678905"
        const val BANANAS = "200040110000"
    }
}
