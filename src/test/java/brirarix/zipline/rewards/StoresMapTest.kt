/*
 * Robolectric tests for the stores map screen. They cover the nearby-stores list sorted by
 * distance, the location, logged-out and list bottom sheets, navigation to store details and
 * alerts, and the map callbacks. open launches an allSkip config through SkipUISDK.launchSkip on
 * the application itself, with fake supplying the config's last argument. fake builds interface
 * objects with java.lang.reflect.Proxy; mapReady uses it to back a GoogleMap whose delegate
 * records every call as text. serve pushes a Resource straight into StoreViewModelSkip's stores
 * flow, as if the server had answered. v and friends read the primary navigation fragment, so they
 * follow the current destination.
 */
package brirarix.zipline.rewards

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.*
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.evvalor.skipsdk_ui.*
import com.evvalor.skipsdk_ui.orderAhead.beginOrder.OrderAheadBeginOrderBottomSheet
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.helpers.network.*
import com.evvalor.skipshopper.SkipSDK.viewmodel.stores.StoreViewModelSkip
import com.google.android.gms.dynamic.*
import com.google.android.gms.maps.*
import com.google.android.gms.maps.internal.*
import com.google.android.gms.maps.internal.zzn
import com.google.android.gms.maps.model.*
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetBehavior.*
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.MutableStateFlow
import model.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A T whose calls go to [answer](method name, arguments), else null/false. */
private inline fun <reified T> fake(noinline answer: (String, Array<Any?>) -> Any? = { _, _ -> null }) =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, x ->
        answer(m.name, x ?: arrayOf()) ?: if (m.returnType == java.lang.Boolean.TYPE) false else null
    } as T

