/*
 * Drives the order-ahead begin-order sheet under Robolectric: the store card, which pickup methods
 * show at a given hour, the vehicle step, starting the cart and the error path. Each test first
 * fixes the server clock through launch. It then finds views on the sheet inside the nav host's
 * child fragments. Every click idles the main looper, so navigation and state changes land before
 * the next assertion.
 */
package brirarix.zipline.rewards

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application.ActivityLifecycleCallbacks
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.platform.app.InstrumentationRegistry
import com.evvalor.skipsdk_ui.SkipSDKActivity
import com.evvalor.skipsdk_ui.orderAhead.beginOrder.OrderAheadBeginOrderBottomSheet
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.helpers.network.SkipServer
import java.lang.reflect.Proxy
import java.time.*
import model.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrderAheadTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The activity from the latest launch; close destroys it after each test.
     */
    private lateinit var a: SkipSDKActivity

    /** An order-ahead launch for [store] at [hour]:00; Shop.launch resets SkipServer.clock, so it is set on creation. */
    private fun launch(hour: Int, store: Int = 101) {
        val zone = ZoneId.systemDefault()
        // Today's date at hour:00 in the system zone, so the hour alone decides which pickup
        // windows are open. For example, launch(9) shows drive-thru as opening later, at 11:00 AM.
        val clock = Clock.fixed(LocalDate.now().atTime(hour, 0).atZone(zone).toInstant(), zone)
        // A dynamic Proxy stands in for the whole callbacks interface, so only onActivityCreated
        // needs handling. Every other callback returns null, which works because they are all
        // void.
        app.registerActivityLifecycleCallbacks(Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ActivityLifecycleCallbacks::class.java))
        { _, m, _ -> if (m.name == "onActivityCreated") SkipServer.clock = clock; null } as ActivityLifecycleCallbacks)
        a = Shop.launch(store, "orderAhead")
    }

    @After
    fun close() {
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a)
        // Cleared so that a location set by one test cannot change the next test's distance text.
        SkipSDK.lastLocation = null
    }

    /**
     * The sheet lives in the nav host fragment's child manager. first throws if the sheet is not
     * showing.
     */
    private fun sheet() = a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
        .fragments.first { it is OrderAheadBeginOrderBottomSheet } as OrderAheadBeginOrderBottomSheet
    private fun <T : View> v(id: Int): T = sheet().requireView().findViewById(id)
    private fun shown(id: Int) = v<View>(id).visibility
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun click(view: View) = view.performClick().also { Shop.idle() }
    private fun click(id: Int) = click(v<View>(id))
    /**
     * Reads only the rows the RecyclerView has laid out, in on-screen order.
     */
    private fun vehicles() = v<RecyclerView>(R.id.vehicleOptionsRV).run { (0 until childCount).map { getChildAt(it) as TextView } }

    @Test
    fun storeCard() {
        // Location permission must be granted before launch for the distance line to show. Without
        // it, the distance layout is GONE.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        Shop.at(39.80, -89.65)
        launch(9)
        // The start point is about 0.018° of latitude north of the second point, which rounds to
        // 1.3 miles.
        assertEquals("1.3 miles away", text(R.id.distanceText))
        Shop.at(39.7817, -89.6501)
        // The idle lets the new location reach the sheet, which then reads "You are here".
        Shop.idle()
        assertEquals("Springfield", text(R.id.storeNameText))
        assertEquals("100 Main St, Springfield, IL", text(R.id.addressText))
        assertEquals("Open today 07:00 – 22:00", text(R.id.openHoursText))
        assertTrue("fresh-fields.png" in v<View>(R.id.retailerLogo).getTag(R.id.glide_custom_view_target_tag).toString())
        assertEquals(View.VISIBLE, shown(R.id.distanceLayout))
        assertEquals("You are here", text(R.id.distanceText))
    }

    @Test
    fun pickupMethodsByAvailability() {
        launch(9)
        for (id in listOf(R.id.carryOutButtonLayout, R.id.curbsideButtonLayout, R.id.driveThruButtonLayout))
            assertEquals(View.VISIBLE, shown(id))
        // Drive-thru is listed but is neither enabled nor clickable before its window opens.
        assertFalse(v<View>(R.id.driveThruButtonLayout).isEnabled || v<View>(R.id.driveThruButtonLayout).isClickable)
        assertEquals("Available at 11:00 AM", text(R.id.driveThruAvailableAtText))
        assertEquals(View.GONE, shown(R.id.orderAheadNoPickupOptionsLayout))
        assertEquals(View.GONE, shown(R.id.distanceLayout)) // no location permission
    }

    @Test
    fun noPickupOptionShowsNextTime() {
        // Store 102 at 05:00 has no method open, so the sheet shows the no-options panel with the
        // next opening time instead of the buttons.
        launch(5, 102)
        assertEquals(View.GONE, shown(R.id.driveThruButtonLayout))
        assertEquals(View.VISIBLE, shown(R.id.orderAheadNoPickupOptionsLayout))
        assertEquals("Available at 6:00 AM", text(R.id.noPickupOptionsNextAvailableTime))
        // Okay finishes the whole activity, not just the sheet.
        click(R.id.noPickupOptionsOkayButton)
        assertTrue(a.isFinishing)
    }

    @Test
    fun vehicleStepAddNewVehicleSummaryAndClose() {
        launch(12)
        click(R.id.curbsideButtonLayout)
        // The list ends with the add-new row that the adapter appends. Colour and type come before
        // make and model.
        assertEquals(listOf("Blue Sedan Honda Civic", "Black Suv Ford Explorer", "+ Add new vehicle"), vehicles().map { it.text.toString() })
        assertEquals("Pick up method: Curbside", text(R.id.chosenPickupMethodText))
        assertEquals(View.GONE, shown(R.id.readyToGoLayout))
        click(vehicles().last())
        // Adding a vehicle navigates inside the activity without finishing it. Back returns to the
        // sheet, whose vehicle list is still shown.
        assertEquals("addNewVehicleFragmentSkip", Shop.destination(a))
        assertFalse(a.isFinishing)
        a.onBackPressed()
        Shop.idle()
        // Picking the first vehicle splits its label across the title and model lines and reveals
        // the begin-order area.
        click(vehicles()[0])
        assertEquals("Vehicle: Blue Sedan", text(R.id.chosenVehicleTitleText))
        assertEquals("Honda Civic", text(R.id.chosenVehicleModelText))
        assertEquals(View.VISIBLE, shown(R.id.readyToGoLayout))
        // Closing the sheet finishes the activity.
        click(R.id.closeIcon)
        assertTrue(a.isFinishing)
    }

    @Test
    fun beginOrderStartsOrderAheadCart() {
        launch(12)
        click(R.id.carryOutButtonLayout)
        assertEquals(View.VISIBLE, shown(R.id.readyToGoLayout))
        // Carry-out needs no vehicle, so the ready area shows at once and the vehicle summary
        // stays hidden.
        assertEquals(View.GONE, shown(R.id.chosenVehicleLayout))
        click(R.id.beginOrderButton)
        assertEquals(ShoppingTripType.ORDER_AHEAD, SkipSDK.currentCart!!.shoppingTripType)
        // Carry-out starts a PICKUP order with no vehicle attached.
        assertEquals(OrderAheadRequestBody(SkipOrderType.PICKUP, null), SkipSDK.currentCart!!.orderAheadRequestBody)
        assertEquals("shoppingTripMainFragment", Shop.destination(a))
        assertFalse(a.isFinishing)
    }

    @Test
    fun beginOrderErrorThenDismissExits() {
        launch(20)
        click(R.id.carryOutButtonLayout)
        // The sheet opened at 20:00. Moving the clock on two hours to 22:00 means the server
        // refuses carry-out by the time Begin order is pressed.
        SkipServer.clock = Clock.offset(SkipServer.clock, Duration.ofHours(2))
        click(R.id.beginOrderButton)
        // A refused start leaves no cart and routes to the error alert, which carries the server's
        // message.
        assertNull(SkipSDK.currentCart)
        assertEquals("errorAlertSkip", Shop.destination(a))
        assertEquals("This order type opens at 8:00 AM",
            a.navController.currentBackStackEntry!!.arguments!!.getParcelable<SkipError>("error")!!.message)
        // The loader must not stay visible behind the alert.
        assertNotEquals(View.VISIBLE, shown(R.id.loader))
        // Dismissing the sheet after an error also finishes the activity.
        sheet().dismiss()
        Shop.idle()
        assertTrue(a.isFinishing)
    }
}
