// Stands in for the core shopping SDK's server, which no registry serves: in-memory state read at first use from
// one JSON data file (class-path resource skip-data.json, or the file the system property skip.data names).
package com.evvalor.skipshopper.SkipSDK.helpers.network

import com.evvalor.skipshopper.SkipSDK.helpers.SkipSDKPaymentMethod
import com.evvalor.skipshopper.SkipSDK.location.LatLngSkip
import java.io.File
import java.time.Clock
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.flow.MutableStateFlow
import model.OrderAheadRequestBody
import model.OrderAheadVehicle
import model.ShoppingList
import model.ShoppingTripType
import model.SkipAisle
import model.SkipCart
import model.SkipCartItem
import model.SkipCartItemType
import model.SkipDayHours
import model.SkipRetailer
import model.SkipSDKUser
import model.SkipShopper
import model.SkipSignInMethod
import model.SkipStore
import model.SkipStoreHours
import model.SkipStoreOrderType
import model.VehicleColor
import model.VehicleType
import org.json.JSONArray
import org.json.JSONObject

object SkipServer {
    /** The clock store hours are read against (tests may fix it). */
    var clock: Clock = Clock.systemDefaultZone()

    private class State(json: JSONObject) {
        val minAppVersion = json.getString("minAppVersion")
        val retailers = json.getJSONArray("retailers").objects().associate { r ->
            r.getInt("id") to SkipRetailer(r.getInt("id"), r.text("name"), r.text("logoUrl"))
        }
        val products = json.getJSONArray("retailers").objects().associate { r ->
            r.getInt("id") to r.getJSONArray("products").objects().associate { p ->
                val type = SkipCartItemType.valueOf(p.getString("type"))
                p.getString("code") to SkipCartItem(
                    completeItemCode = p.getString("code"),
                    description = p.text("description"),
                    price = p.getString("price"),
                    quantity = if (type == SkipCartItemType.WEIGHTED) "0" else "1",
                    type = type,
                    notesRequired = p.optBoolean("notesRequired"),
                    modifier = p.optInt("modifier"),
                    modifierDescription = p.text("modifierDescription"),
                    minimumBuyerAge = p.optInt("minimumBuyerAge")
                )
            }
        }
        val stores = json.getJSONArray("stores").objects().map { s ->
            val typeHours = s.optJSONObject("orderTypeHours")
            SkipStore(
                id = s.getInt("id"),
                retailerId = s.getInt("retailerId"),
                city = s.text("city"),
                address = s.text("address"),
                latitude = s.getDouble("latitude"),
                longitude = s.getDouble("longitude"),
                orderTypes = s.getJSONArray("orderTypes").strings().map { SkipStoreOrderType.valueOf(it) },
                storeHours = hours(s.optJSONArray("storeHours")),
                orderAheadHours = hours(s.optJSONArray("orderAheadHours")),
                orderTypeHours = typeHours?.keys()?.asSequence()
                    ?.associate { SkipStoreOrderType.valueOf(it) to hours(typeHours.getJSONArray(it))!! } ?: emptyMap(),
                scanAndGoAllowed = s.getBoolean("scanAndGoAllowed")
            )
        }
        val aisles = json.getJSONArray("stores").objects().associate { s ->
            s.getInt("id") to (s.optJSONArray("aisles")?.objects()?.map { SkipAisle(it.getString("name"), it.text("description")) } ?: emptyList())
        }
        val profile: JSONObject = json.getJSONObject("shopper")
        val vehicles = profile.getJSONArray("vehicles").objects().map { v ->
            OrderAheadVehicle(v.getInt("id"), v.text("color")?.let { VehicleColor.valueOf(it) },
                v.text("type")?.let { VehicleType.valueOf(it) }, v.text("makeAndModel"))
        }
        val shoppingLists = profile.getJSONArray("shoppingLists").objects().map { l ->
            ShoppingList(l.getInt("id"), l.text("name"), l.getJSONArray("items").strings())
        }.toMutableList()
        val paymentMethod = profile.optJSONObject("paymentMethod")?.let { SkipSDKPaymentMethod(it.getInt("id"), it.getString("name")) }

        val shoppers = mutableMapOf<String, SkipShopper>()
        val carts = mutableMapOf<Int, MutableList<SkipCart>>()
        val loyaltyLinks = mutableMapOf<Int, String>()
        var nextCartId = 1
    }

    private var loaded: State? = null
    private val state: State
        get() = loaded ?: State(JSONObject(readData())).also { loaded = it }

    private fun readData(): String = System.getProperty("skip.data")?.let { File(it).readText() }
        ?: SkipServer::class.java.classLoader!!.getResource("skip-data.json")!!.readText()

    /** Forgets all state; the next use reads the data file again. */
    fun reset() {
        loaded = null
        cartsChanged.value++
    }

    /** Counts cart changes, so a watcher (the shopper websocket) can refresh. */
    internal val cartsChanged = MutableStateFlow(0)

    val minAppVersion: String get() = state.minAppVersion
    /** Loyalty member ids linked per retailer id. */
    val loyaltyLinks: Map<Int, String> get() = state.loyaltyLinks

    fun retailer(id: Int): SkipRetailer? = state.retailers[id]
    fun store(id: Int): SkipStore? = state.stores.firstOrNull { it.id == id }

    /** The stores nearest first, with their distance in miles from [origin] (0 and data order without one). */
    fun nearbyStores(origin: LatLngSkip?): List<SkipStore> = state.stores
        .map { it.copy(calculatedDistance = origin?.let { o -> milesBetween(o, it) } ?: 0.0) }
        .sortedBy { it.calculatedDistance }

