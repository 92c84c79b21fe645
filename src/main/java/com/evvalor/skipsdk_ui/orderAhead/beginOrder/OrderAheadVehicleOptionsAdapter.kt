/*
 * Shows the shopper's vehicles as plain text rows, followed by one extra row for adding a vehicle,
 * and reports each tap to the listener given at construction. The host supplies the list through
 * setVehicles. The count is always one more than the list size, and onBindViewHolder treats the
 * position equal to that size as the add-new row. With an empty list, only the add-new row
 * appears.
 */
package com.evvalor.skipsdk_ui.orderAhead.beginOrder

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evvalor.skipsdk_ui.R
import com.evvalor.skipshopper.SkipSDK.helper.capitalizeWords
import model.OrderAheadVehicle

/** One row per vehicle, then an "add new vehicle" row. */
class OrderAheadVehicleOptionsAdapter(private val listener: OrderAheadVehicleSelectionListener) :
    RecyclerView.Adapter<OrderAheadVehicleOptionsAdapter.VehicleViewHolder>() {

    interface OrderAheadVehicleSelectionListener {
        fun vehicleSelected(vehicle: OrderAheadVehicle)
        fun addNewVehicleSelected()
    }

    private var vehicles: List<OrderAheadVehicle> = emptyList()

    /**
     * The list reference is stored as given and read on every bind and count.
     */
    fun setVehicles(vehicles: List<OrderAheadVehicle>) {
        this.vehicles = vehicles
    }

    class VehicleViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = VehicleViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: VehicleViewHolder, position: Int) {
        if (position == vehicles.size) {
            holder.textView.setText(R.string.skip_ui_add_new_vehicle)
            holder.textView.setOnClickListener { listener.addNewVehicleSelected() }
            return
        }
        val vehicle = vehicles[position]
        /**
         * Null colour or type parts are dropped rather than printed. The remaining parts are
         * joined by single spaces, so a blue sedan Honda Civic reads "Blue Sedan Honda Civic".
         * With no colour it reads "Sedan Honda Civic".
         */
        holder.textView.text = listOfNotNull(
            vehicle.color?.name?.capitalizeWords(),
            vehicle.type?.name?.capitalizeWords(),
            vehicle.makeAndModel
        ).joinToString(" ")
        holder.textView.setOnClickListener { listener.vehicleSelected(vehicle) }
    }

    /**
     * The +1 is the add-new row.
     */
    override fun getItemCount() = vehicles.size + 1
}
