/*
 * Binds each SkipStore to a row inflated from row_store_list_item and sends taps to the listener
 * passed in.
 */
package com.evvalor.skipsdk_ui.map

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvalor.skipsdk_ui.R
import model.SkipStore

/** One row per store: city, address and distance. A tap on a row reports its store. */
class StoresListAdapter(private val listener: StoreListListener) : RecyclerView.Adapter<StoresListAdapter.StoreViewHolder>() {

    interface StoreListListener {
        fun storeSelected(store: SkipStore)
    }

    /**
     * Assigning a new list does not refresh the rows; the caller must notify the adapter.
     */
    var stores: List<SkipStore> = emptyList()

    class StoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cityText: TextView = view.findViewById(R.id.storeCityText)
        val addressText: TextView = view.findViewById(R.id.storeAddressText)
        val distanceText: TextView = view.findViewById(R.id.storeDistanceText)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        StoreViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_store_list_item, parent, false))

    override fun onBindViewHolder(holder: StoreViewHolder, position: Int) {
        val store = stores[position]
        holder.cityText.text = store.city
        holder.addressText.text = store.address
        // calculatedDistance is formatted by the skip_ui_store_distance_miles string.
        holder.distanceText.text = holder.itemView.context.getString(R.string.skip_ui_store_distance_miles, store.calculatedDistance)
        // Set on every bind, so a recycled row reports the store it shows now, not an earlier one.
        holder.itemView.setOnClickListener { listener.storeSelected(store) }
    }

    /**
     * An empty list shows no rows.
     */
    override fun getItemCount() = stores.size
}
