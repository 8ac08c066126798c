/*
 * A RecyclerView adapter that shows wallet transactions as rows, filling each row from a
 * Transaction in the holder's bindItem. onCreateViewHolder inflates a row and gives it the shared
 * click listener, and onBindViewHolder passes the item at that position to bindItem. The backing
 * list is the same list object given to the constructor. It grows at its end through updateDataSet
 * and is emptied through clearDataSet, and each change is followed by the matching notify call.
 * Rows are recycled, so the bind branches set visibility, background, icons and click handling
 * again rather than relying on a fresh view.
 */
package ru.altavan.app.ui.main.wallet.adapter

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import android.widget.TextView

import java.text.SimpleDateFormat

import ru.altavan.app.App
import ru.altavan.app.R
import ru.altavan.app.data.api.model.Transaction

/**
 * The constructor list is changed in place by updateDataSet and clearDataSet, so anyone holding
 * the same list sees those changes too.
 */
class TransactionsAdapter(
    private var transactionsItems: MutableList<Transaction>,
    private val interactionListener: InteractionListener
) : RecyclerView.Adapter<TransactionsAdapter.TransactionsViewHolder>() {

    /**
     * The holder keeps the adapter's listener so that a tap can report the transaction this row
     * was last bound to.
     */
    class TransactionsViewHolder(
        itemView: View,
        private val interactionListener: InteractionListener
    ) : RecyclerView.ViewHolder(itemView) {

        /**
         * Set at the start of bindItem; as a lateinit property, reading it before the first bind
         * throws UninitializedPropertyAccessException.
         */
        lateinit var transactionItem: Transaction

        @SuppressLint("SetTextI18n", "SimpleDateFormat")
        fun bindItem(transactionItem: Transaction) {
            this.transactionItem = transactionItem
            // This picks the label area: invoice rows show a masked card and invoice number, and
            // rows without an invoice type but with a bonus field show the bonus account text. A
            // non-null invoiceType takes precedence even when bonus fields are also set.
            when {
                transactionItem.invoiceType != null -> {
                    // Only the last four digits of the card are shown
                    val length = transactionItem.cardNumber.length
                    // For a 16-character number ending in 5678, length is 16, substring(12, 16)
                    // gives "5678" and the text becomes "**** 5678". A number shorter than four
                    // characters makes substring throw.
                    val hiddenCardNumber =
                        "**** ${transactionItem.cardNumber.substring(length - 4, length)}"
                    itemView.findViewById<TextView>(R.id.textViewCardNumber)!!.text =
                        hiddenCardNumber
                    if (transactionItem.cardType != null) {
                        // Any non-null card type other than the exact strings "Visa" and
                        // "MasterCard" gets the Mir logo.
                        when (transactionItem.cardType) {
                            "Visa" -> itemView.findViewById<TextView>(R.id.textViewCardNumber)!!
                                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_visa, 0, 0, 0)
                            "MasterCard" -> itemView.findViewById<TextView>(R.id.textViewCardNumber)!!
                                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mc, 0, 0, 0)
                            else -> itemView.findViewById<TextView>(R.id.textViewCardNumber)!!
                                .setCompoundDrawablesWithIntrinsicBounds(R.drawable.mir_logo, 0, 0, 0)
                        }
                    }

                    itemView.findViewById<TextView>(R.id.textViewInvoiceNumber)!!.text =
                        transactionItem.invoiceNumber.toString()
                }
                // The card icon and invoice number are cleared here because a recycled row may
                // still carry the Visa, MasterCard or Mir icon and another row's number.
                transactionItem.bonuses != null || transactionItem.debitBonus != null -> {
                    itemView.findViewById<TextView>(R.id.textViewCardNumber)!!
                        .setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    itemView.findViewById<TextView>(R.id.textViewCardNumber)!!.text =
                        itemView.context.getText(R.string.bonus_account)
                    itemView.findViewById<TextView>(R.id.textViewInvoiceNumber)!!.text = ""
                }
            }

            // The second choice is driven by invoiceType alone. It sets the amount text with its
            // sign, the row background, and whether the points, total and divider views show.
            when (transactionItem.invoiceType) {
                "Deposit", "RepayDebt" -> {
                    itemView.findViewById<LinearLayout>(R.id.LinearPoints)!!.visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.LinearTotalAmount)!!.visibility =
                        View.GONE
                    itemView.findViewById<View>(R.id.viewLine)!!.visibility = View.GONE
                    // A Deposit or RepayDebt that is not "Holded" is outgoing: it shows a minus
                    // amount, taken from credit first and from debit only when credit is null. A
                    // held one shows a plus debit amount on the income color.
                    if (transactionItem.invoicePayedStatus != "Holded") {
                        if (transactionItem.credit != null) {
                            itemView.findViewById<TextView>(R.id.textViewAmount)!!.text =
                                "- ${transactionItem.credit?.getValueFormatted()}"
                        } else if (transactionItem.debit != null) {
                            itemView.findViewById<TextView>(R.id.textViewAmount)!!.text =
                                "- ${transactionItem.debit?.value}"
                        } else {
                            itemView.findViewById<TextView>(R.id.textViewAmount)!!.text =
                                ""
                        }
                        itemView.setBackgroundColor(
                            ContextCompat.getColor(
                                App.context!!,
                                R.color.transaction_deposit_outgoing_color
                            )
                        )
                    } else {
                        if (transactionItem.debit != null) {
                            itemView.findViewById<TextView>(R.id.textViewAmount)!!.text =
                                "+ ${transactionItem.debit?.value}"
                        } else {
                            itemView.findViewById<TextView>(R.id.textViewAmount)!!.text =
                                ""
                        }
                        itemView.setBackgroundColor(
                            ContextCompat.getColor(
                                App.context!!,
                                R.color.transaction_deposit_income_color
                            )
                        )
                    }
                }
                "RegisterCard" -> {
                    itemView.findViewById<LinearLayout>(R.id.LinearPoints)!!.visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.LinearTotalAmount)!!.visibility =
                        View.GONE
                    itemView.findViewById<View>(R.id.viewLine)!!.visibility = View.GONE
                    itemView.setBackgroundColor(Color.TRANSPARENT)
                    // Card registration is shown as a charge from debit, or as a plus credit
                    // amount once its status is "Refunded".
                    if (transactionItem.invoicePayedStatus != "Refunded") {
                        itemView.findViewById<TextView>(R.id.textViewAmount)!!.text =
                            "- ${transactionItem.debit?.getValueFormatted()}"
                    } else {
                        itemView.findViewById<TextView>(R.id.textViewAmount)!!.text =
                            "+ ${transactionItem.credit?.getValueFormatted()}"
                    }
                }
                "PurchaseBonusesPack" -> {
                    // Only bonus pack purchases show the points section, the total section and the
                    // divider line.
                    itemView.findViewById<LinearLayout>(R.id.LinearPoints)!!.visibility = View.VISIBLE
                    itemView.findViewById<LinearLayout>(R.id.LinearTotalAmount)!!.visibility =
                        View.VISIBLE
                    itemView.findViewById<View>(R.id.viewLine)!!.visibility = View.VISIBLE
                    itemView.setBackgroundColor(Color.TRANSPARENT)

                    itemView.findViewById<TextView>(R.id.textViewAmount)!!.text =
                        transactionItem.debit?.getValueFormatted()

                    // The points field is filled from bonuses only when a debit exists. The total
                    // field shows bonuses regardless.
                    if (transactionItem.debit != null) {
                        itemView.findViewById<TextView>(R.id.textViewBonusPoints)!!.text =
                            transactionItem.bonuses?.getValueFormatted()
                    } else {
                        itemView.findViewById<TextView>(R.id.textViewBonusPoints)!!.text = ""
                    }
                    itemView.findViewById<TextView>(R.id.textViewTotalAmount)!!.text =
                        transactionItem.bonuses?.getValueFormatted()
                }
                // Rows without an invoice type are bonus movements. A debitBonus takes precedence
                // and is shown as a minus, otherwise bonuses are shown as a plus. With neither,
                // the amount text keeps whatever it held before.
                null -> {
                    itemView.findViewById<LinearLayout>(R.id.LinearPoints)!!.visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.LinearTotalAmount)!!.visibility =
                        View.GONE
                    itemView.findViewById<View>(R.id.viewLine)!!.visibility = View.GONE
                    itemView.setBackgroundColor(Color.TRANSPARENT)
                    if (transactionItem.debitBonus != null) {
                        itemView.findViewById<TextView>(R.id.textViewAmount)!!.text =
                            "- ${transactionItem.debitBonus?.getValueFormatted()}"
                    } else if (transactionItem.bonuses != null) {
                        itemView.findViewById<TextView>(R.id.textViewAmount)!!.text =
                            "+ ${transactionItem.bonuses?.getValueFormatted()}"
                    }
                }
            }
            itemView.findViewById<TextView>(R.id.textViewComment)!!.text = transactionItem.comment
            // A new SimpleDateFormat is built on each bind. It renders day.month.year and 24-hour
            // hours:minutes in the device's default time zone.
            itemView.findViewById<TextView>(R.id.textViewDateTime)!!.text = SimpleDateFormat("dd.MM.yyyy HH:mm")
                                                                                                                .format(transactionItem.createDateTimeUtc)
            // Only rows with a receipt show the receipt section and forward clicks to the
            // listener; other rows drop a recycled row's listener.
            if (transactionItem.receipt != null) {
                itemView.findViewById<LinearLayout>(R.id.paymentReceiptLayout)!!.visibility = View.VISIBLE
                itemView.setOnClickListener { interactionListener.onClick(transactionItem) }
            } else {
                itemView.findViewById<LinearLayout>(R.id.paymentReceiptLayout)!!.visibility = View.GONE
                itemView.setOnClickListener(null)
            }
        }
    }

    /**
     * It is called with the bound transaction when the user taps a row that has a receipt.
     */
    interface InteractionListener {
        fun onClick(transactionItem: Transaction)
    }

    /**
     * Inflating with the parent but attachToRoot false gives the row the parent's layout params
     * while leaving the attaching to RecyclerView.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TransactionsViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.li_transaction_row, parent, false)
        return TransactionsViewHolder(view, interactionListener)
    }

    override fun getItemCount(): Int {
        return transactionsItems.size
    }

    /**
     * The position indexes straight into the backing list, which must match the counts last
     * reported through the notify calls.
     */
    override fun onBindViewHolder(holder: TransactionsViewHolder, position: Int) {
        val item = transactionsItems[position]
        holder.bindItem(item)
    }

    /**
     * The old size is read before appending because it is the index of the first new row. For
     * example, with 10 rows and 5 new ones this notifies an insert of 5 items at position 10. An
     * empty list inserts zero rows.
     */
    fun updateDataSet(transactions: List<Transaction>) {
        val curSize: Int = transactionsItems.size
        transactionsItems.addAll(transactions)
        this.notifyItemRangeInserted(curSize, transactions.size)
    }

    /**
     * The list is cleared before notifying, so the RecyclerView reads a count of zero when it
     * rebinds. A full refresh is used because every row is removed.
     */
    fun clearDataSet() {
        transactionsItems.clear()
        notifyDataSetChanged()
    }
}
