// Stand-in for the core shopping SDK's model package (no registry serves it): data the screens read.
package model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class SkipRetailer(val id: Int, val name: String?, val logoUrl: String?) : Parcelable

/** Opening hours of one weekday (ISO: 1 = Monday .. 7 = Sunday), "HH:mm" 24-hour strings. */
@Parcelize
data class SkipDayHours(val dayOfWeek: Int, val open: String, val close: String) : Parcelable

/** A week of opening hours; a weekday that has no entry is closed. */
@Parcelize
data class SkipStoreHours(val days: List<SkipDayHours>) : Parcelable

@Parcelize
data class SkipStore(
    val id: Int,
    val retailerId: Int,
    val city: String?,
    val address: String?,
    val latitude: Double?,
    val longitude: Double?,
    val orderTypes: List<SkipStoreOrderType>,
    var storeHours: SkipStoreHours?,
    var orderAheadHours: SkipStoreHours?,
    /** Order-ahead hours of single order types; a type not listed follows orderAheadHours. */
    val orderTypeHours: Map<SkipStoreOrderType, SkipStoreHours> = emptyMap(),
    val scanAndGoAllowed: Boolean,
    /** Miles from the shopper's last location (or the map centre), filled in by the store list. */
    var calculatedDistance: Double = 0.0
) : Parcelable

@Parcelize
data class Note(val notes: String?, val replacementPreference: SkipReplacementPreference?) : Parcelable

@Parcelize
data class SkipCartItem(
    val completeItemCode: String,
    val description: String?,
    /** Unit price (per pound for weighted items), e.g. "3.49". */
    val price: String,
    /** Count, or pounds for weighted items ("0" = weigh later). */
    val quantity: String,
    val type: SkipCartItemType?,
    val note: Note? = null,
    val notesRequired: Boolean = false,
    val modifier: Int = 0,
    val modifierDescription: String? = null,
    val minimumBuyerAge: Int = 0
) : Parcelable

@Parcelize
data class PriceCheckRequest(val completeItemCode: String, val priceEntered: String, val imageString: String?) : Parcelable

@Parcelize
data class SkipCart(
    val id: Int,
    val storeId: Int,
    val shoppingTripType: ShoppingTripType,
    val items: List<SkipCartItem> = emptyList(),
    val priceCheckRequests: List<PriceCheckRequest> = emptyList(),
    /** "shopping", "tendering" or "ready". */
    val status: String = "shopping",
    val orderAheadRequestBody: OrderAheadRequestBody? = null
) : Parcelable

@Parcelize
data class OrderAheadVehicle(val id: Int, val color: VehicleColor?, val type: VehicleType?, val makeAndModel: String?) : Parcelable

@Parcelize
data class OrderAheadRequestBody(val orderType: SkipOrderType, val vehicleId: Int?) : Parcelable

data class SkipShopper(
    val id: Int,
    val firstName: String?,
    val lastName: String?,
    val birthdayToDisplay: String?,
    val email: String?,
    val phoneNumber: String?,
    val avatarUrl: String?,
    val signinMethods: List<SkipSignInMethod>,
    val tester: Boolean? = false
)

data class UpdateShopperProfileRequestBody(val avatar: String?, val firstName: String, val lastName: String)

data class ShoppingList(val id: Int, val name: String?, val items: List<String>)

data class SkipAisle(val name: String, val description: String?)

data class LoginResponse(val shopper: SkipShopper?)

data class StoresResponse(val stores: List<SkipStore>)

/** What a cart start yields: the new cart, or none when the start did not give one. */
data class SkipSDKStartCartResponse(val cart: SkipCart?)

/** The shopper's current trip. */
data class ShoppingTripData(val cart: SkipCart)

/** Error shown by the error alert: a title, a message and the text of its button. */
sealed class SkipError : Parcelable {
    abstract val title: String
    abstract val message: String
    abstract val buttonText: String
}

@Parcelize
data class NetworkSkipError(
    override val title: String,
    val errorResponse: String,
    val statusCode: Int,
    override val buttonText: String
) : SkipError() {
    override val message: String get() = errorResponse
}

@Parcelize
data class GeneralSkipError(
    override val title: String,
    override val message: String,
    val detail: String,
    override val buttonText: String
) : SkipError()
