/*
 * Shows one payment card, chosen by index from a card list passed in the arguments, and starts the
 * payment that matches the wallet type. For the deposit type it shows a checkable list of deposit
 * packages from storage and preselects the active one. The button then stores the chosen package
 * amount and calls putOnDeposit. The packet type calls doPurchase with the purchase id, and the
 * debt type calls postDebt. On success the presenter calls showSuccess, which closes the open
 * SelectorCardDialog and may finish the activity. Arguments must come from newInstance before
 * onCreateView runs.
 */
package ru.altavan.app.ui.main.wallet.fragment.card

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentActivity
import android.widget.Button
import android.widget.TextView
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.TimeZone
import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter
import ru.altavan.app.R
import ru.altavan.app.data.api.model.CardsResponse
import ru.altavan.app.data.api.model.WalletType
import ru.altavan.app.data.repository.AnalyticServiceProvider
import ru.altavan.app.data.storage.StorageRepositoryImpl
import ru.altavan.app.ui.base.BaseFragment
import ru.altavan.app.ui.main.wallet.dialog.SelectorCardDialog

class CardFragment : BaseFragment(), CardView {

    /**
     * These fields are read when the fragment is constructed. Index 0 needs storage to hold at
     * least one deposit package by then.
     */
    private var depositPackages = StorageRepositoryImpl.getDepositPackages().entries
    private var depositPackageId: String? = depositPackages[0].id
    /**
     * This is null when there are no profile bonuses, and then no package matches in the
     * preselection below.
     */
    private var activeDepositId: String? = StorageRepositoryImpl.getProfileBonuses()?.depositPackageId

    @InjectPresenter
    lateinit var presenter : CardPresenter

    @ProvidePresenter
    fun providePresenter(): CardPresenter {
        // Moxy calls this to build the presenter bound through the presenter field.
        return CardPresenter(AnalyticServiceProvider.instance)
    }

