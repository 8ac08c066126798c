/*
 * Shows purchasable bonus packets in a RecyclerView: each row gives the price, the bonus amount
 * received and a chip that shows either the extra profit or a "no bonuses" label, and a tap hands
 * the packet to an InteractionListener. setPackets refills the list the adapter was given and
 * redraws all rows, while holders keep the listener and the last bound packet.
 */
package ru.altavan.app.ui.main.wallet.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.li_bonuses_packets_row.view.*

import ru.altavan.app.App
import ru.altavan.app.R
import ru.altavan.app.data.api.model.BonusesPacketsResponse

class BonusesPacketsAdapter(
    private var bonusesPacketsItems: MutableList<BonusesPacketsResponse>,
    private val interactionListener: InteractionListener
) :
    RecyclerView.Adapter<BonusesPacketsAdapter.BonusesPacketsViewHolder>() {

    override fun getItemCount(): Int = bonusesPacketsItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BonusesPacketsViewHolder =
        BonusesPacketsViewHolder(
            LayoutInflater.from(parent.context)
            .inflate(R.layout.li_bonuses_packets_row, parent, false), interactionListener)

    override fun onBindViewHolder(holder: BonusesPacketsViewHolder, position: Int) {
             holder.bindItem(bonusesPacketsItems[position])
    }

    /**
     * Clears and refills the same list object, then redraws every row because no per-item change
     * is reported.
     */
    fun setPackets(bonusesPackets: List<BonusesPacketsResponse>) {
        bonusesPacketsItems.clear()
        bonusesPacketsItems.addAll(bonusesPackets)
        notifyDataSetChanged()
    }

    class BonusesPacketsViewHolder(itemView: View,
                                   private val interactionListener: InteractionListener
    ) :
        RecyclerView.ViewHolder(itemView) {
        lateinit var bonusesPacketsItem: BonusesPacketsResponse

        fun bindItem(bonusesPacketsItem: BonusesPacketsResponse) {
            this.bonusesPacketsItem = bonusesPacketsItem

            // The click passes only the packet, with no position.
            itemView.setOnClickListener { interactionListener.onClick(bonusesPacketsItem) }
            itemView.textViewPrice.text = bonusesPacketsItem.cost.getValueFormatted()
            itemView.textViewYouGet.text = bonusesPacketsItem.bonusCharge.getValueFormatted()
            // Only a strictly positive profit counts as a bonus; zero or a negative value takes
            // the grey no-bonus style.
            if(bonusesPacketsItem.profit.value > 0){
                itemView.bonusesChip.text = bonusesPacketsItem.profit.getValueFormatted()
                itemView.bonusesChip.setTextColor(
                    ContextCompat.getColor(
                        App.context,
                        R.color.white
                    )
                )
                // Tints the chip's existing background drawable rather than replacing it; the
                // color is looked up through App.context, not the row's own context.
                DrawableCompat.setTint(
                    itemView.bonusesChip.background,
                    ContextCompat.getColor(
                        App.context,
                        R.color.package_bonus_chip_background_color
                    )
                )
            }
            else{
                // A recycled row still holds the previous bonus color and tint, so this branch
                // sets text, text color and tint again instead of only the label.
                itemView.bonusesChip.text = App.context.getString(R.string.package_no_bonuses)
                itemView.bonusesChip.setTextColor(
                    ContextCompat.getColor(
                        App.context,
                        R.color.grey4
                    )
                )
                DrawableCompat.setTint(
                    itemView.bonusesChip.background,
                    ContextCompat.getColor(
                        App.context,
                        R.color.package_no_bonus_chip_background_color
                    )
                )
            }
        }
    }

    interface InteractionListener {
        fun onClick(bonusesPacketsItem: BonusesPacketsResponse)
    }
}
