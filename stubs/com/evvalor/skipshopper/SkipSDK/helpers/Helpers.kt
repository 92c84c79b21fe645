// Stands in for the core shopping SDK (and its server), which no registry serves: the host-app callbacks and small helpers.
package com.evvalor.skipshopper.SkipSDK.helpers

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import model.SkipSDKStartCartResponse

/** What the host app does for the SDK (it arrives in SkipSDKConfig). */
interface SkipSDKCallbacks {
    fun startSkipCart(storeId: Int, completion: (SkipSDKStartCartResponse) -> Unit)
    fun skipWillClose(userInitiated: Boolean)
    fun addNewPaymentMethodCalledFromSkipExperience()
    fun tenderSkipCart(cartId: Int, paymentMethod: SkipSDKPaymentMethod, token: String)
    fun collectRequiredUserInputForPaymentMethod(activity: AppCompatActivity, paymentMethod: SkipSDKPaymentMethod)
    fun startSupportChat(info: Map<String, *>)
}

/** A payment method connected to the shopper's account. */
data class SkipSDKPaymentMethod(val id: Int, val name: String)

/** The Google Pay activity result handed on to the host app. */
data class SkipSDKGooglePayActivityResult(val resultCode: Int, val data: Intent?)

/** The number with [decimals] digits after the point, e.g. 2.345.toString(1) = "2.3". */
fun Double.toString(decimals: Int): String = String.format(Locale.US, "%.${decimals}f", this)

/** A Flow that code outside coroutines can also watch; a watch lasts as long as [scope]. */
class CommonFlow<T>(private val origin: Flow<T>, private val scope: CoroutineScope) : Flow<T> by origin {
    fun watch(block: (T) -> Unit): Job = origin.onEach { block(it) }.launchIn(scope)
}
