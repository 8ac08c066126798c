/*
 * Shows orders as rows in a RecyclerView, backed by a mutable list that grows as further pages
 * arrive through updateDataSet. Each row is filled in bindItem with a relative or full date, start
 * and end times, the withdrawn cost, and a vehicle number formatted by a mask chosen from the
 * vehicle type, together with the matching icon. A tap on a row hands that row's order to the
 * InteractionListener given to the adapter.
 */
package ru.altavan.app.ui.main.orderHistory.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.redmadrobot.inputmask.helper.Mask
import com.redmadrobot.inputmask.model.CaretString

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

import kotlinx.android.synthetic.main.order_history_list_item.view.*

import ru.altavan.app.App
import ru.altavan.app.R
import ru.altavan.app.data.api.model.Order
import ru.altavan.app.data.api.model.VehicleModel

/**
 * The adapter works on the list object it receives, so updateDataSet appends to that same list.
 */
class OrdersAdapter(private val orderItems: MutableList<Order>,
                    private val interactionListener: InteractionListener)
    : RecyclerView.Adapter<OrdersAdapter.OrderViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.order_history_list_item, parent, false)
        return OrderViewHolder(view, interactionListener)
    }

    override fun getItemCount(): Int {
        return orderItems.size
    }

    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        val orderItem = orderItems[position]
        holder.bindItem(orderItem)
    }

    /**
     * Only the new range is announced: with 10 rows and 5 new orders, rows 10 to 14 are reported
     * as inserted. An empty batch announces a zero-length range.
     */
    fun updateDataSet(orders: MutableList<Order>) {
        val positionStart = orderItems.size
        orderItems.addAll(orders)
        notifyItemRangeInserted(positionStart, orders.size)
    }

    class OrderViewHolder(itemView: View, private val interactionListener: InteractionListener)
        : RecyclerView.ViewHolder(itemView) {

        /**
         * Set on every bind; reading it before the first bind throws, as it is lateinit.
         */
        lateinit var order: Order

        fun bindItem(order: Order) {
            this.order = order

            // The listener is replaced on each bind, so a recycled row reports the order it
            // currently shows.
            itemView.setOnClickListener { interactionListener.onClick(order) }

            // The calendar starts at the current moment in the default time zone and is then moved
            // to the order's start for comparison.
            val calendar = GregorianCalendar(Locale.getDefault())
            val nowDay = calendar.get(Calendar.DAY_OF_YEAR)
            val nowYear = calendar.get(Calendar.YEAR)

            calendar.time = order.startDateTimeUtc
            val orderDay = calendar.get(Calendar.DAY_OF_YEAR)
            val orderYear = calendar.get(Calendar.YEAR)

            // Orders from another year always show the full date
            when (if (nowYear == orderYear) nowDay - orderDay else -1) {
                0 -> itemView.dateTextView.text = itemView.context.getString(R.string.today)
                // Same year, today day 45 and order day 44 give 1, so "yesterday". An order from
                // 31 December seen on 1 January has different years, so -1 and the full date.
                1 -> itemView.dateTextView.text = itemView.context.getString(R.string.yesterday)
                else -> itemView.dateTextView.text = App.dateFormat.format(order.startDateTimeUtc)
            }

            itemView.startTimeTextView.text = App.timeFormat.format(order.startDateTimeUtc)
            itemView.endTimeTextView.text = App.timeFormat.format(order.endDateTimeUtc)
            itemView.costTextView.text = order.summaryWithdrawn.getValueFormatted()

            when (VehicleModel.Type.fromVehicleNumber(order.vehicleIdentifier)) {
                VehicleModel.Type.FreeFloat -> {
                    // Eight digits such as 12345678 come out as 1234-5678; autocomplete is off, so
                    // no separator is added past the typed digits.
                    val formatter = Mask("[0000]-[0000]")
                    val result = formatter.apply(CaretString(order.vehicleIdentifier,
                        order.vehicleIdentifier.length), false)

                    itemView.textViewVehicleNumber.text = result.formattedText.string
                    itemView.imageViewVehicleFrameFirst.setImageResource(R.drawable.ic_bike_small)
                }
                VehicleModel.Type.Scooter -> {
                    // Keeps up to six digits with no separator.
                    val formatter = Mask("[000000]")
                    val result = formatter.apply(CaretString(order.vehicleIdentifier,
                        order.vehicleIdentifier.length), false)

                    itemView.textViewVehicleNumber.text = result.formattedText.string
                    itemView.imageViewVehicleFrameFirst.setImageResource(R.drawable.ic_scooter_small)
                }
                else -> {
                    itemView.textViewVehicleNumber.text = order.vehicleIdentifier
                    // Clearing the image keeps a recycled row from showing the previous vehicle's
                    // icon.
                    itemView.imageViewVehicleFrameFirst.setImageDrawable(null)
                }
            }
        }
    }

    /**
     * Receives the order of the tapped row.
     */
    interface InteractionListener {
        fun onClick(order: Order)
    }
}
