// Stands in for the core shopping SDK (and its server), which no registry serves: the shopper's shopping lists.
package com.evvalor.skipshopper.SkipSDK.viewmodel.lists

import androidx.lifecycle.ViewModel
import com.evvalor.skipshopper.SkipSDK.SkipSDK
import com.evvalor.skipshopper.SkipSDK.helpers.network.SkipServer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import model.ShoppingList

class ShoppingListsViewModel : ViewModel() {
    private val lists = MutableStateFlow<List<ShoppingList>>(emptyList())
    val shoppingLists: StateFlow<List<ShoppingList>> = lists
    private val current = MutableStateFlow<ShoppingList?>(null)
    /** The list shown on the scan screen, or null. */
    val currentShoppingList: StateFlow<ShoppingList?> = current

    fun loadShoppingLists() {
        lists.value = if (SkipSDK.getShopper() != null) SkipServer.shoppingLists else emptyList()
    }

    fun selectShoppingList(list: ShoppingList?) {
        current.value = list
    }

    /** Saves the selected list (as it is now) to the shopper's lists. */
    fun updateCurrentShoppingList() {
        current.value?.let {
            SkipServer.saveShoppingList(it)
            loadShoppingLists()
        }
    }
}
