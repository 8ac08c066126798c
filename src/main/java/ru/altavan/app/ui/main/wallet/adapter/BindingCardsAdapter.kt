/*
 * Lists card records in a RecyclerView: each row shows a masked number, a brand icon and a
 * formatted expiry date, and a tap reports the card and its position to an InteractionListener.
 * setBindingCards and removeItem edit the list passed in, in place, then notify RecyclerView;
 * holders keep the listener and their last bound card.
 */
package ru.altavan.app.ui.main.wallet.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.devspark.robototextview.widget.RobotoTextView

import kotlinx.android.synthetic.main.li_binding_cards_row.view.*

import ru.altavan.app.R
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.utils.DateFormatterUtil

class BindingCardsAdapter(
    private var bindingCardsItems: MutableList<CardsResponse>,
    private val interactionListener: InteractionListener
) : RecyclerView.Adapter<BindingCardsAdapter.BindingCardsViewHolder>() {
    override fun getItemCount(): Int = bindingCardsItems.size

    private var touchHelper: ItemTouchHelper? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingCardsViewHolder =
        BindingCardsViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.li_binding_cards_row, parent, false), interactionListener)

    override fun onBindViewHolder(holder: BindingCardsViewHolder, position: Int) {
            holder.bindItem(bindingCardsItems[position])
    }

    /**
     * Refills the same list object rather than swapping the reference, then redraws all rows since
     * no per-item difference is worked out.
     */
    fun setBindingCards(cards: List<CardsResponse>) {
        bindingCardsItems.clear()
        bindingCardsItems.addAll(cards)
        notifyDataSetChanged()
    }

    /**
     * removeAt throws on an invalid index; after the removal, the range change rebinds the rows
     * that moved up.
     */
    fun removeItem(position: Int) {
        bindingCardsItems.removeAt(position)
        notifyItemRemoved(position)
        notifyItemRangeChanged(position, bindingCardsItems.size)
    }

    class BindingCardsViewHolder(
        itemView: View,
        private val interactionListener: InteractionListener
    ) :
        RecyclerView.ViewHolder(itemView) {

        lateinit var bindingCardItem: CardsResponse

        fun bindItem(bindingCardItem: CardsResponse) {
            this.bindingCardItem = bindingCardItem

            // adapterPosition is read at tap time, not at bind time, so it follows later removals;
            // it is NO_POSITION once the row is gone.
            itemView.setOnClickListener {
                interactionListener.onClick(
                    bindingCardItem,
                    adapterPosition
                )
            }

            // Only the last four digits of the card number are shown
            val cardNumberLength = bindingCardItem.cardNumber.length
            // Needs at least four characters or substring throws; a 16-digit number gives indices
            // 12 to 16, shown as "** 5678".
            val lastFourDigits = bindingCardItem.cardNumber.substring(cardNumberLength - 4, cardNumberLength)
            itemView.textViewCardNumber.text ="** $lastFourDigits"
            if (bindingCardItem.cardType != null) {
                // The match is exact and case-sensitive; any other type gets the generic icon, and
                // null clears the drawable so a recycled row drops its old icon.
                val cardTypeIcon = when (bindingCardItem.cardType) {
                    "Visa" -> R.drawable.ic_visa
                    "MasterCard" -> R.drawable.ic_mc
                    else -> R.drawable.ic_credit_card
                }
                itemView.textViewCardNumber.setCompoundDrawablesWithIntrinsicBounds(cardTypeIcon, 0, 0, 0)
            } else {
                itemView.textViewCardNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
            itemView.textViewCardDate.text= DateFormatterUtil.dateToCard(bindingCardItem.expDate)
        }

    }


    interface InteractionListener {
        fun onClick(bindingCardItem: CardsResponse, position: Int)
    }

    fun setTouchHelper(touchHelper: ItemTouchHelper) {
        this.touchHelper = touchHelper
    }
}
