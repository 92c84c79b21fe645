// Stands in for the core shopping SDK (and its server), which no registry serves: one product's quantity and cart changes.
package com.evvalor.skipshopper.SkipSDK.viewmodel.shopping

import androidx.lifecycle.ViewModel
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.helper.makeValidCurrency
import com.evvalor.skipshopper.SkipSDK.helpers.network.Resource
import com.evvalor.skipshopper.SkipSDK.helpers.network.events
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import model.Note
import model.SkipCart
import model.SkipCartItem
import model.SkipCartItemType

class ProductCardViewModel : ViewModel() {
    private var product: SkipCartItem? = null
    private var edit = false
    private var count = 0.0

    private val quantityText = MutableStateFlow("0")
    val quantity: StateFlow<String> = quantityText
    private val totalText = MutableStateFlow(makeValidCurrency("0"))
    /** Price times quantity, as currency. */
    val total: StateFlow<String> = totalText

    private val added = events<Resource<SkipCart>>()
    /** Results of the cart changes made from the card. */
    val productAdd: Flow<Resource<SkipCart>> = added

    fun setCurrentProduct(product: SkipCartItem, edit: Boolean) {
        this.product = product
        this.edit = edit
        setCount(product.quantity.toDoubleOrNull() ?: 0.0)
    }

    fun incrementQuantity() = setCount(count + 1)

    fun decrementQuantity() = setCount(maxOf(0.0, count - 1))

    /** Saves the product with the card's quantity (0 removes a counted item). */
    fun addOrUpdate() {
        val item = product ?: return noProduct()
        put(item, count, replace = edit)
    }

    fun addOrUpdateProductWithNotes(notes: String) {
        val item = product ?: return noProduct()
        put(item.copy(note = Note(notes.ifBlank { null }, item.note?.replacementPreference)), count, replace = edit)
    }

    /** Saves [product] with exactly [quantity] (0.0 for a weighted item = weigh later). */
    fun addProductToCart(product: SkipCartItem, quantity: Double) = put(product, quantity, replace = true)

    fun removeItem() {
        val item = product ?: return noProduct()
        change { cart -> cart.copy(items = cart.items.filter { it.completeItemCode != item.completeItemCode }) }
    }

    /** The shopper closed the card without saving. */
    fun itemDismissed() {
        product = null
    }

    private fun setCount(value: Double) {
        count = value
        quantityText.value = format(value)
        totalText.value = makeValidCurrency(((product?.price?.toDoubleOrNull() ?: 0.0) * value).toString())
    }

    private fun put(item: SkipCartItem, quantity: Double, replace: Boolean) = change { cart ->
        val old = cart.items.firstOrNull { it.completeItemCode == item.completeItemCode }
        val weighted = item.type == SkipCartItemType.WEIGHTED
        val newQuantity = if (old == null || replace || weighted) quantity else (old.quantity.toDoubleOrNull() ?: 0.0) + quantity
        val line = item.copy(quantity = format(newQuantity))
        cart.copy(
            items = when {
                newQuantity <= 0.0 && !weighted -> cart.items.filter { it !== old }
                old == null -> cart.items + line
                else -> cart.items.map { if (it === old) line else it }
            }
        )
    }

    private fun change(update: (SkipCart) -> SkipCart) {
        added.tryEmit(Resource.loading())
        val cart = SkipSDK.currentCart
        if (cart == null) {
            added.tryEmit(Resource.error("There is no current cart", 400))
            return
        }
        val updated = update(cart)
        SkipSDK.saveCart(updated)
        added.tryEmit(Resource.success(updated))
    }

    private fun noProduct() {
        added.tryEmit(Resource.error("No product is open", 400))
    }

    private fun format(value: Double) = if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
}
