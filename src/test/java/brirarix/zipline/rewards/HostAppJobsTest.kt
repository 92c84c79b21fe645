/*
 * Checks under Robolectric what the host app's entry points do with the shopping UI. Launching
 * signs the shopper in and picks the start screen and environment from exact strings, and logout
 * finishes the UI and clears the shopper. The BlurOverlay module's screenShot resolves a PNG of
 * the window below the status bar, or null when there is no activity. Most tests begin with
 * Shop.launch, and @After destroys every resumed activity.
 */
package brirarix.zipline.rewards

import android.graphics.BitmapFactory
import android.graphics.Rect
import android.util.Base64
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.evvalor.skipsdk_ui.SkipUISDK
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.SkipSDKSettings
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import model.ShoppingTripType
import model.SkipSDKEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostAppJobsTest {

    /** Destroys the activities left open, so their listeners cannot route the next launch. */
    @After
    fun close() = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).forEach { getInstrumentation().callActivityOnDestroy(it) }

    /** Calls screenShot as the bridge does, with a promise, and returns what it resolved. */
    private fun screenShot(module: BlurOverlayModule): String? {
        // The sentinel tells a promise that never resolved apart from one that resolved with null.
        var resolved: Any? = "unresolved"
        // The reject callback does nothing, so a rejection also leaves the sentinel in place.
        module.screenShot(PromiseImpl({ resolved = it.single() }, { }))
        Shop.idle()
        return resolved as String?
    }

    @Test
    fun launchScanAndGoSignsInAndOpensTheShoppingScreen() {
        // Case matters here: "scanAndGO" and "Production" select scan-and-go and production. The
        // lower-case spellings in the last test do not.
        val activity = Shop.launch(101, "scanAndGO", "Production")
        assertEquals("Ada", SkipSDK.getShopper()?.firstName)
        assertEquals(SkipSDKEnvironment.production, SkipSDKSettings.getConfig().environment)
        assertEquals("shoppingTripMainFragment", Shop.destination(activity))
        assertEquals(ShoppingTripType.SCAN_N_GO, SkipSDK.currentCart?.shoppingTripType)
    }

    @Test
    fun logoutClosesTheUiAndSignsTheShopperOut() {
        val activity = Shop.launch()
        // The idle below lets the queued teardown run before the finish and sign-out are asserted.
        Shop.skipSdk.logoutSkipSdk()
        Shop.idle()
        assertTrue(activity.isFinishing)
        assertNull(SkipUISDK.skipSDKBaseActivity)
        assertNull(SkipSDK.getShopper())
    }

    @Test
    fun screenShotIsTheWindowBelowTheStatusBar() {
        Shop.launch()
        val decor = Shop.host.window.decorView
        val frame = Rect().also { decor.getWindowVisibleDisplayFrame(it) }
        val png = Base64.decode(screenShot(Shop.blurOverlay), Base64.NO_WRAP)
        val shot = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(decor.width, shot.width)
        // The height is the decor height less the top of the visible frame. For example, a 1920 px
        // decor with a 63 px top inset gives an 1857 px shot.
        assertEquals(decor.height - frame.top, shot.height)
    }

    // Rules and error paths: inputs match exactly, else order ahead and sandbox; no activity, no screenshot.
    @Test
    fun otherInputsFallBackToOrderAheadAndSandboxAndNoActivityGivesNoScreenShot() {
        // The same values in lower case fall back to sandbox and to the begin-order sheet.
        val activity = Shop.launch(101, "scanandgo", "production")
        assertEquals(SkipSDKEnvironment.sandbox, SkipSDKSettings.getConfig().environment)
        assertEquals("orderAheadBeginOrderBottomSheet", Shop.destination(activity))
        // A fresh ReactApplicationContext has no current activity, so the module found by name has
        // nothing to capture.
        val modules = SkipSdkPackage().createNativeModules(ReactApplicationContext(Shop.host))
        assertNull(screenShot(modules.first { it.name == "BlurOverlay" } as BlurOverlayModule))
    }
}
