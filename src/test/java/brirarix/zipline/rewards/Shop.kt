/*
 * Shared harness for the Robolectric tests. reset clears the server, clock, sign-in and settings
 * left by earlier tests. launch builds a plain host activity, wraps it in a
 * ReactApplicationContext and creates the modules of SkipSdkPackage. It then calls launchSkipSdk
 * and builds SkipSDKActivity from the intent the host asked Android to start. host, skipSdk and
 * blurOverlay are overwritten on every launch, so they always refer to the latest one.
 */
package brirarix.zipline.rewards

import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.evvalor.skipsdk_ui.SkipSDKActivity
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.SkipSDKSettings
import com.evvalor.skipshopper.SkipSDK.helpers.network.SkipServer
import com.facebook.react.bridge.ReactApplicationContext
import java.time.Clock
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test support: starts the shopping UI the way the host app does, through the React Native package. */
object Shop {
    lateinit var host: Activity
    lateinit var skipSdk: SkipSdk
    lateinit var blurOverlay: BlurOverlayModule

    /** Forgets the stand-in server's and the SDK's state left by an earlier test. */
    fun reset() {
        SkipServer.reset()
        // Tests fix SkipServer.clock to set the hour; this puts it back to real time.
        SkipServer.clock = Clock.systemDefaultZone()
        SkipSDK.signOut()
        SkipSDKSettings.reset()
    }

    /**
     * Runs only main-looper tasks due at the current clock time; delayed tasks wait until a test
     * advances the clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Reports the device at [lat], [lng] through the GPS provider. */
    fun at(lat: Double, lng: Double) = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
        .simulateLocation(Location("gps").apply { latitude = lat; longitude = lng; time = 1 })

    /** Calls SkipSdk.launchSkipSdk by position as JavaScript does, then starts the activity Android was asked for. */
    fun launch(storeId: Int = 101, method: String = "scanAndGO", mode: String = "sandbox", loyaltyId: String = "LOY-1"): SkipSDKActivity {
        // Every launch starts from a signed-out SDK and a fresh server.
        reset()
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val reactContext = ReactApplicationContext(host)
        // Marks the host as the resumed activity of the React context before any module is used.
        reactContext.onHostResume(host)
        // getValue throws NoSuchElementException if the package no longer provides a module with
        // that name.
        val modules = SkipSdkPackage().createNativeModules(reactContext).associateBy { it.name }
        skipSdk = modules.getValue("SkipSdk") as SkipSdk
        blurOverlay = modules.getValue("BlurOverlay") as BlurOverlayModule
        skipSdk.launchSkipSdk("Ada", "Lovelace", "5550100", "ada@example.com", storeId, 1, loyaltyId,
            "Rewards", "Title", "Description", "Explainer", method, "production", mode)
        // Robolectric records started activities instead of starting them; this takes the recorded
        // intent off the queue, and it is null if launchSkipSdk started nothing.
        val intent = shadowOf(host.application).nextStartedActivity
        val activity = Robolectric.buildActivity(SkipSDKActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /** The current destination's resource name, e.g. "shoppingTripMainFragment". */
    fun destination(activity: SkipSDKActivity): String? =
        activity.navController.currentDestination?.let { activity.resources.getResourceEntryName(it.id) }
}
