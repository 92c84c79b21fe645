/*
 * Runs the React Native bridge path under Robolectric without any JavaScript. A plain host
 * activity gets a ReactApplicationContext resumed on it, the package's modules are looked up by
 * name, and launchSkipSdk is called with inputs from system properties. The launch intent recorded
 * by the shadow application is then used to build SkipSDKActivity, and the main looper is idled so
 * queued work runs before the shopper, start destination and cart are printed. Finally it takes a
 * screenshot through BlurOverlay, logs out and idles again before checking that the UI closed.
 */
package brirarix.zipline.rewards

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Looper
import android.util.Base64
import com.evvalor.skipsdk_ui.SkipSDKActivity
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays React Native's part, which cannot run its JavaScript here: the host activity's React context takes the
 * modules from SkipSdkPackage by name and calls them as JavaScript would, arguments by position.
 * Inputs: -Dexample.firstName, lastName, phone, email, storeId, retailerId, loyaltyId, method (scanAndGO or
 * anything else for order ahead), mode (Production or sandbox); -Dskip.data names the stand-in's data file.
 */
@RunWith(RobolectricTestRunner::class)
class ReactNativeExample {
    /**
     * Reads -Dexample.<name> and falls back to the default when it is unset; the store and
     * retailer values go through toInt, so a non-numeric property throws before anything launches.
     */
    private fun arg(name: String, default: String) = System.getProperty("example.$name") ?: default

    @Test
    fun run() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val reactContext = ReactApplicationContext(host)
        // Resuming makes the host the context's current activity, for modules that ask for one.
        reactContext.onHostResume(host)
        // Keys each module by its getName(), the name the JavaScript side uses.
        val modules = SkipSdkPackage().createNativeModules(reactContext).associateBy { it.name }
        val skipSdk = modules.getValue("SkipSdk") as SkipSdk
        val blurOverlay = modules.getValue("BlurOverlay") as BlurOverlayModule

        // SkipSdk.launchSkipSdk(firstName, lastName, phone, email, storeId, retailerId, loyaltyId, programName,
        // title, description, explainer, methodType, appEnvironment, skipMode), as the JavaScript side calls it.
        skipSdk.launchSkipSdk(
            arg("firstName", "Ada"), arg("lastName", "Lovelace"), arg("phone", "5550100"), arg("email", "ada@example.com"),
            arg("storeId", "101").toInt(), arg("retailerId", "1").toInt(), arg("loyaltyId", "LOY-1001"),
            "Rewards", "Mobile Checkout", "Shop with your phone", "Scan, pay and go",
            arg("method", "scanAndGO"), "production", arg("mode", "sandbox")
        )
        // The intent is taken from what the host application was asked to start; Robolectric
        // records that request but does not open the activity.
        val intent = shadowOf(host.application).nextStartedActivity
        println("launch asked for ${intent.component?.className}")
        val activity = Robolectric.buildActivity(SkipSDKActivity::class.java, intent).setup().get()
        // Runs anything still queued on the main looper before the state is read.
        shadowOf(Looper.getMainLooper()).idle()

        val destination = activity.navController.currentDestination
        val cart = SkipSDK.currentCart
        println("shopper: ${SkipSDK.getShopper()?.let { "${it.firstName} ${it.lastName}" }}")
        println("destination: ${destination?.let { activity.resources.getResourceEntryName(it.id) }}")
        println("store: ${arg("storeId", "101")}, cart: ${cart?.let { "#${it.id} at store ${it.storeId}, ${it.shoppingTripType}" } ?: "none"}")

        // screenShot resolves its promise with the window as Base64 PNG text.
        blurOverlay.screenShot(PromiseImpl({ args ->
            val png = Base64.decode(args[0] as String, Base64.NO_WRAP)
            val shot = BitmapFactory.decodeByteArray(png, 0, png.size)
            println("screenshot: ${shot.width}x${shot.height}")
        }, { }))

        skipSdk.logoutSkipSdk()
        // Logout work may be posted to the main looper; idling lets it finish before the result is
        // printed.
        shadowOf(Looper.getMainLooper()).idle()
        println("after logout: UI closed = ${activity.isFinishing}, shopper signed out = ${SkipSDK.getShopper() == null}")
    }
}
