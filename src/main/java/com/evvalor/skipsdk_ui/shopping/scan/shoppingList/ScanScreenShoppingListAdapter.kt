/*
 * Shows a fixed shopping list as one plain text row per entry in list.items. The list is set at
 * construction and read directly on every count and bind.
 */
package com.evvalor.skipsdk_ui.shopping.scan.shoppingList

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import model.ShoppingList

/** One row per item of the shopping list. */
class ScanScreenShoppingListAdapter(private val list: ShoppingList) :
    RecyclerView.Adapter<ScanScreenShoppingListAdapter.ItemViewHolder>() {

    class ItemViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        /**
         * Each entry becomes the row text as it is, so the row position indexes list.items
         * directly.
         */
        holder.textView.text = list.items[position]
    }

    override fun getItemCount() = list.items.size
}
