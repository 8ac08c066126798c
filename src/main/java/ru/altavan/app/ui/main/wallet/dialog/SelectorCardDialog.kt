/*
 * Shows a paged dialog for choosing a payment card, then reports the charge result back to the
 * host activity. A caller uses one of the showDialog overloads, which pack the card list, ids,
 * value and wallet type into the arguments and then show the dialog. onCreateView makes the window
 * transparent and untitled. onViewCreated rebuilds the pager from those arguments and keeps three
 * dot indicators in step with it. onAttach takes listener references from the host context, and
 * hideDialog later dismisses the dialog and reports through the deposit listener. That means the
 * host must implement DepositDialogListener before hideDialog is called.
 */
package ru.altavan.app.ui.main.wallet.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import java.io.Serializable
import ru.altavan.app.R
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.api.model.WalletType
import ru.altavan.app.ui.main.wallet.adapter.ChooseCardSectionsPagerAdapter

class SelectorCardDialog : DialogFragment() {

    private var depositListener: DepositDialogListener? = null
    private var purchaseListener: PurchaseDialogListener? = null


    /**
     * Each cast is tried separately, so a host that implements only one interface gets that
     * listener set and the other left null; a failed cast is ignored.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            purchaseListener = context as PurchaseDialogListener
        } catch (e: ClassCastException) {
        }
        try {
            depositListener = context as DepositDialogListener
        } catch (e: ClassCastException) {
        }
    }

    companion object {

        /**
         * Keys for the arguments bundle, which both showDialog overloads write and onViewCreated
         * and hideDialog read.
         */
        private var ARG_CARD_NUMBER_ID = "card_number"
        private var ARG_PURCHASE_ID = "purchase_id"
        private var ARG_BONUS_CHARGE_VALUE_ID = "bonus_charge_value_id"
        private var ARG_PAYMENT_TYPE = "payment_type"


    }

    /**
     * Purchase variant: it is the only overload that stores a purchase id. The list must be
     * Serializable at runtime, such as an ArrayList, or the cast throws ClassCastException.
     */
    fun showDialog(fragmentManager: FragmentManager, list: List<CardsResponse>, purchaseId: String, bonusChargeValue: Double, walletType: WalletType) {
        this.arguments = Bundle().apply {
            putSerializable(ARG_CARD_NUMBER_ID, list as Serializable)
            putString(ARG_PURCHASE_ID, purchaseId)
            putDouble(ARG_BONUS_CHARGE_VALUE_ID, bonusChargeValue)
            putString(ARG_PAYMENT_TYPE, walletType.name)
        }
        this.show(fragmentManager, "javaClass")
    }

    /**
     * Deposit variant: it stores no purchase id, so onViewCreated reads the empty default for it.
     */
    fun showDialog(fragmentManager: FragmentManager, list: List<CardsResponse>, bonusChargeValue: Double, walletType: WalletType) {
        this.arguments = Bundle().apply {
            putSerializable(ARG_CARD_NUMBER_ID, list as Serializable)
            putString(ARG_PAYMENT_TYPE, walletType.name)
            putDouble(ARG_BONUS_CHARGE_VALUE_ID, bonusChargeValue)
        }
        this.show(fragmentManager, "javaClass")
    }

    /**
     * Acts only while the dialog is showing, so a repeated call does nothing. A deposit, whose
     * package is chosen on the card page (the wallet passes 0.0), or a positive bonus value reports
     * success; otherwise zero, negative or missing (default 0.0) reports an error.
     */
    fun hideDialog(walletType: WalletType) {
        if (this.dialog != null) {
            if (this.dialog!!.isShowing) {
                this.dialog!!.dismiss()
                // Read from the arguments that showDialog set; a missing key gives 0.0.
                val bonusChargeValue = arguments!!.getDouble(ARG_BONUS_CHARGE_VALUE_ID, 0.0)
                if (bonusChargeValue > 0 || walletType == WalletType.DEPOSIT) {
                    // depositListener was set in onAttach, and the `!!` throws if the host does
                    // not implement DepositDialogListener.
                    depositListener!!.onUpdateProfileDeposit(bonusChargeValue, walletType)
                } else {
                    depositListener!!.showDepositError()
                }
            }
        }
    }

    /**
     * Host-side callback taking a points value; onAttach captures it when the host implements it.
     */
    interface PurchaseDialogListener {
        fun onUpdateProfilePurchase(points: Double)
    }

    /**
     * hideDialog uses these two callbacks to report either the charged value with its wallet type
     * or an error.
     */
    interface DepositDialogListener {
        fun onUpdateProfileDeposit(points: Double, walletType: WalletType)

        fun showDepositError()
    }


    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        // получаем данные из arguments
        val cardNumbers = arguments!!.getSerializable(ARG_CARD_NUMBER_ID) as List<CardsResponse>
        // Both reads fall back to an empty string when the key is absent, for example the purchase
        // id after the deposit overload.
        val purchaseId = arguments!!.getString(ARG_PURCHASE_ID, "")
        val paymentType = arguments!!.getString(ARG_PAYMENT_TYPE, "")
        // The page count passed to the adapter is the number of cards, and the wallet type travels
        // as its enum name.
        val adapter = ChooseCardSectionsPagerAdapter(childFragmentManager, cardNumbers.size, cardNumbers, purchaseId, paymentType)
        v.findViewById<ViewPager>(R.id.container)!!.adapter = adapter
        v.findViewById<ViewPager>(R.id.container)!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            // Dot visibility follows the card count: 1 card hides all three dots, 2 show the first
            // two, and 3 or more show all three. With 0 cards no branch matches and the layout's
            // own visibility stays. This runs on every scroll callback.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                if (cardNumbers.size == 1) {
                    view!!.findViewById<View>(R.id.page1)!!.visibility = View.GONE
                    view!!.findViewById<View>(R.id.page2)!!.visibility = View.GONE
                    view!!.findViewById<View>(R.id.page3)!!.visibility = View.GONE
                } else if (cardNumbers.size == 2) {
                    view!!.findViewById<View>(R.id.page1)!!.visibility = View.VISIBLE
                    view!!.findViewById<View>(R.id.page2)!!.visibility = View.VISIBLE
                    view!!.findViewById<View>(R.id.page3)!!.visibility = View.GONE
                } else if (cardNumbers.size > 2) {
                    view!!.findViewById<View>(R.id.page1)!!.visibility = View.VISIBLE
                    view!!.findViewById<View>(R.id.page2)!!.visibility = View.VISIBLE
                    view!!.findViewById<View>(R.id.page3)!!.visibility = View.VISIBLE
                }
            }

            // There are only three dots, so any position from 2 up lights the third; with five
            // cards, position 4 lights page3.
            override fun onPageSelected(position: Int) {
                if (position == 0) {

                    view!!.findViewById<View>(R.id.page1)!!.setBackgroundResource(R.drawable.indicator_selected)
                    view!!.findViewById<View>(R.id.page2)!!.setBackgroundResource(R.drawable.indicator_unselected)
                    view!!.findViewById<View>(R.id.page3)!!.setBackgroundResource(R.drawable.indicator_unselected)
                } else if (position == 1) {
                    view!!.findViewById<View>(R.id.page1)!!.setBackgroundResource(R.drawable.indicator_unselected)
                    view!!.findViewById<View>(R.id.page2)!!.setBackgroundResource(R.drawable.indicator_selected)
                    view!!.findViewById<View>(R.id.page3)!!.setBackgroundResource(R.drawable.indicator_unselected)
                } else if (position > 1) {
                    view!!.findViewById<View>(R.id.page1)!!.setBackgroundResource(R.drawable.indicator_unselected)
                    view!!.findViewById<View>(R.id.page2)!!.setBackgroundResource(R.drawable.indicator_unselected)
                    view!!.findViewById<View>(R.id.page3)!!.setBackgroundResource(R.drawable.indicator_selected)
                }
            }
        })

        super.onViewCreated(v, savedInstanceState)
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The dialog already exists when onCreateView runs, so its title and window can be
        // adjusted here.
        dialog?.setTitle(getString(R.string.choose_payment_method_title))
        // Inflated without a parent; the DialogFragment places the returned view into the dialog
        // itself.
        val v = inflater.inflate(R.layout.pager_selector_cards_dialog, null)

        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog?.window?.setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // requestWindowFeature only takes effect before the dialog's content is set, which
        // DialogFragment does after this method returns the view.
        dialog?.requestWindowFeature(STYLE_NO_TITLE)

        return v
    }
}