    /** The store's aisles, or null for an unknown store. */
    fun aisles(storeId: Int): List<SkipAisle>? = store(storeId)?.let { state.aisles[storeId] }

    /** The catalogue item of the store's retailer with this barcode. */
    fun product(storeId: Int, code: String): SkipCartItem? = store(storeId)?.let { state.products[it.retailerId]?.get(code) }

    internal fun linkLoyalty(retailerId: Int, memberId: String): Boolean {
        if (retailer(retailerId) == null) return false
        state.loyaltyLinks[retailerId] = memberId
        return true
    }

    // Shoppers, keyed by e-mail; the data's "shopper" object gives what a launch does not (birthday, sign-ins...).
    internal fun signIn(user: SkipSDKUser): SkipShopper {
        val profile = state.profile
        val shopper = state.shoppers[user.email]?.copy(firstName = user.firstName, lastName = user.lastName, phoneNumber = user.phoneNumber)
            ?: SkipShopper(
                id = state.shoppers.size + 1,
                firstName = user.firstName,
                lastName = user.lastName,
                birthdayToDisplay = profile.text("birthday"),
                email = user.email,
                phoneNumber = user.phoneNumber,
                avatarUrl = profile.text("avatarUrl"),
                signinMethods = profile.getJSONArray("signinMethods").strings().map { SkipSignInMethod.valueOf(it) },
                tester = profile.optBoolean("tester")
            )
        state.shoppers[user.email] = shopper
        return shopper
    }

    internal fun saveShopper(shopper: SkipShopper) {
        shopper.email?.let { state.shoppers[it] = shopper }
    }

    val vehicles: List<OrderAheadVehicle> get() = state.vehicles
    val shoppingLists: List<ShoppingList> get() = state.shoppingLists
    val paymentMethod: SkipSDKPaymentMethod? get() = state.paymentMethod

    internal fun saveShoppingList(list: ShoppingList) {
        val index = state.shoppingLists.indexOfFirst { it.id == list.id }
        if (index >= 0) state.shoppingLists[index] = list
    }

    // Carts, per shopper id (0 = guest). A copy: the live list would make watchers (StateFlow) miss added carts.
    fun carts(shopperId: Int): List<SkipCart> = state.carts[shopperId].orEmpty().toList()

    /** The shopper's cart of this trip type at the store: the one he already has, or a new one. */
    internal fun startCart(shopperId: Int, storeId: Int, type: ShoppingTripType, body: OrderAheadRequestBody?): SkipCart {
        val carts = state.carts.getOrPut(shopperId) { mutableListOf() }
        carts.firstOrNull { it.storeId == storeId && it.shoppingTripType == type }?.let { old ->
            return old.copy(orderAheadRequestBody = body ?: old.orderAheadRequestBody).also { saveCart(shopperId, it) }
        }
        val cart = SkipCart(state.nextCartId++, storeId, type, orderAheadRequestBody = body)
        carts.add(cart)
        cartsChanged.value++
        return cart
    }

    internal fun saveCart(shopperId: Int, cart: SkipCart) {
        val carts = state.carts.getOrPut(shopperId) { mutableListOf() }
        val index = carts.indexOfFirst { it.id == cart.id }
        if (index >= 0) carts[index] = cart else carts.add(cart)
        cartsChanged.value++
    }

    // Order-ahead hours: a type's own hours, else the order-ahead hours, else the store hours; none = always open.
    private val timeFormat = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

    /** "" when the store takes [type] orders now, else the time it next opens ("h:mm a"). */
    fun availableAt(store: SkipStore, type: SkipStoreOrderType): String = nextOpening(store, type)?.format(timeFormat) ?: ""

    /** "" when any of the store's order types is open now, else the earliest time one opens. */
    fun nextPickupTime(store: SkipStore): String {
        val openings = store.orderTypes.map { nextOpening(store, it) }
        if (openings.isEmpty() || openings.any { it == null }) return ""
        return openings.filterNotNull().min().format(timeFormat)
    }

    /** null when open now, else the next opening. */
    private fun nextOpening(store: SkipStore, type: SkipStoreOrderType): LocalDateTime? {
        val hours = store.orderTypeHours[type] ?: store.orderAheadHours ?: store.storeHours
        if (hours == null || hours.days.isEmpty()) return null
        val now = LocalDateTime.now(clock)
        for (dayOffset in 0L..7L) {
            val date = now.toLocalDate().plusDays(dayOffset)
            val day = hours.days.firstOrNull { it.dayOfWeek == date.dayOfWeek.value } ?: continue
            val open = date.atTime(LocalTime.parse(day.open))
            if (dayOffset == 0L && !now.isBefore(open) && now.isBefore(date.atTime(LocalTime.parse(day.close)))) return null
            if (open.isAfter(now)) return open
        }
        return null
    }

    /** Great-circle (haversine) distance in miles. */
    fun milesBetween(from: LatLngSkip, store: SkipStore): Double {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(store.latitude ?: return 0.0)
        val dLat = lat2 - lat1
        val dLon = Math.toRadians((store.longitude ?: return 0.0) - from.longitude)
        val a = sin(dLat / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)
        return 2 * 3958.8 * asin(sqrt(a))
    }

    // JSON reading. Hours are a list of {"days": [1..7 ISO, default all], "open": "HH:mm", "close": "HH:mm"}.
    private fun hours(array: JSONArray?): SkipStoreHours? = array?.let {
        SkipStoreHours(it.objects().flatMap { h ->
            val days = h.optJSONArray("days")?.let { d -> (0 until d.length()).map(d::getInt) } ?: (1..7).toList()
            days.map { day -> SkipDayHours(day, h.getString("open"), h.getString("close")) }
        })
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
    private fun JSONObject.text(name: String): String? = if (isNull(name)) null else getString(name)
}