    @SuppressLint("SimpleDateFormat")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.pager_selcetor_cards_fragment, container, false)
        // The position picks one card from the serialized list, so it must lie within that list's
        // bounds.
        val position = arguments!!.getInt(ARG_SECTION_NUMBER)
        val purchaseId = arguments!!.getString(ARG_PURCHASE_ID, "")
        val cardsResponse = (arguments!!.getSerializable(ARG_CARD_NUMBER_ID) as List<CardsResponse>)[position]
        val walletTypeName = arguments!!.getString(ARG_WALLET_TYPE, "")

        rootView.findViewById<TextView>(R.id.textViewCardNumber)!!.text = cardsResponse.cardNumber
        rootView.findViewById<TextView>(R.id.textViewCardHolder)!!.text = cardsResponse.cardHolder
        val formatter = SimpleDateFormat("MM/yy")
        // In UTC the label shows the month and a two-digit year, with no shift from the device's
        // time zone.
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        rootView.findViewById<TextView>(R.id.textViewExpireDate)!!.text = "exp " + formatter.format(cardsResponse.expDate)

        if (walletTypeName == WalletType.DEPOSIT.name) {
        rootView.findViewById<ListView>(R.id.packagesList)!!.visibility = View.VISIBLE
        // The items keep the order of storage entries, so a checked list position is also an index
        // into entries in the click handler.
        rootView.findViewById<ListView>(R.id.packagesList)!!.adapter = ArrayAdapter<String>(context!!,
                R.layout.deposit_package_list_item,
                StorageRepositoryImpl.getDepositPackages().entries
                        .map{ it -> it.name + " " + it.depositAmount.getValueFormatted()})

        // If the active id matches no package, indexOfFirst gives -1 and the last package is
        // checked. For example, with three packages and no match, index 2 is checked.
        val activePackageIndex = depositPackages.indexOfFirst { it.id == activeDepositId }
            rootView.findViewById<ListView>(R.id.packagesList)!!
                    .setItemChecked(if(activePackageIndex < 0) depositPackages.lastIndex else activePackageIndex,true)
            rootView.findViewById<Button>(R.id.buttonDoPayment)!!.text = getString(R.string.put_money_button_text)
        }else{
            rootView.findViewById<Button>(R.id.buttonDoPayment)!!.text = getString(R.string.payment)
            rootView.findViewById<ListView>(R.id.packagesList)!!.visibility = View.GONE
        }

        // The match is exact and case-sensitive, so any other value, including a differently cased
        // one, shows the mir_logo drawable.
        when (cardsResponse.cardType){
            "Visa" -> rootView.findViewById<AppCompatImageView>(R.id.imageViewCardType)!!.setBackgroundResource(R.drawable.ic_visa_large)
            "MasterCard" -> rootView.findViewById<AppCompatImageView>(R.id.imageViewCardType)!!.setBackgroundResource(R.drawable.ic_mc_large)
            else -> rootView.findViewById<AppCompatImageView>(R.id.imageViewCardType)!!.setBackgroundResource(R.drawable.mir_logo)
        }

        // Every view creation stores the first package's amount, whatever the wallet type. A
        // deposit click overwrites it with the checked package's amount.
        StorageRepositoryImpl.putDepositAmount(StorageRepositoryImpl.getDepositPackages().entries[0].depositAmount.value)

        rootView.findViewById<Button>(R.id.buttonDoPayment)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (walletTypeName == WalletType.DEPOSIT.name){
                    // The checked position is read at click time, so the user's latest choice is
                    // the one sent.
                    depositPackageId = StorageRepositoryImpl.getDepositPackages().entries.get(requireView().findViewById<ListView>(R.id.packagesList)!!.checkedItemPosition).id

                    StorageRepositoryImpl.putDepositAmount(StorageRepositoryImpl.getDepositPackages().entries.get(requireView().findViewById<ListView>(R.id.packagesList)!!.checkedItemPosition).depositAmount.value)

                    // The wallet type name is turned back into the enum. The button is handed to
                    // the presenter along with the card and package ids.
                    presenter.putOnDeposit(rootView.findViewById<Button>(R.id.buttonDoPayment)!!,
                            cardsResponse.id, depositPackageId!!,WalletType.valueOf(walletTypeName))
                } else if (walletTypeName == WalletType.PACKET.name){
                    // Only the packet path passes the purchase id; any wallet type other than the
                    // three checked here does nothing on click.
                    presenter.doPurchase(rootView.findViewById<Button>(R.id.buttonDoPayment)!!,cardsResponse.id, purchaseId, WalletType.valueOf(walletTypeName))
                } else if (walletTypeName == WalletType.DEBT.name){
                    presenter.postDebt(rootView.findViewById<Button>(R.id.buttonDoPayment)!!, cardsResponse.id, WalletType.valueOf(walletTypeName))
                }
            }
        })

        return rootView
    }

    override fun onStop() {
        // The presenter is notified before the fragment's own stop handling runs.
        presenter.dispatchOnStop()
        super.onStop()
    }

    override fun showSuccess(walletType: WalletType) {
        // The Boolean that reports whether a dialog was found is not used here.
        hasOpenedDialogs(activity!!, walletType)
    }

    /* Костыль по нахождению необходимого диалога для его закрытия */
    private fun hasOpenedDialogs(activity: FragmentActivity, walletType: WalletType): Boolean
            = activity.supportFragmentManager.fragments?.let {
        // Only the first SelectorCardDialog among the activity's fragments is handled: it is
        // hidden for the wallet type, then dismissed.
        for (fragment in it) {
            if (fragment is SelectorCardDialog) {
                fragment.hideDialog(walletType)
                fragment.dismiss()
                val extras =
                        if (activity != null)
                            activity.intent?.extras
                        else null
                // The activity finishes with RESULT_OK only when its intent has extras and
                // KEY_EMPTY_BALANCE is exactly 0. A missing key yields -1 and leaves the activity
                // open.
                if (extras != null) {
                    var extra: Int? = -1
                    if (activity != null && activity.intent != null) {
                        extra = activity.intent.getIntExtra("KEY_EMPTY_BALANCE", -1)
                    }
                    if (extra != null && extra == 0) {
                        activity?.setResult(Activity.RESULT_OK)
                        activity?.finish()
                    }
                }
                return true
            }
        }
        // This is false when no SelectorCardDialog is attached; the elvis fallback also gives
        // false if the fragment list is null.
        return false
    } ?: false

    companion object {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private const val ARG_SECTION_NUMBER = "section_number"
        /**
         * These are the argument keys that newInstance writes and onCreateView reads back.
         */
        private const val ARG_CARD_NUMBER_ID = "card_number"
        private const val ARG_PURCHASE_ID = "purchase_id"
        private const val ARG_WALLET_TYPE = "wallet_type"

        /**
         * Returns a new instance of this fragment for the given section number.
         */
        fun newInstance(sectionNumber: Int, cardNumber: List<CardsResponse>, purchaseId: String, walletTypeName: String): CardFragment {
            val fragment = CardFragment()
            val arguments = Bundle()
            // The list must be a Serializable implementation or this cast throws. The section
            // number later indexes into this same list.
            arguments.putSerializable(ARG_CARD_NUMBER_ID, cardNumber as Serializable)
            arguments.putInt(ARG_SECTION_NUMBER, sectionNumber)
            arguments.putString(ARG_PURCHASE_ID, purchaseId)
            arguments.putString(ARG_WALLET_TYPE, walletTypeName)
            fragment.arguments = arguments
            return fragment
        }
    }
}