@RunWith(RobolectricTestRunner::class)
class StoresMapTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var a: SkipSDKActivity
    /**
     * Holds the last zzn argument passed to the map delegate; it stays null until mapReady runs
     * and receives one.
     */
    private var cameraIdle: zzn? = null

    /** An all-stores launch, routed to the map; [located] near Peoria. */
    private fun open(located: Boolean = false) {
        // The permission and the location are set before the launch, so the screen starts already
        // located; Shop.reset does not clear the location.
        if (located) {
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
            Shop.at(40.69, -89.59)
        }
        Shop.reset()
        SkipUISDK.launchSkip(app, SkipSDKConfig(SkipSDKLaunchType.allSkip, SkipIntroType.custom("", listOf(), ""),
            SkipSDKUser("Ada", "Lovelace", "ada@example.com", "5550100"), SkipSDKWalletType.skip_wallet, listOf(), null,
            SkipSDKShopperType.skip_shopper, SkipSDKEnvironment.sandbox, fake()))
        // Robolectric records the launch on the application; the recorded intent builds the
        // activity under test.
        a = Robolectric.buildActivity(SkipSDKActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        Shop.idle()
    }

    // A live activity would route the next launch; the location outlives Shop.reset
    @After
    fun close() {
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a)
        SkipSDK.lastLocation = null
    }

    private fun screens() = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
    /**
     * Uses the current destination's view; throws if no destination fragment is primary or it has
     * no view yet.
     */
    private fun <T : View> v(id: Int): T = screens().primaryNavigationFragment!!.requireView().findViewById(id)
    private fun sheet(id: Int) = BottomSheetBehavior.from(v<View>(id))
    /**
     * Only rows the RecyclerView has laid out are children, so the list covers the visible rows.
     */
    private fun rows() = v<RecyclerView>(R.id.storesListRV).run { (0 until childCount).map { getChildAt(it) } }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Each row reads as city and distance, for example "Chatham 0.4 mi".
     */
    private fun listed() = rows().map { it.text(R.id.storeCityText) + " " + it.text(R.id.storeDistanceText) }
    private fun tap(city: String) = rows().first { it.text(R.id.storeCityText) == city }.performClick().also { Shop.idle() }
    private fun click(id: Int) = v<View>(id).performClick().also { Shop.idle() }
    private fun shown(id: Int) = v<View>(id).visibility
    /** Drawn over the stores list: a later child of the same CoordinatorLayout. */
    private fun overList(id: Int) = v<View>(id).let { (it.parent as ViewGroup).run { indexOfChild(it) > indexOfChild(v(R.id.storesListBottomSheet)) } }
    /** Answers as a server. */
    @Suppress("UNCHECKED_CAST")
    private fun serve(stores: Resource<StoresResponse>) {
        (ViewModelProvider(a)[StoreViewModelSkip::class.java].stores as MutableStateFlow<Resource<StoresResponse>>).value = stores
        // Collectors of the flow run only when the looper is idled.
        Shop.idle()
    }

    /** Gives the map screen a GoogleMap as Play services would: calls recorded, camera over Chatham. */
    private fun mapReady(): List<String> {
        val calls = mutableListOf<String>()
        // The proxy given to CameraUpdateFactory.zza answers each call with an ObjectWrapper of
        // its name and arguments as text, so a camera move reads like "newLatLngZoom[lat/lng:
        // (40.69,-89.59), 12.0]".
        CameraUpdateFactory.zza(fake { m, x -> ObjectWrapper.wrap("$m${x.toList()}") })
        // Recording rules by first argument: a wrapped object gives the method name plus its text,
        // MarkerOptions gives the method name plus the title, and anything else gives only the
        // name.
        val map = GoogleMap(fake { m, x ->
            when (val arg = x.firstOrNull()) {
                is IObjectWrapper -> calls += "$m ${ObjectWrapper.unwrap<Any>(arg)}"
                is MarkerOptions -> calls += "$m ${arg.title}"
                is zzn -> cameraIdle = arg
                else -> calls += m
            }
            // The screen gets a proxy for UI settings, so its calls there return null or false;
            // the camera position is fixed at zoom 12.
            when (m) {
                "getUiSettings" -> fake<IUiSettingsDelegate>()
                "getCameraPosition" -> CameraPosition.fromLatLngZoom(LatLng(39.68, -89.7), 12f)
                else -> null
            }
        })
        (screens().primaryNavigationFragment as OnMapReadyCallback).onMapReady(map)
        Shop.idle()
        return calls
    }

    @Test
    fun nearbyStoresListRefreshLoaderAndError() {
        open(true)
        // Distances are measured from the location set by open(true) and sorted nearest first.
        assertEquals(listOf("Peoria 0.3 mi", "Springfield 62.8 mi", "Chatham 70.3 mi"), listed())
        val list = sheet(R.id.storesListBottomSheet)
        assertEquals(STATE_COLLAPSED, list.state)
        serve(Resource.loading())
        assertEquals(View.VISIBLE, shown(R.id.loader))
        click(R.id.refreshImage)
        // Refresh hides the loader shown while the stores were loading.
        assertNotEquals(View.VISIBLE, shown(R.id.loader))
        list.state = STATE_HIDDEN
        Shop.idle()
        // The list sheet was hidden; the list button brings it back collapsed.
        click(R.id.listOfStoresButton)
        assertEquals(STATE_COLLAPSED, list.state)
        serve(Resource.error("Stores are down", 503))
        assertEquals("errorAlertSkip", Shop.destination(a))
        // The error message travels to the alert inside a SkipError argument named error.
        assertEquals("Stores are down", a.navController.currentBackStackEntry!!.arguments!!.getParcelable<SkipError>("error")!!.message)
    }

    @Test
    fun locationSheetAsksUntilGranted() {
        open()
        val sheet = sheet(R.id.needLocationBottomSheetSkip)
        assertTrue(overList(R.id.needLocationBottomSheetSkip))
        // One denial, then one grant: the sheet stays collapsed after the denial and is hidden
        // only after the grant.
        for (answer in listOf(PERMISSION_DENIED, PERMISSION_GRANTED)) {
            assertEquals(STATE_COLLAPSED, sheet.state)
            click(R.id.allowLocationAccessButton)
            // The permission request arrives as an activity started for result, carrying the
            // requested names.
            val asked = shadowOf(a).nextStartedActivityForResult.intent
            val names = asked.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            assertTrue(ACCESS_FINE_LOCATION in names)
            if (answer == PERMISSION_GRANTED) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
            // The answer goes to the first name and DENIED to the second; the names are returned
            // unchanged.
            shadowOf(a).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(answer, PERMISSION_DENIED)))
            Shop.idle()
        }
        assertEquals(STATE_HIDDEN, sheet.state)
        // A fresh location re-sorts the list, so Chatham is nearest at 0.4 mi.
        Shop.at(39.68, -89.7)
        Shop.idle()
        assertEquals("Chatham 0.4 mi", listed()[0])
    }

    @Test
    fun pickedStoreOpensDetailsAndActiveOrdersAlert() {
        open()
        tap("Chatham")
        assertEquals("storeDetailsFragmentSkip", Shop.destination(a))
        assertEquals(102, a.navController.currentBackStackEntry!!.arguments!!.getParcelable<SkipStore>("store")!!.id)
        // Back from details returns to the map with the list collapsed.
        a.onBackPressed()
        Shop.idle()
        assertEquals(STATE_COLLAPSED, sheet(R.id.storesListBottomSheet).state)
        // With a cart already started, picking Springfield opens the active-orders alert over that
        // store's details.
        SkipServer.startCart(SkipSDK.shopperId, 101, ShoppingTripType.SCAN_N_GO, null)
        tap("Springfield")
        assertEquals("activeOrdersAlertSkip", Shop.destination(a))
        assertEquals(R.id.storeDetailsFragmentSkip, a.navController.previousBackStackEntry!!.destination.id)
    }

    @Test
    fun signedInAndSignedOutStates() {
        open()
        val onboarding = sheet(R.id.loggedOutBottomSheetSkip)
        assertEquals(STATE_HIDDEN, onboarding.state)
        click(R.id.menuButtonInvisible)
        // Robolectric's SystemClock.sleep advances the simulated clock rather than blocking.
        SystemClock.sleep(1000)
        val drawer = a.findViewById<DrawerLayout>(R.id.skipDrawerLayout)
        drawer.computeScroll() // nothing draws here: step the slide
        Shop.idle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.END))
        // Logging out hides the menu button and expands the onboarding sheet over the list; it
        // cannot be hidden.
        SkipUISDK.logoutOfSkip()
        Shop.idle()
        assertNotEquals(View.VISIBLE, shown(R.id.menuButtonInvisible))
        assertEquals(STATE_EXPANDED, onboarding.state)
        assertTrue(overList(R.id.loggedOutBottomSheetSkip))
        assertFalse(onboarding.isHideable)
    }

    @Test
    fun orderAheadCartExpandsLocationSheet() {
        open()
        val box = v<View>(R.id.needLocationBottomSheetSkip)
        // Converts dp to pixels and truncates, the same way the expected heights are computed.
        val px = { dp: Int -> (dp * a.resources.displayMetrics.density).toInt() }
        SkipServer.startCart(SkipSDK.shopperId, 101, ShoppingTripType.SCAN_N_GO, null)
        Shop.idle()
        // A scan-and-go cart gives the location sheet 120 dp.
        assertEquals(px(120), box.layoutParams.height)
        SkipServer.startCart(SkipSDK.shopperId, 102, ShoppingTripType.ORDER_AHEAD, null)
        Shop.idle()
        // An order-ahead cart raises it to 200 dp, sets the peek height to match and expands it.
        assertEquals(px(200), box.layoutParams.height)
        assertEquals(px(200), BottomSheetBehavior.from(box).peekHeight)
        assertEquals(STATE_EXPANDED, BottomSheetBehavior.from(box).state)
    }

    @Test
    @Config(qualifiers = "night")
    fun mapAtLastLocationDarkWithMarkers() {
        open(true)
        val calls = mapReady()
        assertTrue("setMapStyle" in calls)
        // With a location, the camera moves to it at zoom 12.
        assertTrue("animateCamera newLatLngZoom[lat/lng: (40.69,-89.59), 12.0]" in calls)
        // Camera idle re-sorts stores by the proxy's camera position, and the markers are redrawn
        // in the same order.
        cameraIdle!!.onCameraIdle()
        Shop.idle()
        assertEquals(listOf("Chatham 0.4 mi", "Springfield 7.5 mi", "Peoria 70.3 mi"), listed())
        // The markers checked are those after the last clear; substring(10) drops the 10
        // characters of "addMarker ".
        assertEquals(listOf("Chatham", "Springfield", "Peoria"), calls.drop(calls.lastIndexOf("clear") + 1).filter { it.startsWith("addMarker") }.map { it.substring(10) })
    }

    @Test
    fun mapWithoutLocationDefaultViewDayStyle() {
        open()
        val calls = mapReady()
        assertFalse("setMapStyle" in calls)
        // Without a location, the camera goes to a fixed default view at zoom 4, and no style is
        // set by day.
        assertTrue("animateCamera newLatLngZoom[lat/lng: (39.8283,-98.5795), 4.0]" in calls)
    }

    @Test
    fun orderAheadSheetCloseReturnsToStoresList() {
        open()
        // Opens the begin-order sheet directly with the store as its argument.
        a.navController.navigate(R.id.global_showOrderAheadBeginOrderBottomSheet, bundleOf("store" to SkipServer.store(101)))
        Shop.idle()
        screens().fragments.first { it is OrderAheadBeginOrderBottomSheet }.requireView().findViewById<View>(R.id.closeIcon).performClick()
        Shop.idle()
        assertEquals("storesMapFragmentSkip", Shop.destination(a))
        // Closing the sheet returns to the map without finishing the activity.
        assertFalse(a.isFinishing)
    }
}
